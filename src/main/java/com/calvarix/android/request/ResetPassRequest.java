/*
 * Sends the reset call through Request and tells the listener, on the main thread, whether the
 * answer's status reported success; an unreachable server counts as failure.
 */
package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the server to send a password-reset link to an account.
 */
public class ResetPassRequest extends Request {

    public interface IOnResetPassRequestListener {
        void onSuccess();

        void onFailed();
    }

    private final IOnResetPassRequestListener listener;

    public ResetPassRequest(Context context, IOnResetPassRequestListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        if (isSuccess(answer)) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }
}
