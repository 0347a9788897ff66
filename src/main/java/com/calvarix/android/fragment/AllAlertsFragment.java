package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

import com.calvarix.android.data.Alert;

import java.util.ArrayList;
import java.util.List;

/** All the user's alerts. */
// TODO("Alerts: the Kotlin alerts package, the alerts screens, active alerts and alert setup"): placeholder, replaced by that issue.
public class AllAlertsFragment extends Fragment {
    /** The alerts last loaded; the right menu reads them. */
    public static List<Alert> alertsList = new ArrayList<>();
}
