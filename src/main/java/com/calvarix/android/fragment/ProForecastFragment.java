/*
 * Lists the pro forecasts under "pro_forecasts" through ServerListFragment, each row giving the
 * name, then region and issue. A tap passes the row's name and id to
 * DailyBriefingsDetailViewActivity.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The pro forecasts (daily briefings) from the server, each with its region and latest issue; a
 * tap opens the briefing's page.
 */
public class ProForecastFragment extends ServerListFragment {

    public ProForecastFragment() {
        super("/wxengine/rest/forecast/getProForecasts", "pro_forecasts", R.string.briefings, R.string.no_briefings);
    }

    @Override
    Map<String, Object> row(JSONObject forecast) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", forecast.optString("name"));
        // optString gives "" for a missing key, so a forecast with no region and no issue shows
        // just " · ".
        row.put("info", forecast.optString("region") + " · " + forecast.optString("issued"));
        // optInt gives 0 when forecast_id is missing. The value is boxed as an Integer, which
        // matches the cast in onListItemClick.
        row.put("id", forecast.optInt("forecast_id"));
        return row;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Map<?, ?> row = (Map<?, ?>) l.getItemAtPosition(position);
        startActivity(new Intent(requireContext(), DailyBriefingsDetailViewActivity.class)
                .putExtra("forecastName", (String) row.get("name"))
                .putExtra("forecastID", (Integer) row.get("id")));
    }
}
