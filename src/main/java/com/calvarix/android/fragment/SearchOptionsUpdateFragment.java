/*
 * Picks what a search opens, saved under "search_options" with default "wind_list" and choices
 * from the PrefSearchOptions arrays.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** What a search opens (search_options). */
public class SearchOptionsUpdateFragment extends SettingFragment {

    public SearchOptionsUpdateFragment() {
        super(R.string.search_options, "search_options", "wind_list", R.array.PrefSearchOptions, R.array.PrefSearchOptionsValues);
    }
}
