package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The wind list: spots by a search term, a point or the device location. */
// TODO("The menu's content screens: favourites, wind list, nearby, search, pro forecasts, storms, community page"): placeholder, replaced by that issue.
public class WindListFragment extends Fragment {
    public static WindListFragment newSearchTermInstance(String searchTerm) {
        return new WindListFragment();
    }

    public static WindListFragment newUseLatLonInstance(float lat, float lon) {
        return new WindListFragment();
    }

    public static WindListFragment newUseLocationInstance() {
        return new WindListFragment();
    }
}
