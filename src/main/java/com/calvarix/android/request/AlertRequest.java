/*
 * Fetches the alerts answer on a worker thread through Request. On the main thread it turns the
 * "alerts" array into Alert objects, publishes the list in a static field of AllAlertsFragment and
 * posts it to the caller's handler.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.AllAlertsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * GETs the account's alerts and keeps them in AllAlertsFragment.alertsList, where the screens
 * read them, then answers what 1 with obj the list, or what 0 when they could not be had.
 */
public class AlertRequest extends Request {
    private final Handler handler;

    public AlertRequest(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // The answer is never null. A lost connection, or a refusal without "alerts", gives a null
        // array here and so what 0.
        JSONArray array = answer.optJSONArray("alerts");
        if (array == null) {
            handler.sendMessage(Message.obtain(handler, 0));
            return;
        }
        ArrayList<Alert> alerts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            alerts.add(new Alert(array.optJSONObject(i)));
        }
        // An empty array still replaces the list and answers what 1 with an empty list.
        AllAlertsFragment.alertsList = alerts;
        handler.sendMessage(Message.obtain(handler, 1, alerts));
    }
}
