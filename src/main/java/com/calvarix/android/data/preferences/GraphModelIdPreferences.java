/*
 * Stores one string per spot in its own preferences file, keyed by the spot id as decimal text.
 * Reads by int and writes by text must therefore agree on that key.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The models the user last chose for each spot's graph, as comma-separated ids.
 */
public class GraphModelIdPreferences {
    private final SharedPreferences preferences;

    public GraphModelIdPreferences(Context context) {
        preferences = context.getSharedPreferences("graph_model_ids", Context.MODE_PRIVATE);
    }

    /** The saved ids, or null when none were saved for the spot. */
    public String getGraphModelIds(int spotId) {
        return preferences.getString(String.valueOf(spotId), null);
    }

    /**
     * The page names the spot by its id as text; it is stored under the same key the int id
     * reads. A key that is no spot id throws NumberFormatException (an IllegalArgumentException).
     */
    public void saveGraphModelIds(String spotKey, String modelIds) {
        // Parsing and printing again gives the key that getGraphModelIds(int) uses: " 0042 " trims
        // to "0042", parses to 42 and is stored under "42".
        preferences.edit().putString(String.valueOf(Integer.parseInt(spotKey.trim())), modelIds).apply();
    }
}
