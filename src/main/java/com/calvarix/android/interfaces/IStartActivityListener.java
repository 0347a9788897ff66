package com.calvarix.android.interfaces;

/**
 * Calls from the menus back into StartActivity.
 */
public interface IStartActivityListener {

    /** Closes the sliding menu. */
    void hideMenu();
}
