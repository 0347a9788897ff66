/*
 * Returns the list as Gson read it, null when the answer has no tideSites key.
 */
package com.calvarix.android.data;

import java.util.List;

/**
 * The tide sites near a position, nearest first (Gson body of TidesApiService.getTideSitesByLatLon).
 */
public class TideSiteSet {
    private List<TideSite> tideSites;

    public List<TideSite> getTideSites() {
        return tideSites;
    }
}
