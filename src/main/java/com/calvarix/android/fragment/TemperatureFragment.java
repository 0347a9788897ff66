/*
 * Temperature unit choices: key temperature_unit, default "c", and the label and value arrays that
 * SettingFragment lists under its title.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The temperature unit picker (temperature_unit). */
public class TemperatureFragment extends SettingFragment {

    public TemperatureFragment() {
        // The default "C" in the form of the values, which are lowercase.
        super(R.string.temperature_units, "temperature_unit", "c", R.array.PrefTemperatureUnits, R.array.PrefTemperatureUnitsValues);
    }
}
