/*
 * Picks the primary activity with default "Fish". The same array gives both labels and values, so
 * the stored value is the name that is shown.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The primary activity picker (primary_activity: the activity's name, as the first-run dialog stores it). */
public class PrimaryActivityFragment extends SettingFragment {

    public PrimaryActivityFragment() {
        super(R.string.primary_activity, "primary_activity", "Fish", R.array.PrimaryActivityItems, R.array.PrimaryActivityItems);
    }
}
