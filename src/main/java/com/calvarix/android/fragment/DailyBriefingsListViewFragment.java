package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The daily briefings list; StartActivity only tests its screens against it. */
public class DailyBriefingsListViewFragment extends Fragment {
}
