/*
 * Turns one JSON alert object into an immutable value whose getters feed the alert rows and the
 * setup screen's extras. Every field is read with an opt call, so a missing or mistyped key gives
 * 0, false, an empty name or an empty list instead of throwing.
 */
package com.calvarix.android.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A wind alert on a spot, as the server's getAlerts answer gives it: the wind range (in the
 * requested wind unit) and directions that trigger it, the days (1 Sunday .. 7 Saturday) and
 * hours it watches, and whether it is on (enabled) and watching now (active).
 */
public class Alert {
    private final int alertId;
    private final int spotId;
    private final int alertDeviceId;
    private final String alertName;
    private final boolean active;
    private final boolean enabled;
    private final ArrayList<Integer> directions;
    private final ArrayList<Integer> days;
    private final double windMin;
    private final double windMax;
    private final int trigger;
    private final int frequency;
    private final int fromHour;
    private final int fromMinute;
    private final int toHour;
    private final int toMinute;

    public Alert(JSONObject o) {
        alertId = o.optInt("alert_id");
        spotId = o.optInt("spot_id");
        alertDeviceId = o.optInt("alert_device_id");
        // optString gives an empty string, not null, when the key is missing.
        alertName = o.optString("name");
        active = o.optBoolean("active");
        enabled = o.optBoolean("enabled");
        directions = ints(o.optJSONArray("directions"));
        days = ints(o.optJSONArray("days"));
        // The wind limits default to 0 when absent. optDouble without a default would give NaN.
        windMin = o.optDouble("wind_min", 0);
        windMax = o.optDouble("wind_max", 0);
        trigger = o.optInt("trigger");
        frequency = o.optInt("frequency");
        fromHour = o.optInt("from_hour");
        fromMinute = o.optInt("from_minute");
        toHour = o.optInt("to_hour");
        toMinute = o.optInt("to_minute");
    }

    /**
     * A null array (key missing or not an array) gives an empty list. An entry that is no number
     * becomes 0, so [90, "x", 180] gives [90, 0, 180].
     */
    private static ArrayList<Integer> ints(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }

    public int getAlertId() {
        return alertId;
    }

    public int getSpotId() {
        return spotId;
    }

    public int getAlertDeviceId() {
        return alertDeviceId;
    }

    public String getAlertName() {
        return alertName;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's change shows in this alert. The
     * same holds for getDays.
     */
    public ArrayList<Integer> getDirections() {
        return directions;
    }

    public ArrayList<Integer> getDays() {
        return days;
    }

    public double getWindMin() {
        return windMin;
    }

    public double getWindMax() {
        return windMax;
    }

    public int getTrigger() {
        return trigger;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getFromMinute() {
        return fromMinute;
    }

    public int getToHour() {
        return toHour;
    }

    public int getToMinute() {
        return toMinute;
    }
}
