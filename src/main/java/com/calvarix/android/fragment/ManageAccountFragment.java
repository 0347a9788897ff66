package com.calvarix.android.fragment;

/** Account management: reset password, delete account, manage subscription. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class ManageAccountFragment extends SettingFragment {
}
