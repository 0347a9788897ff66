package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The user's active alerts. */
// TODO("Alerts: the Kotlin alerts package, the alerts screens, active alerts and alert setup"): placeholder, replaced by that issue.
public class ActiveAlertsFragment extends Fragment {
}
