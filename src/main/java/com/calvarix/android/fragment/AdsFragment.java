package com.calvarix.android.fragment;

/** The show-ads picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class AdsFragment extends SettingFragment {
}
