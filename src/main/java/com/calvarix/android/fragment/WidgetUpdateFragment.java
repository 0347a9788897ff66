package com.calvarix.android.fragment;

/** The widget update interval picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class WidgetUpdateFragment extends SettingFragment {
}
