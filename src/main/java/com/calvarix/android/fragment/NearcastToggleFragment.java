/*
 * Sets "show_nearcast_toggle" through SettingFragment with default "1", with labels from
 * PrefNearcast and values from PrefToggleNearcastValues.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** Whether the report shows the Nearcast toggle (show_nearcast_toggle). */
public class NearcastToggleFragment extends SettingFragment {

    public NearcastToggleFragment() {
        super(R.string.nearcast_toggle, "show_nearcast_toggle", "1", R.array.PrefNearcast, R.array.PrefToggleNearcastValues);
    }
}
