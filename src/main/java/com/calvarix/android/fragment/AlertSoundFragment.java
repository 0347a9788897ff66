package com.calvarix.android.fragment;

/** The alert sound on/off picker. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class AlertSoundFragment extends SettingFragment {
}
