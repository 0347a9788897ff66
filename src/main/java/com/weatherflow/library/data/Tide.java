/*
 * Keeps a tide event's raw date-time string and derives its day and time of day by fixed character
 * positions, not by parsing the string.
 */
package com.weatherflow.library.data;

/**
 * One tide event for a list row. Its day and time of day come from its date-time
 * "yyyy-MM-dd HH:mm:ss".
 */
public class Tide {
    private String dateTime;
    private String eventName;
    private double eventValue;

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public double getEventValue() {
        return eventValue;
    }

    public void setEventValue(double eventValue) {
        this.eventValue = eventValue;
    }

    /** The day, "yyyy-MM-dd"; "" without a date-time. */
    public String getDate() {
        // Takes at most the first 10 characters: a full 19-character value yields its day part,
        // and a shorter string comes back whole.
        return dateTime == null ? "" : dateTime.substring(0, Math.min(10, dateTime.length()));
    }

    /** The time of day, "HH:mm"; "" without one. */
    public String getTime() {
        // Characters 11 to 15 hold hour, colon and minutes; a string shorter than 16 characters
        // gives "" instead of throwing.
        return dateTime == null || dateTime.length() < 16 ? "" : dateTime.substring(11, 16);
    }
}
