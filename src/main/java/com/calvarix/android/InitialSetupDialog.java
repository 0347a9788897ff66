/*
 * Shows the PrimaryActivityItems strings in a plain ListView that fills the screen. Tapping an
 * entry saves that string under "primary_activity" and closes the activity.
 */
package com.calvarix.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The first-run setup StartActivity opens once: the user picks a primary activity from
 * PrimaryActivityItems, which is saved as "primary_activity". Leaving without a pick keeps the
 * value StartActivity wrote before opening it.
 */
public class InitialSetupDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.initial_setup_title);

        // Final so the click listener can read it. The click position indexes this array directly
        // because the adapter shows its entries in the same order.
        final String[] activities = getResources().getStringArray(R.array.PrimaryActivityItems);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, activities));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously before finish, so the screen that resumes next
                // already reads the new choice.
                PreferenceManager.getDefaultSharedPreferences(InitialSetupDialog.this).edit()
                        .putString("primary_activity", activities[position]).commit();
                finish();
            }
        });
        setContentView(list);
    }
}
