/*
 * Both lists are read back from JSON in the default shared preferences with Gson, then the
 * memberships are scanned for the requested id. For a match, the title and description are set,
 * and one row per shown feature (name over text) is added to a plain list adapter.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * What a membership level holds: the level of the extra "membership_level" (a member level id),
 * with its description and its features, from the membership and feature lists StartActivity
 * saved from the products answer. A feature the level lacks is listed with its exception when
 * the exception is for this level.
 */
public class MembershipMatrixActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_matrix);
        String level = getIntent().getStringExtra("membership_level");

        Gson gson = new Gson();
        // A missing key parses the "[]" default into an empty list. The null checks below cover a
        // stored value that Gson reads as null.
        List<Membership> memberships = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("membershipsArrayList", "[]"), new TypeToken<ArrayList<Membership>>() { }.getType());
        List<Features> features = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("featuresArrayList", "[]"), new TypeToken<ArrayList<Features>>() { }.getType());

        ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Membership membership : memberships != null ? memberships : new ArrayList<Membership>()) {
            // A null level matches nothing, so the list stays empty and the title is left as it
            // was.
            if (!membership.getId().equals(level)) {
                continue;
            }
            mTitle.setText(membership.getName().toUpperCase());
            ((TextView) findViewById(R.id.membership_matrix_description)).setText(membership.getLongDescription());
            for (Features feature : features != null ? features : new ArrayList<Features>()) {
                // featureIds holds Integer values, so the id is boxed for contains. Example: ids
                // [1, 3] list features 1 and 3 with their descriptions. A feature 2 whose
                // exception level equals the level is listed with its exception text, and other
                // features are left out.
                if (membership.getFeatureIds().contains(Integer.valueOf(feature.getId()))) {
                    rows.add(feature.getName() + "\n" + feature.getDescription());
                } else if (level.equals(feature.getExceptionMemberLevel())) {
                    rows.add(feature.getName() + "\n" + feature.getExceptionStr());
                }
            }
        }
        ((ListView) findViewById(R.id.membership_matrix_features)).setAdapter(rows);
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}
