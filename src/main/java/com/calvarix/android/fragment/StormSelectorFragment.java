package com.calvarix.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The active storms from the server, each with its class and strongest wind; a tap opens the
 * storm's track.
 */
public class StormSelectorFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new Request(requireContext()) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                if (!isAdded()) {
                    return;
                }
                JSONArray storms = answer.optJSONArray("storms");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int i = 0; storms != null && i < storms.length(); i++) {
                    JSONObject storm = storms.optJSONObject(i);
                    Map<String, Object> row = new HashMap<>();
                    row.put("name", storm.optString("name") + " (" + storm.optString("basin") + ")");
                    row.put("info", storm.optString("category") + ", " + storm.optString("max_wind") + " " + storm.optString("wind_unit"));
                    row.put("id", storm.optString("storm_id"));
                    rows.add(row);
                }
                setEmptyText(getString(storms == null ? R.string.list_unavailable : R.string.no_storms));
                setListAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                        new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder(requireContext(), "/wxengine/rest/storm/getActiveStorms"));
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView title = ((StartActivity) requireActivity()).getActionBarHolder().title;
        title.setText(R.string.storm_tracker);
        title.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String stormId = (String) ((Map<?, ?>) l.getItemAtPosition(position)).get("id");
        ((StartActivity) requireActivity()).replaceFragment(StormTrackerFragment.newInstance(stormId));
    }
}
