/*
 * Fetches one server path when the view is created and lists the objects found under arrayKey, two
 * lines a row, with the rows built by the subclass's row method. On each resume it puts the
 * screen's title in the action bar. Subclasses give the path, the array key, the title and the
 * empty-text string in their constructors.
 */
package com.calvarix.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
import java.util.List;
import java.util.Map;

/**
 * A menu screen that lists one array of a server answer, two lines a row, under its title in the
 * action bar (the pro forecasts, the storms).
 */
abstract class ServerListFragment extends ListFragment {

    private final String path;
    private final String arrayKey;
    private final int titleId;
    private final int emptyId;

    /**
     * Package-private, so only subclasses in this package build it, passing fixed values from
     * their own no-argument constructors.
     */
    ServerListFragment(String path, String arrayKey, int titleId, int emptyId) {
        this.path = path;
        this.arrayKey = arrayKey;
        this.titleId = titleId;
        this.emptyId = emptyId;
    }

    /** The row of one entry: "name" and "info" are shown, "id" is the entry's for a tap. */
    abstract Map<String, Object> row(JSONObject entry);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new request runs each time the view is created, so returning from the back stack
        // refreshes the list.
        new Request(requireContext()) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                // The answer can arrive after the screen has gone; getString and requireContext
                // below would then throw.
                if (!isAdded()) {
                    return;
                }
                // optJSONArray gives null when the key is missing or holds no array.
                JSONArray entries = answer.optJSONArray(arrayKey);
                List<Map<String, Object>> rows = new ArrayList<>();
                // The null check in the loop condition turns a missing array into an empty row
                // list.
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    rows.add(row(entries.optJSONObject(i)));
                }
                // For example, an answer with [] under the key shows emptyId, while one without
                // the key shows list_unavailable.
                setEmptyText(getString(entries == null ? R.string.list_unavailable : emptyId));
                setListAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                        new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder(requireContext(), path));
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView title = ((StartActivity) requireActivity()).getActionBarHolder().title;
        // Set on every resume because the action bar's title is shared, and other screens change
        // it.
        title.setText(titleId);
        title.setVisibility(View.VISIBLE);
    }
}
