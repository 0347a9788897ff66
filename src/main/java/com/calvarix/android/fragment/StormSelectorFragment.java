/*
 * Lists the active storms. The storm endpoint path, "storms" and the title and empty-list strings
 * go to ServerListFragment, row() maps one storm object to a row's name, info and id, and a tap
 * opens StormTrackerFragment for that row's id.
 */
package com.calvarix.android.fragment;

import android.view.View;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The active storms from the server, each with its class and strongest wind; a tap opens the
 * storm's track.
 */
public class StormSelectorFragment extends ServerListFragment {

    public StormSelectorFragment() {
        super("/wxengine/rest/storm/getActiveStorms", "storms", R.string.storm_tracker, R.string.no_storms);
    }

    @Override
    Map<String, Object> row(JSONObject storm) {
        Map<String, Object> row = new HashMap<>();
        // optString gives "" for a missing key, so a storm without a basin reads, for example,
        // "Ana ()".
        row.put("name", storm.optString("name") + " (" + storm.optString("basin") + ")");
        row.put("info", storm.optString("category") + ", " + storm.optString("max_wind") + " " + storm.optString("wind_unit"));
        row.put("id", storm.optString("storm_id"));
        return row;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item at a position is the map built by row(), so "id" holds the storm_id string.
        String stormId = (String) ((Map<?, ?>) l.getItemAtPosition(position)).get("id");
        ((StartActivity) requireActivity()).replaceFragment(StormTrackerFragment.newInstance(stormId));
    }
}
