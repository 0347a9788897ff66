package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The alerts menu; StartActivity only tests its screens against it. */
public class AlertsMenuFragment extends Fragment {
}
