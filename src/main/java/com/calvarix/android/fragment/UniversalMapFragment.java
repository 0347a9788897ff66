package com.calvarix.android.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/** The map of spots; its mode (observations, forecast, radar...) is shared by every instance. */
// TODO("The map: UniversalMapFragment on osmdroid with the spots' markers"): placeholder, replaced by that issue.
public class UniversalMapFragment extends Fragment {
    public static boolean sLoadNewSettings;
    public static boolean sSettingsChanged;
    public static String activeProfileName;
    private static int sMode;

    public static UniversalMapFragment instance(int mode) {
        sMode = mode;
        return new UniversalMapFragment();
    }

    public static int getMode() {
        return sMode;
    }

    public void setMode(int mode) {
        sMode = mode;
    }

    public boolean searchNearby(Intent intent) {
        return false;
    }

    public void setShouldUpdateOnScroll(boolean shouldUpdateOnScroll) {
    }

    public void setShouldCenter(boolean shouldCenter) {
    }

    public void refreshLastSearch() {
    }

    public void showSaveMapDialog(boolean fromMenu) {
    }
}
