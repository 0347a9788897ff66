/*
 * Runs the deletion call through Request and signs the app out on the worker thread when the
 * answer's status shows success, then reports the outcome to a listener on the main thread.
 */
package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Deletes the signed-in account; the server checks its password. Once deleted, the app is signed
 * out before the listener hears of it.
 */
public class DeleteAccountRequest extends Request {

    public interface IOnDeleteAccountListener {
        void onSuccess();

        void onFailed();
    }

    private final IOnDeleteAccountListener listener;

    public DeleteAccountRequest(Context context, IOnDeleteAccountListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        JSONObject answer = super.doInBackground(builders);
        // clearAccount runs here, off the main thread, so its preference commits and provider
        // writes finish before onPostExecute reaches the listener.
        if (isSuccess(answer)) {
            RequestManager.getInstance(context).clearAccount();
        }
        return answer;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // An unreachable server gives an empty answer, which isSuccess rejects, so it ends in
        // onFailed.
        if (isSuccess(answer)) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }
}
