package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** A web page of the menu, such as the community page. */
// TODO("The menu's content screens: favourites, wind list, nearby, search, pro forecasts, storms, community page"): placeholder, replaced by that issue.
public class WebViewFragment extends Fragment {
    public static Fragment instance(String url, int menuId) {
        return new WebViewFragment();
    }
}
