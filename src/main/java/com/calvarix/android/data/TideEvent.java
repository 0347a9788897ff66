/*
 * Has no constructor or setters, so its fields are filled only by Gson as part of a TideSet body.
 * A missing key leaves null or 0.0.
 */
package com.calvarix.android.data;

/**
 * One high or low water: its local date-time "yyyy-MM-dd HH:mm:ss", "High" or "Low", and the
 * height in metres.
 */
public class TideEvent {
    private String dateTime;
    private String eventName;
    private double eventValue;

    public String getDateTime() {
        return dateTime;
    }

    public String getEventName() {
        return eventName;
    }

    public double getEventValue() {
        return eventValue;
    }
}
