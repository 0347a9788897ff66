/*
 * Sets "map_location" through SettingFragment with default "1", with labels from PrefYesNo and
 * values from PrefShowAdsValues.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** Whether the map opens at the last location (map_location). */
public class MapLocationFragment extends SettingFragment {

    public MapLocationFragment() {
        super(R.string.show_location_on_map, "map_location", "1", R.array.PrefYesNo, R.array.PrefShowAdsValues);
    }
}
