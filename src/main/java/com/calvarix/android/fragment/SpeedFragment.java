/*
 * Wind speed unit choices: the constructor fixes the title, the key, the default "kph" and the
 * label and value arrays that SettingFragment lists.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The wind speed unit picker (wind_speed_unit). */
public class SpeedFragment extends SettingFragment {

    public SpeedFragment() {
        super(R.string.wind_speed_units, "wind_speed_unit", "kph", R.array.PrefWindSpeedUnits, R.array.PrefWindSpeedUnitsValues);
    }
}
