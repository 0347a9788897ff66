/*
 * Only hands SettingFragment fixed arguments: a title, the key show_ads, "1" and two array
 * resources.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** Whether ads show (show_ads). */
public class AdsFragment extends SettingFragment {

    public AdsFragment() {
        super(R.string.show_ads, "show_ads", "1", R.array.PrefAds, R.array.PrefShowAdsValues);
    }
}
