/*
 * Saves a map position and zoom level into the default preferences in one asynchronous apply.
 */
package com.calvarix.android;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes shared positions to the default preferences.
 */
public class PreferenceUtils {

    /**
     * Stores a position as the float prefs "last_lat" and "last_lon", the keys the wind list and
     * the nearby list read, with its zoom level as the int pref "last_zoom".
     */
    public static void saveLatLonPreference(Context context, double lat, double lon, int zoom) {
        // Coordinates are narrowed to float, which keeps about seven significant digits, so a
        // value like 47.1234567 can come back slightly changed in its last places.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("last_lat", (float) lat)
                .putFloat("last_lon", (float) lon)
                .putInt("last_zoom", zoom)
                .apply();
    }
}
