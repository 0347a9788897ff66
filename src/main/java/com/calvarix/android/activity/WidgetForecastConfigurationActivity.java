/*
 * Lets the user pick the spot a forecast widget shows, identified by the widget id from the
 * launching intent. The result stays canceled until a list click stores the spot under
 * widget-specific keys and finishes with RESULT_SPOT. Signed-out users get local favorites at
 * once, and the content observer refreshes them when spot data changes. Signed-in users get the
 * list from favoritesListener after the server replies. initializeSpotAdapter is the single place
 * the list is built, and it switches between the list and a hint with launch and cancel buttons.
 */
package com.calvarix.android.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calvarix.android.R;
import com.calvarix.android.WidgetSpotAdapter;
import com.calvarix.android.CalvaRixForecastWidgetProvider;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.ArrayList;
import java.util.List;

public class WidgetForecastConfigurationActivity extends CalvaRixActivity {

    private Context mContext;

    // constants
    public static final String PREFERENCE_KEY= "calvarix__forecast_widget";
    /**
     * This holds the same string as FORECAST_SPOT_ID_PREFERENCE_KEY, so both constants name one
     * entry.
     */
    public static final String PREFERNCE_KEY_SPOT_ID = "calvarix_forecast_widget_spot_id";
    /**
     * These coordinate keys go to the default preferences, where WidgetForecastModelActivity reads
     * them back under constants with identical values.
     */
    public static final String PREFERENCE_KEY_SPOT_LON = "calvarix_forecast_widget_spot_lon";
    public static final String PREFERENCE_KEY_SPOT_LAT = "calvarix_forecast_widget_spot_lat";

    /**
     * This custom code is returned in place of RESULT_OK so the caller can tell a spot choice
     * apart from other results.
     */
    public static final int RESULT_SPOT = 11;


    // widget id
    int mAppWidgetId;

    // preferences
    private SharedPreferences mPreferences;

    // for spot list
    private ListView mFavoriteListView;

    // spinner wheel
    private ProgressBar mDetailSpinningWheel;

    private View confButtonLaunch, confButtonCancel, confText;

    /**
     * The widget id is appended to these prefixes, e.g. widget 42 stores
     * "calvarix_forecast_widget_spot_id42", so several widgets keep separate spots.
     */
    public static final String FORECAST_SPOT_ID_PREFERENCE_KEY = "calvarix_forecast_widget_spot_id";
    public static final String FORECAST_SPOT_NAME_PREFERENCE_KEY = "calvarix_forecast_widget_spot_name";

    /** {@inheritDoc} */
    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configuration);
        setTitle("Choose a spot");
        mBtnLeft.setVisibility(View.GONE);
        mContext = this;

        mDetailSpinningWheel = (ProgressBar) findViewById(R.id.DetailSpinningWheel);
        mDetailSpinningWheel.setVisibility(View.VISIBLE);

        // onStart registers the same observer again, and onStop unregisters it.
        getContentResolver().registerContentObserver(Spot.Spots.CONTENT_URI, true, mContentObserver);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the intent has no extras, mAppWidgetId keeps the int default of 0.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Result stays canceled until a spot is chosen
        Intent intent = new Intent();
        // Until a spot is clicked, leaving by back or cancel reports RESULT_CANCELED with the
        // widget id.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, intent);

        // get the spot list
        mFavoriteListView = (ListView) findViewById(R.id.WidgetConfigureList);
        mFavoriteListView.setOnItemClickListener(mOnItemClickListener);

        // The spot id and name live in the widget provider's private preferences file, while
        // coordinates go to the default preferences further down.
        mPreferences = getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);

        confButtonLaunch = findViewById(R.id.WidgetConfigureButtonLaunch);
        confButtonCancel = findViewById(R.id.WidgetConfigureButtonCancel);
        confText = findViewById(R.id.WidgetConfigureText);

        // Launch opens the main app but does not finish this screen.
        confButtonLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(WidgetForecastConfigurationActivity.this, StartActivity.class);
                WidgetForecastConfigurationActivity.this.startActivity(newIntent);
            }
        });


        confButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Signed-out users choose from the locally stored favorites right away. Signed-in users
        // wait for favoritesListener, which builds the list once the server replies (an empty one
        // when the request fails).
        if (!RequestManager.getInstance(this).isSignedIn()) {
            ArrayList<Spot> spots = RequestManager.getInstance(this).getLocalFavorites();
            initializeSpotAdapter(spots);
        } else {
            RequestManager.getInstance(this).getFavorites(favoritesListener);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Builds the sorted spot adapter and shows it on the UI thread */
    void initializeSpotAdapter(ArrayList<Spot> spots) {
        // This can be called from the listener callbacks off the UI thread, so the adapter is
        // built here and only the view changes go through runOnUiThread.
        ArrayList<SpotListItem> spotListItems = new ArrayList<SpotListItem>();
        spotListItems.addAll(spots);
        // create spot adapter, listener, set it on list view
        final WidgetSpotAdapter spotAdapter = new WidgetSpotAdapter(this, R.layout.widget_spot_list_item, spotListItems);
        // Orders the spots by the comparator selected with "sort_order_favorites" before they are
        // shown.
        spotAdapter.sort(Spot.getComparator(this, "sort_order_favorites"));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no spots the hint and both buttons replace the spinner; otherwise only the
                // list remains. Either way the spinner is hidden and the adapter is set.
                if (spots.isEmpty()) {
                    confButtonLaunch.setVisibility(View.VISIBLE);
                    confButtonCancel.setVisibility(View.VISIBLE);
                    confText.setVisibility(View.VISIBLE);
                    mDetailSpinningWheel.setVisibility(View.GONE);
                } else {
                    confButtonLaunch.setVisibility(View.GONE);
                    confButtonCancel.setVisibility(View.GONE);
                    confText.setVisibility(View.GONE);
                    mDetailSpinningWheel.setVisibility(View.GONE);
                }

                mFavoriteListView.setAdapter(spotAdapter);
            }
        });

    }

    /**
     * Used only for signed-in users; each callback that delivers or fails to deliver spots ends in
     * initializeSpotAdapter, so the spinner is always replaced.
     */
    private SpotSetRequest.IOnSpotSetRequestListener favoritesListener = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            Log.d(" getfa CalvaRix", "Dataset has changed!");

            // copy into an ArrayList for the adapter
            ArrayList<Spot> asyncList = new ArrayList<Spot>(spots.size());
            // A fresh ArrayList is needed because initializeSpotAdapter takes an ArrayList and the
            // list passed in may be any List.
            asyncList.addAll(spots);
            initializeSpotAdapter(asyncList);
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onSpotLoadFailed() {
            // no list to show: the hint and buttons take the spinner's place
            initializeSpotAdapter(new ArrayList<Spot>());
        }

        @Override
        public void onInfoLoaded(double[] newInfo) {
        }
    };

    /**
     * Saves the clicked spot for this widget, then closes the screen with RESULT_SPOT.
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Spot selectedSpot = (Spot) parent.getItemAtPosition(position);

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(FORECAST_SPOT_ID_PREFERENCE_KEY + mAppWidgetId, selectedSpot.getSpotId());
            editor.putString(FORECAST_SPOT_NAME_PREFERENCE_KEY + mAppWidgetId, selectedSpot.getName());
            editor.commit();

            SharedPreferences.Editor defaultEditor = PreferenceManager.
                                                    getDefaultSharedPreferences(mContext).edit();
            // A spot id of 0 marks a coordinate spot whose name holds "lat,lon": "36.6,-121.9"
            // stores lat "36.6" and lon "-121.9". A name that does not split into exactly two
            // parts saves no coordinates.
            if (selectedSpot.getSpotId() == 0) {
                String latlon = selectedSpot.getName();
                String[] result = latlon.split(",");
                if (result.length == 2) {
                    defaultEditor.putString(PREFERENCE_KEY_SPOT_LAT + mAppWidgetId, result[0]);
                    defaultEditor.putString(PREFERENCE_KEY_SPOT_LON + mAppWidgetId, result[1]);
                    Log.d("FORECAST ", "SAVING LAT " + result[0] + " LON " + result[1]);
                    defaultEditor.commit();
                }
            }

            Intent intent = new Intent();
            // This replaces the canceled result set in onCreate, but the new intent no longer
            // carries the widget id.
            setResult(RESULT_SPOT, intent);
            finish();
        }

    };

    /**
     * The Handler is created on the thread that builds the activity, so onChange runs there.
     */
    ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Signed-in lists come from the server, so only local favorites are reloaded on a
            // change.
            if (!RequestManager.getInstance(mContext).isSignedIn()) {
                initializeSpotAdapter(RequestManager.getInstance(WidgetForecastConfigurationActivity.this).getLocalFavorites());
            }
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
        }
    };

    @Override
    protected void onStop() {
        // Unregistering here stops list updates while the screen is not visible.
        getContentResolver().unregisterContentObserver(mContentObserver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getContentResolver().registerContentObserver(Spot.Spots.CONTENT_URI, true, mContentObserver);
    }


}
