/*
 * Picks the map type, saved under "map_type" with default "satellite" and choices from the
 * PrefMapType arrays.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The map type picker (map_type). */
public class MapTypeFragment extends SettingFragment {

    public MapTypeFragment() {
        super(R.string.map_type, "map_type", "satellite", R.array.PrefMapType, R.array.PrefMapTypeValues);
    }
}
