package com.calvarix.android.fragment;

/** The temperature unit picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class TemperatureFragment extends SettingFragment {
}
