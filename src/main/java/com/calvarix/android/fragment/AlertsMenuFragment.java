package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The alerts menu. */
// TODO("The menu's content screens: favourites, wind list, nearby, search, pro forecasts, storms, community page"): placeholder, replaced by that issue.
public class AlertsMenuFragment extends Fragment {
}
