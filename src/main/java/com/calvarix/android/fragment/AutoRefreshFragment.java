/*
 * Picks the auto refresh interval through SettingFragment, saved under "auto_refresh" with "15" as
 * its default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The auto refresh interval picker (auto_refresh, minutes). */
public class AutoRefreshFragment extends SettingFragment {

    public AutoRefreshFragment() {
        super(R.string.auto_refresh, "auto_refresh", "15", R.array.PrefAutoRefresh, R.array.PrefAutoRefreshValues);
    }
}
