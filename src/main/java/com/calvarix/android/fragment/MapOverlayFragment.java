package com.calvarix.android.fragment;

/** The map overlay picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class MapOverlayFragment extends SettingFragment {
}
