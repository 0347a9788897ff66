package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.calvarix.android.data.AlertDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs the account's alert devices and answers with this phone's: the device whose id is the
 * one this phone's hello was given (alert_device_id), or that id alone while the account
 * doesn't list it yet. what 1, obj the AlertDevice.
 */
public class AlertDevicesRequest extends Request {
    private final Handler handler;

    public AlertDevicesRequest(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        int thisPhone = PreferenceManager.getDefaultSharedPreferences(context).getInt("alert_device_id", 0);
        JSONArray devices = answer.optJSONArray("alert_devices");
        JSONObject device = null;
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (devices.optJSONObject(i).optInt("id") == thisPhone) {
                device = devices.optJSONObject(i);
            }
        }
        try {
            if (device == null) {
                device = new JSONObject().put("id", thisPhone);
            }
        } catch (JSONException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
        handler.sendMessage(Message.obtain(handler, 1, new AlertDevice(device)));
    }
}
