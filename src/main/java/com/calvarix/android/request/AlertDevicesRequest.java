/*
 * Runs as a Request, and in onPostExecute builds an AlertDevice for this phone and posts it to the
 * caller's Handler as message 1.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.calvarix.android.data.AlertDevice;

import org.json.JSONObject;

import java.util.Collections;

/**
 * GETs the account's alert devices and answers with this phone's: the device of the id this
 * phone's hello was given (alert_device_id), listed by the account or not yet. what 1, obj the
 * AlertDevice.
 */
public class AlertDevicesRequest extends Request {
    private final Handler handler;

    public AlertDevicesRequest(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // This is 0 when the phone has no stored alert_device_id.
        int thisPhone = PreferenceManager.getDefaultSharedPreferences(context).getInt("alert_device_id", 0);
        // The device is built from a JSON object holding only "id". Message.obtain takes a pooled
        // message, and the handler receives it on its own thread.
        handler.sendMessage(Message.obtain(handler, 1, new AlertDevice(new JSONObject(Collections.singletonMap("id", thisPhone)))));
    }
}
