package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/** The live wind screen; StartActivity only tests its screens against it. */
public class LiveWindFragment extends Fragment {
}
