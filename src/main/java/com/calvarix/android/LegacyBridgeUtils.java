/*
 * Takes one of two paths depending on the app's sign-in state and reports both through one
 * main-thread Handler. When signed in, the library's RequestManager.checkToken receives the
 * handler and messages it when done. When signed out, the library's user is cleared here and the
 * handler is messaged at once.
 */
package com.calvarix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvarix.android.request.RequestManager;
import com.weatherflow.library.WFHelper;

/**
 * Keeps the maker's library's copy of the account (WFHelper) in step with the app's after a
 * sign-in or sign-out, so the member ids and level the library reports are the account's.
 */
public class LegacyBridgeUtils {

    /** Hears that the library's account is up to date; called on the main thread. */
    public interface RequestListener {
        void onComplete();
    }

    /**
     * Signed in, the library checks the account's session with the server and keeps the member
     * it answers; signed out, it forgets its account. Either way the listener hears on the main
     * thread once that is done (also when the server can't be reached).
     */
    public static void updateToken(Context context, final RequestListener listener) {
        // Bound to the main looper, so onComplete runs on the UI thread whichever thread sends the
        // message. Any message counts as completion, whatever its what value.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        };
        if (RequestManager.getInstance(context).isSignedIn()) {
            com.weatherflow.library.request.RequestManager.getInstance().checkToken(context, WFConfig.apiKey, handler);
        } else {
            WFHelper.getInstance().clearUser(context);
            handler.sendEmptyMessage(0);
        }
    }
}
