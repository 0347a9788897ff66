/*
 * Holds the list exactly as Gson read it. Without a tideEvents key the getter returns null.
 */
package com.calvarix.android.data;

import java.util.List;

/**
 * The tide events of one tide site (Gson body of TidesApiService.getTidesByName), in time order.
 */
public class TideSet {
    private List<TideEvent> tideEvents;

    public List<TideEvent> getTideEvents() {
        return tideEvents;
    }
}
