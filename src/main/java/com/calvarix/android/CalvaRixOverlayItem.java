/*
 * Map overlay item that keeps the Spot it was created for, with the spot's name as its title and a
 * fixed "Weather Station" snippet.
 */
package com.calvarix.android;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.calvarix.android.data.Spot;

public class CalvaRixOverlayItem extends OverlayItem {

    private Spot spot;

    public CalvaRixOverlayItem(GeoPoint point, Spot spot) {
        super(point, spot.getName(), "Weather Station");
        this.spot = spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public Spot getSpot() {
        return spot;
    }

}
