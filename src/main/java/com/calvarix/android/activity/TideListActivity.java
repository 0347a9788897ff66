/*
 * onCreate sets up the list's click handling, then asks the tides service, through a Retrofit
 * client built for this screen, for sites near the spot in the chosen distance unit. The callback
 * fills siteNames and the display rows in the same order. showSites hides the progress, shows the
 * empty view when there are no rows, and sets the adapter.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.calvarix.android.R;
import com.calvarix.android.data.TideSite;
import com.calvarix.android.data.TideSiteSet;
import com.calvarix.android.networking.TidesApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The tide sites near a spot (extras spotLat, spotLon, spotName), nearest first, with their
 * distance; a tap opens the site's tides.
 */
public class TideListActivity extends CalvaRixActivity {

    /**
     * Holds the site names in row order, so a clicked position indexes the right site.
     */
    private final ArrayList<String> siteNames = new ArrayList<>();
    private ListView list;

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tide_list);
        setTitle(getIntent().getStringExtra("spotName"));
        list = (ListView) findViewById(R.id.tideSitesList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TideListActivity.this, TideDetailActivity.class);
                intent.putExtra("tideName", siteNames.get(position));
                startActivity(intent);
            }
        });

        // The unit is sent to the service and printed after each distance; it is km when unset.
        final String distanceUnit = PreferenceManager.getDefaultSharedPreferences(this).getString("distance_unit", "km");
        // The main executor runs the callbacks on the UI thread, which they need because they
        // touch views.
        TidesApiService tidesApiService = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getString(R.string.tide_host))
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build().create(TidesApiService.class);
        // Missing coordinates are sent as 0.
        tidesApiService.getTideSitesByLatLon(getIntent().getDoubleExtra("spotLat", 0), getIntent().getDoubleExtra("spotLon", 0), distanceUnit)
                .enqueue(new Callback<TideSiteSet>() {
                    @Override
                    public void onResponse(Call<TideSiteSet> call, Response<TideSiteSet> response) {
                        // Retrofit gives a null body for an unsuccessful HTTP status, which ends
                        // up as an empty list.
                        List<TideSite> sites = response.body() != null ? response.body().getTideSites() : null;
                        ArrayList<String> rows = new ArrayList<>();
                        for (int i = 0; sites != null && i < sites.size(); i++) {
                            siteNames.add(sites.get(i).getName());
                            // A site at distance 3.2 with unit km reads as its name followed by
                            // (3.2 km).
                            rows.add(sites.get(i).getName() + " (" + sites.get(i).getDistance() + " " + distanceUnit + ")");
                        }
                        showSites(rows);
                    }

                    @Override
                    public void onFailure(Call<TideSiteSet> call, Throwable t) {
                        Log.e("Tides", "onFailure: ", t);
                        // A failed call is shown the same way as no sites.
                        showSites(new ArrayList<String>());
                    }
                });
    }

    private void showSites(ArrayList<String> rows) {
        findViewById(R.id.tideSitesProgress).setVisibility(View.GONE);
        // The adapter is still set when there are no rows, leaving an empty list under the
        // message.
        if (rows.isEmpty()) {
            findViewById(R.id.tideSitesEmpty).setVisibility(View.VISIBLE);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
