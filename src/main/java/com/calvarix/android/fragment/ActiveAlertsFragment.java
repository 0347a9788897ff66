/*
 * Reuses the full alert list, with its loading and rows. It only changes the title and keeps the
 * alerts whose active flag the server set.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.data.Alert;

/** The account's active alerts: those on, and in their days and hours at their spot now. */
public class ActiveAlertsFragment extends AllAlertsFragment {

    @Override
    protected int getTitle() {
        return R.string.active_alerts;
    }

    @Override
    protected boolean shows(Alert alert) {
        return alert.isActive();
    }
}
