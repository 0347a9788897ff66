package com.calvarix.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The tide sites near a spot (extras spotLat, spotLon, spotName), nearest first, with their
 * distance; a tap opens the site's tides.
 */
public class TideListActivity extends CalvaRixActivity {

    private final ArrayList<String> siteNames = new ArrayList<>();

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tide_list);
        setTitle(getIntent().getStringExtra("spotName"));
        final ListView list = (ListView) findViewById(R.id.tideSitesList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TideListActivity.this, TideDetailActivity.class);
                intent.putExtra("tideName", siteNames.get(position));
                startActivity(intent);
            }
        });

        final String distanceUnit = PreferenceManager.getDefaultSharedPreferences(this).getString("distance_unit", "km");
        UrlBuilder url = new UrlBuilder(this, "/wxengine/rest/tide/getTideSitesByLatLon")
                .addParameter("lat", String.valueOf(getIntent().getDoubleExtra("spotLat", 0)))
                .addParameter("lon", String.valueOf(getIntent().getDoubleExtra("spotLon", 0)));
        new Request(this) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                findViewById(R.id.tideSitesProgress).setVisibility(View.GONE);
                JSONArray sites = answer.optJSONArray("tideSites");
                ArrayList<String> rows = new ArrayList<>();
                for (int i = 0; sites != null && i < sites.length(); i++) {
                    JSONObject site = sites.optJSONObject(i);
                    siteNames.add(site.optString("name"));
                    rows.add(site.optString("name") + " (" + site.optDouble("distance") + " " + distanceUnit + ")");
                }
                if (rows.isEmpty()) {
                    findViewById(R.id.tideSitesEmpty).setVisibility(View.VISIBLE);
                }
                list.setAdapter(new ArrayAdapter<>(TideListActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
