/*
 * Picks the distance unit that lists such as NearByFragment's print, saved under "distance_unit"
 * with default "km".
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The distance unit picker (distance_unit). */
public class DistanceFragment extends SettingFragment {

    public DistanceFragment() {
        super(R.string.distance_units, "distance_unit", "km", R.array.PrefDistanceUnits, R.array.PrefDistanceUnitsValues);
    }
}
