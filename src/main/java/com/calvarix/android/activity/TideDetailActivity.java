/*
 * Shows the tide events and a tide chart for the site named by the "tideName" intent extra.
 * onCreate starts two independent downloads: a Retrofit call whose TideSet reaches showList on the
 * main thread, and an OkHttp request whose PNG is decoded and posted to graphImageView. showList
 * rebuilds tidesArrayList, the list instance the sticky-header adapter reads, through
 * addEventToList, and swaps the list for an empty view when there are no events. Menu choices
 * commit navigation state to default SharedPreferences before finishing, and some of them reopen
 * StartActivity on a given fragment.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.weatherflow.library.data.Tide;
import com.calvarix.android.R;
import com.calvarix.android.TidesAdapter;
import com.calvarix.android.data.TideEvent;
import com.calvarix.android.data.TideSet;
import com.calvarix.android.networking.TidesApiService;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TideDetailActivity extends CalvaRixActivity {
    private RelativeLayout progress;
    private TypefacedTextView emptyView;
    LinearLayout layout;
    private AdManagerAdView mBannerView;
    public long refreshAdTimeStamp;

    /** {@inheritDoc} */
    @Override
    int getAppStateKey() {
        return 0;
    }

    private StickyListHeadersListView listView;
    private TidesAdapter tidesAdapter;
    /**
     * This one instance is shared with tidesAdapter; showList clears and refills it in place, so
     * the adapter only redraws after notifyDataSetChanged.
     */
    private ArrayList<Tide> tidesArrayList=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHasOptionsMenu = true;
        String siteName = "";
        setMarginToTitle();

        setContentView(R.layout.tides_detail);

        // The URL-encoded name is used only in the chart query string; when the extra is absent
        // siteName stays empty and the chart URL carries an empty tideSiteName.
        if (this.getIntent().getStringExtra("tideName") != null) {
            try {
                siteName = URLEncoder.encode(this.getIntent().getStringExtra("tideName"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        listView=(StickyListHeadersListView)findViewById(R.id.TidesList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        tidesAdapter=new TidesAdapter(this,R.layout.tide_event_list_item,tidesArrayList);
        listView.setAdapter(tidesAdapter);

        // Routing callbacks through the main executor lets onResponse and onFailure touch views
        // directly.
        Retrofit.Builder builder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getString(R.string.tide_host))
                .callbackExecutor(ContextCompat.getMainExecutor(this));

        Retrofit retrofit = builder.build();

        TidesApiService tidesApiService = retrofit.create(TidesApiService.class);

        Call<TideSet> tideSetCall = tidesApiService.getTidesByName(getIntent().getStringExtra("tideName"));
        // Both callbacks use progress, which is only assigned further down; this works because the
        // main executor posts them to the main thread, where they run after onCreate has returned.
        tideSetCall.enqueue(new Callback<TideSet>() {
            @Override
            public void onResponse(Call<TideSet> call, Response<TideSet> response) {
                progress.setVisibility(View.GONE);
                // A non-2xx reply only hides the spinner, and neither the list nor the empty view
                // changes.
                if (response.isSuccessful()) {
                    // A successful reply with no body still reaches showList, which then shows the
                    // empty view.
                    TideSet tideSet = response.body();
                    showList(tideSet);
                }
            }

            @Override
            public void onFailure(Call<TideSet> call, Throwable t) {
                Log.e("Tides", "onFailure: ", t);
                progress.setVisibility(View.GONE);
            }
        });

        setTitle(getIntent().getStringExtra("tideName"));
        // The spinner is raised above the list and stays until one of the callbacks hides it.
        progress = (RelativeLayout) findViewById(R.id.DailyBriefingsSpinningWheel);
        progress.setVisibility(View.VISIBLE);
        progress.bringToFront();
        emptyView=(TypefacedTextView)findViewById(R.id.emptyViewTideDetail);
        mBannerView = (AdManagerAdView) findViewById(R.id.Advertisement);
        layout = (LinearLayout) findViewById(R.id.linearLayout);

        try {
            RequestManager requestManager = RequestManager.getInstance(this);
            boolean hasPaid = requestManager.getUser().getCanToggleAds().equalsIgnoreCase("true");

            String hideAds = "False";

            if (hasPaid) {
                hideAds = "False";
            } else {
                hideAds = "True";
            }

            if (!hideAds.equalsIgnoreCase("True")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                prefs.getString("show_ads", "null").equalsIgnoreCase("0");
            }
        } catch (Exception e)
        {

        }

        ImageView graphImageView = (ImageView)findViewById(R.id.graphImageView);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The chart is requested at four times the screen width, capped at 2048: a 480 px screen
        // asks for 1920, while a 600 px screen would give 2400 and is cut to 2048.
        int width = (displaymetrics.widthPixels) * 4;
        if (width > 2048) width = 2048;

        int height =200;
        String url = getString(R.string.tide_host) + "cgi-bin/tide.png?tideSiteName="+siteName+"&width="+width+"&height="+height;
        graphImageView.setTag(url);
        Log.d("TideDetailActivity", "Url: "+url);
        downloadTideChart(url, graphImageView);


    }
    /**
     * Clearing first makes repeated calls replace the rows rather than append. A null set, a null
     * event list and an empty event list all take the empty-view branch.
     */
    private void showList(TideSet tideSet){
        tidesArrayList.clear();
        if (tideSet == null || tideSet.getTideEvents() == null || tideSet.getTideEvents().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            for (TideEvent tideEvent : tideSet.getTideEvents()) {
                addEventToList(tideEvent);
            }


            tidesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies date, name and value into the Tide type the adapter renders; null events are dropped,
     * so the row count can be lower than the event count.
     */
    private void addEventToList(TideEvent tideEvent) {
        if (tideEvent == null) {
            return;
        }

        Tide item = new Tide();
        item.setDateTime(tideEvent.getDateTime());
        item.setEventName(tideEvent.getEventName());
        item.setEventValue(tideEvent.getEventValue());

        tidesArrayList.add(item);
    }


    public void onResume() {
        super.onResume();

    }

    public String getPageViewIdentifier() {
        return "/calvarix/tide/detail";
    }

    protected void onPause() {
        super.onPause();
        Log.d("CalvaRix", "onPause");
    }


    /**
     * Each branch commits the editor synchronously before finish, so the stored state is written
     * before the activity leaves. The method returns true for every item, including ids no case
     * matches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // This single-zero array is used only by the profiles branch.
        int[] lastSearchIds = new int[] { 0 };

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.HomeMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "HOME");
                editor.commit();
                finish();
                break;
            case R.id.SearchMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "SEARCH");
                editor.commit();
                finish();
                // finish does not stop the rest of the branch: StartActivity is still launched
                // with CLEAR_TOP and told which fragment to show.
                Intent intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key", "UniversalMapFragment");
                startActivity(intent);
                break;
            case R.id.ProfilesMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "PROFILE");
                editor.commit();
                finish();

                RequestManager.getInstance(this).setLastSearchIDs(lastSearchIds);
                intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key", "FavoriteListFragment");
                startActivity(intent);
                break;
            // Unlike the other branches, settings leaves this activity open underneath.
            case R.id.SettingsMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.commit();
                StartActivity.openSettings(this);
                break;
        }
        return true;
    }

    /**
     * OkHttp runs its callbacks on a background thread, so the bitmap is handed to the UI thread
     * before it is set. A failed request is ignored and leaves the ImageView as it was.
     */
    private void downloadTideChart(String url, ImageView imageView) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // decodeStream returns null for data it cannot decode, and in that case
                // setImageBitmap(null) clears the view.
                if (response.body()!=null) {
                    InputStream inputStream = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }
                // Closing the response releases the body and its connection on both paths.
                response.close();
            }
        });
    }

}
