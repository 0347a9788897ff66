/*
 * Shows spots with their wind descriptions, using NearByFragment's list handling. The three
 * factories only pick a mode and its input, passing null or 0 for the parts that mode doesn't use.
 * The overrides supply the title, each row's wind text and what to do with search results.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.data.Spot;

import java.util.List;

/**
 * The wind list: the spots whose names hold a search term, or the spots around a point or the
 * device's location, each with its wind. It saves its place as NearByFragment does, so the
 * wind list row reopens the same list.
 */
public class WindListFragment extends NearByFragment {

    public static WindListFragment newSearchTermInstance(String searchTerm) {
        return place(new WindListFragment(), MODE_SEARCH_TERM, searchTerm, 0, 0);
    }

    public static WindListFragment newUseLatLonInstance(float lat, float lon) {
        return place(new WindListFragment(), MODE_LAT_LON, null, lat, lon);
    }

    public static WindListFragment newUseLocationInstance() {
        return place(new WindListFragment(), MODE_LOCATION, null, 0, 0);
    }

    @Override
    int getTitle() {
        return R.string.wind_list;
    }

    /** The spots the search term finds are the list. */
    @Override
    void onSearchResult(List<Spot> spots) {
        show(spots);
    }

    @Override
    String describe(Spot spot) {
        return spot.getWindDesc();
    }
}
