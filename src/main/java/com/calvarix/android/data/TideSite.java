/*
 * Filled only by Gson within a TideSiteSet body. A missing name stays null and a missing distance
 * stays 0.0.
 */
package com.calvarix.android.data;

/**
 * A tide site near a position: its name (as TidesApiService.getTidesByName takes it) and its
 * distance, in the distance unit asked for.
 */
public class TideSite {
    private String name;
    private double distance;

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }
}
