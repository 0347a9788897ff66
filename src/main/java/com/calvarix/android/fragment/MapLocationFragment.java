package com.calvarix.android.fragment;

/** The picker for showing the location on the map. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class MapLocationFragment extends SettingFragment {
}
