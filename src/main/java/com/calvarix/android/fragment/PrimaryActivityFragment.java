package com.calvarix.android.fragment;

/** The primary activity picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class PrimaryActivityFragment extends SettingFragment {
}
