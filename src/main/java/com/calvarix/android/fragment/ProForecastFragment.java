package com.calvarix.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.calvarix.android.R;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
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
 * The pro forecasts (daily briefings) from the server, each with its region and latest issue; a
 * tap opens the briefing's page.
 */
public class ProForecastFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new Request(requireContext()) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                if (!isAdded()) {
                    return;
                }
                JSONArray forecasts = answer.optJSONArray("pro_forecasts");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int i = 0; forecasts != null && i < forecasts.length(); i++) {
                    JSONObject forecast = forecasts.optJSONObject(i);
                    Map<String, Object> row = new HashMap<>();
                    row.put("name", forecast.optString("name"));
                    row.put("info", forecast.optString("region") + " · " + forecast.optString("issued"));
                    row.put("id", forecast.optInt("forecast_id"));
                    rows.add(row);
                }
                setEmptyText(getString(forecasts == null ? R.string.list_unavailable : R.string.no_briefings));
                setListAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                        new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder(requireContext(), "/wxengine/rest/forecast/getProForecasts"));
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView title = ((StartActivity) requireActivity()).getActionBarHolder().title;
        title.setText(R.string.briefings);
        title.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Map<?, ?> row = (Map<?, ?>) l.getItemAtPosition(position);
        startActivity(new Intent(requireContext(), DailyBriefingsDetailViewActivity.class)
                .putExtra("forecastName", (String) row.get("name"))
                .putExtra("forecastID", (Integer) row.get("id")));
    }
}
