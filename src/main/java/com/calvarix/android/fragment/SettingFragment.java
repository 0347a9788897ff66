/*
 * Turns one preference into a tappable list of its choices. A subclass only calls the constructor
 * with the title, key and default, plus the resource ids of two parallel string arrays.
 * onCreateView builds a white ListView and fills it through createAdapter; when StartActivity is
 * the host, it also puts the title in the action bar. Labels and stored values are paired by
 * index, so the order of the arrays is the order of the list.
 */
package com.calvarix.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.activity.StartActivity;

/**
 * Base of the settings sub-screens (the pickers Settings opens). StartActivity shows the back
 * arrow instead of the menu button while one of them is on top. A picker lists the choices of one
 * preference with SettingsAdapter, from the readable and value arrays SettingsFragment shows it
 * with, and the adapter saves the one tapped under the preference's key.
 */
public abstract class SettingFragment extends Fragment {

    /**
     * These are fixed for the fragment's life; each view creation reads them again through
     * onCreateView and createAdapter.
     */
    private final int titleId;
    private final String prefKey;
    private final String defaultValue;
    private final int readableId;
    private final int valuesId;

    /**
     * @param titleId      the setting's name, shown in the action bar
     * @param defaultValue the value checked while nothing is stored
     */
    protected SettingFragment(int titleId, String prefKey, String defaultValue, int readableId, int valuesId) {
        this.titleId = titleId;
        this.prefKey = prefKey;
        this.defaultValue = defaultValue;
        this.readableId = readableId;
        this.valuesId = valuesId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen is added over Setup & Help: it covers it and takes the taps.
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setClickable(true);
        list.setAdapter(createAdapter());
        // Only StartActivity offers the action bar holder, so under any other host the title is
        // left as it is.
        if (getActivity() instanceof StartActivity) {
            ((StartActivity) getActivity()).getActionBarHolder().title.setText(titleId);
        }
        return list;
    }

    /** The rows: the setting's choices, in the order of its arrays. */
    protected SettingsAdapter createAdapter() {
        SettingsAdapter adapter = new SettingsAdapter(getActivity(), prefKey, defaultValue, null);
        String[] readable = getResources().getStringArray(readableId);
        String[] values = getResources().getStringArray(valuesId);
        // The loop runs over values and indexes readable with the same i, so readable must be at
        // least as long as values or this throws ArrayIndexOutOfBoundsException; extra labels are
        // ignored.
        for (int i = 0; i < values.length; i++) {
            adapter.add(new SettingsAdapter.SettingItem(readable[i], values[i]));
        }
        return adapter;
    }
}
