package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The spots near a search term, a point or the device location. */
// TODO("The menu's content screens: favourites, wind list, nearby, search, pro forecasts, storms, community page"): placeholder, replaced by that issue.
public class NearByFragment extends Fragment {
    public static NearByFragment newSearchTermInstance(String searchTerm) {
        return new NearByFragment();
    }

    public static NearByFragment newUseLatLonInstance(float lat, float lon) {
        return new NearByFragment();
    }

    public static NearByFragment newUseLocationInstance() {
        return new NearByFragment();
    }
}
