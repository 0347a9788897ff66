package com.calvarix.android.fragment;

/** The wind speed unit picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class SpeedFragment extends SettingFragment {
}
