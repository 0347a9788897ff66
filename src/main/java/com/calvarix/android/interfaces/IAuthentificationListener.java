/*
 * Callbacks for the account flow: one each for success, failure and sign-out, plus a request to
 * reload the preferences shown.
 */
package com.calvarix.android.interfaces;

/**
 * Outcome of a sign-in, sign-out or token check.
 */
public interface IAuthentificationListener {

    void loginSuccess();

    /** The account's data changed: the preferences shown must be read again. */
    void loadPreferencesData();

    void loginFailed();

    void logoutSuccess();
}
