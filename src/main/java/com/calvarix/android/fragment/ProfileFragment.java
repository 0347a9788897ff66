/*
 * Picks how favourites are ordered, saved under "profile_view_state" with default "5"; this is the
 * key that FavoriteListFragment's sort reads.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

/** The order of the favourites (profile_view_state, as Spot.getComparator reads it). */
public class ProfileFragment extends SettingFragment {

    public ProfileFragment() {
        super(R.string.favorites_order, "profile_view_state", "5", R.array.PrefFavoritesOrder, R.array.PrefFavoritesOrderValues);
    }
}
