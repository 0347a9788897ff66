/*
 * Builds two AlertDialogs on the caller's context. The first reads the typed credentials when its
 * button is pressed and hands them to RequestManager.signIn along with the caller's listener. The
 * second hands all three of its buttons to the caller's click listener and decides nothing itself.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

/**
 * The sign-in and upgrade dialogs that screens and web pages open.
 */
public class DialogUtils {

    /**
     * Asks for a username and password and signs in through RequestManager; the outcome goes to
     * the listener (loginSuccess or loginFailed).
     */
    public static void showLoginDialog(final Context context, final IAuthentificationListener listener) {
        // Inflated with a null parent because the dialog sets the view's container itself. The
        // fields are read from this same view at click time, so they hold what was typed.
        final View view = LayoutInflater.from(context).inflate(R.layout.login_dialog, null);
        new AlertDialog.Builder(context)
                .setTitle(R.string.sign_in)
                .setView(view)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The username is trimmed and the password is not, so spaces inside a
                        // password reach signIn unchanged. Empty fields are not checked here.
                        String username = ((EditText) view.findViewById(R.id.login_username)).getText().toString().trim();
                        String password = ((EditText) view.findViewById(R.id.login_password)).getText().toString();
                        RequestManager.getInstance(context).signIn(username, password, listener);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Tells that a membership is needed. BUTTON_POSITIVE means "sign in", BUTTON_NEUTRAL "upgrade";
     * the negative button only closes the dialog.
     */
    public static void showUpgradeRequiredDialog(Context context, DialogInterface.OnClickListener listener) {
        // One listener gets all three buttons, so it must branch on its which argument; even
        // Cancel calls it.
        new AlertDialog.Builder(context)
                .setTitle(R.string.MembershipRequired)
                .setMessage(R.string.MembershipRequiredLong)
                .setPositiveButton(R.string.sign_in, listener)
                .setNeutralButton(R.string.upgrade, listener)
                .setNegativeButton(R.string.Cancel, listener)
                .show();
    }
}
