package com.calvarix.android.fragment;

/** The auto refresh interval picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class AutoRefreshFragment extends SettingFragment {
}
