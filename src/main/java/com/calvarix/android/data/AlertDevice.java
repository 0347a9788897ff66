/*
 * Reads only the id from a device's JSON, 0 when missing. TYPE_ANDROID is what AllAlertsFragment
 * sends as device_type_ids.
 */
package com.calvarix.android.data;

import org.json.JSONObject;

/**
 * A device that receives the account's wind alerts. Type 5 is an Android phone.
 */
public class AlertDevice {
    public static final int TYPE_ANDROID = 5;

    private final int id;

    public AlertDevice(JSONObject o) {
        id = o.optInt("id");
    }

    public int getId() {
        return id;
    }
}
