/*
 * Reads the saved "primary_activity" preference and checks it against the PrimaryActivityItems
 * string-array resource, ignoring case. When no entry matches, it overwrites the preference with a
 * default label from the string resources. The label comes from getDefaultPa. Reads and writes
 * both go through the default SharedPreferences.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calvarix.android.R;

public class PrimaryActivityFixer {

    private Context context;

    public PrimaryActivityFixer(Context context) {
        this.context = context;
    }

    public boolean isPaFixNeeded() {
        return true;
    }

    /**
     * Returns at the first entry that matches ignoring case, so a saved "fish" matched by an entry
     * "Fish" is kept as stored. Only after the loop ends without a match is the default written.
     */
    public void fixPas() {
        String savedPa = getPa();
        String[] possiblePas = context.getResources().getStringArray(R.array.PrimaryActivityItems);
        for (String pa : possiblePas) {
            if (savedPa.equalsIgnoreCase(pa)) {
                return;
            }
        }
        String defualtPa = getDefaultPa();
        setPA(defualtPa);
    }

    private String getDefaultPa() {
        String id = "CalvaRix".toLowerCase();
        // The switch is on a fixed literal, so only the calvarix branch is ever taken.
        switch (id) {
            case "calvarix":
                return context.getString(R.string.settings_activity_other);
            case "iwindsurf":
                return context.getString(R.string.settings_activity_windsurf);
            case "sailflow":
                return context.getString(R.string.settings_activity_sail);
            default:
                return null;

        }
    }

    private String getPa() {
        // When nothing is stored, the "Fish" fallback is what fixPas compares against the array.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("primary_activity", "Fish");
    }

    private void setPA(String pa) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("primary_activity", pa).apply();
    }

}
