/*
 * Hands SettingFragment the key push_sound_on, with yes/no labels but the same values array as
 * AdsFragment.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** Whether alerts make a sound (push_sound_on). */
public class AlertSoundFragment extends SettingFragment {

    public AlertSoundFragment() {
        super(R.string.alert_sound_on, "push_sound_on", "1", R.array.PrefYesNo, R.array.PrefShowAdsValues);
    }
}
