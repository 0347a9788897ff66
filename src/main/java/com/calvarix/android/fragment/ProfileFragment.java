package com.calvarix.android.fragment;

/** The favourites order picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class ProfileFragment extends SettingFragment {
}
