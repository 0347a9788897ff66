/*
 * Lists three account actions instead of stored choices. The constructor gives SettingFragment no
 * default and no arrays, and createAdapter supplies the rows itself.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Account management: reset password, delete account, manage subscription. SettingsAdapter's
 * "manage_account" rows are actions, known by these texts, and open its dialogs.
 */
public class ManageAccountFragment extends SettingFragment {

    public ManageAccountFragment() {
        // Null and zero stand in for the default and the arrays, because the rows come from
        // createAdapter and not from resources.
        super(R.string.manage_account, "manage_account", null, 0, 0);
    }

    @Override
    protected SettingsAdapter createAdapter() {
        SettingsAdapter adapter = new SettingsAdapter(getActivity(), "manage_account", null, null);
        // SettingsAdapter matches these exact texts to pick a dialog, so a text must not change on
        // one side only.
        adapter.add(new SettingsAdapter.SettingItem("Reset Password", null));
        adapter.add(new SettingsAdapter.SettingItem("Delete Account", null));
        adapter.add(new SettingsAdapter.SettingItem("Manage Subscription", null));
        return adapter;
    }
}
