/*
 * Writes screen views and events to the debug log under one tag through a single shared instance;
 * neither method reads its Context.
 */
package com.calvarix.android;

import android.content.Context;
import android.util.Log;

/**
 * Screen and event analytics. Fire-and-forget: no analytics service is wired in, so each call
 * is written to the log and nothing is returned or awaited.
 */
public class AnalyticsHelper {

    private static final String TAG = "CalvaRix-Analytics";
    private static AnalyticsHelper instance;

    /**
     * Synchronized so that two threads calling it first at the same time cannot each create an
     * instance.
     */
    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    public void logScreenView(String screenName, Context context) {
        Log.d(TAG, "screen " + screenName);
    }

    /** Label and value are optional (every caller passes null). */
    public void logScreenEvent(String category, String action, String label, Long value, Context context) {
        // Missing parts are left out rather than printed as null: category "map", action "tap", a
        // null label and value 3 log "event map/tap = 3".
        Log.d(TAG, "event " + category + "/" + action + (label != null ? "/" + label : "")
                + (value != null ? " = " + value : ""));
    }
}
