package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvarix.android.data.AlertDevice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GETs the account's alert devices and answers with this phone's kind, the first Android
 * device: what 1 and obj the AlertDevice, or what 0 and no obj when there is none.
 */
public class AlertDevicesRequest extends Request {
    private final Handler handler;

    public AlertDevicesRequest(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        JSONArray devices = answer.optJSONArray("alert_devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            AlertDevice device = new AlertDevice(devices.optJSONObject(i));
            if (device.getDeviceTypeId() == AlertDevice.TYPE_ANDROID) {
                handler.sendMessage(Message.obtain(handler, 1, device));
                return;
            }
        }
        handler.sendMessage(Message.obtain(handler, 0));
    }
}
