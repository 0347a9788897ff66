/*
 * Widget update interval choices: key widget_update_interval, default "60", with the label and
 * value arrays that SettingFragment lists under its title.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The widgets' update interval picker (widget_update_interval, minutes). */
public class WidgetUpdateFragment extends SettingFragment {

    public WidgetUpdateFragment() {
        super(R.string.widget_update_interval, "widget_update_interval", "60", R.array.PrefWidgetInterval, R.array.PrefWidgetIntervalValues);
    }
}
