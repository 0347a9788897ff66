/*
 * Picks the map overlay, saved under "map_overlay" with default "none" and choices from the
 * PrefMapOverlay arrays.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The map overlay picker (map_overlay). */
public class MapOverlayFragment extends SettingFragment {

    public MapOverlayFragment() {
        super(R.string.map_overlay, "map_overlay", "none", R.array.PrefMapOverlay, R.array.PrefMapOverlayValues);
    }
}
