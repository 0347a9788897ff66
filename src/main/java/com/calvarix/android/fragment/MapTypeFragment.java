package com.calvarix.android.fragment;

/** The map type picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class MapTypeFragment extends SettingFragment {
}
