package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the settings sub-screens (the pickers Settings opens). StartActivity shows the back
 * arrow instead of the menu button while one of them is on top.
 */
public abstract class SettingFragment extends Fragment {
}
