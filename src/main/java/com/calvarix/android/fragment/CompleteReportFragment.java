/*
 * Shows a complete report page in the inherited webView for either a pair of coordinates or a spot
 * id, chosen by the newInstance factories through the argument bundle. onCreateView copies the
 * arguments into fields, and onViewCreated then starts the load. Coordinates build the URL at
 * once, while a spot id is first resolved through RequestManager and loaded on the UI thread. Both
 * getUrl overloads add query parameters from shared preferences, ad rules and membership levels.
 * Between onAttach and onDetach a local "SPOT_DETAIL_REFRESH_PAGE" broadcast reloads the page, and
 * a WebViewClient hides the host's spinner when a page finishes.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weatherflow.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.GraphModelIdPreferences;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CompleteReportFragment extends SimpleWebViewFragment {

    /**
     * Bundle keys written by the newInstance factories and read back in onCreateView.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_SPOT_ID = "spot_id";
    private static final String KEY_ADVISORY_ID = "advisory_id";


    /**
     * Values stored under KEY_TYPE; they decide which fields onCreateView fills and which load
     * path onViewCreated takes.
     */
    private static final int TYPE_COORDS = 0;
    private static final int TYPE_SPOT_ID = 1;
    Boolean showTides = true;
    Boolean showPro = true;
    Boolean showNWS = true;
    Boolean showArchives = true;
    Boolean showStats = true;
    /**
     * Reset to false in onViewCreated and set true only in onPageFinished, so it tells other code
     * whether the current page has finished loading.
     */
    public Boolean webviewIsLoaded = false;
    int yPosCounter = 1;
    ArrayList<Integer> divYPositions = new ArrayList<>();

    private int type;
    /**
     * Starts empty and changes only when the advisory argument is present; both getUrl overloads
     * add advisory parameters only when it is non-empty.
     */
    private String advisoryId = "";
    private double lat;
    private double lon;
    private int spotId;

    private String currentTab;
    private SpotForecastIdPreferences preferences;
    private GraphModelIdPreferences graphModelIdPreferences;

    /**
     * Leaves out the advisory id, so advisoryId stays "" and no advisory parameters are added.
     */
    public static CompleteReportFragment newInstance(int spotId) {
        CompleteReportFragment fragment = new CompleteReportFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_SPOT_ID);
        args.putInt(KEY_SPOT_ID, spotId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With an advisory id, getUrl(Spot) adds product 10 to spot_products and appends advisory_id.
     */
    public static CompleteReportFragment newInstance(int spotId, String advisoryId) {
        CompleteReportFragment fragment = new CompleteReportFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_SPOT_ID);
        args.putInt(KEY_SPOT_ID, spotId);
        args.putString(KEY_ADVISORY_ID, advisoryId);
        fragment.setArguments(args);

        return fragment;
    }

    public static CompleteReportFragment newInstance(double latitude, double longitude) {
        CompleteReportFragment fragment = new CompleteReportFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_COORDS);
        args.putDouble(KEY_LAT, latitude);
        args.putDouble(KEY_LON, longitude);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * In coordinate mode the advisory id makes getUrl(double, double) append both advisory_id and
     * spot_products=10.
     */
    public static CompleteReportFragment newInstance(double latitude, double longitude, String advisoryId) {
        CompleteReportFragment fragment = new CompleteReportFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_COORDS);
        args.putDouble(KEY_LAT, latitude);
        args.putDouble(KEY_LON, longitude);
        args.putString(KEY_ADVISORY_ID, advisoryId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the arguments before super builds the view, because onViewCreated needs type and
     * lat/lon or spotId already set. It expects a bundle from one of the newInstance factories.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences = new SpotForecastIdPreferences(getContext());
        graphModelIdPreferences = new GraphModelIdPreferences(getContext());
        type = getArguments().getInt(KEY_TYPE);

        // A type other than the two constants leaves lat, lon and spotId at their defaults, and
        // onViewCreated then loads nothing.
        if (type == TYPE_COORDS) {
            lat = getArguments().getDouble(KEY_LAT);
            lon = getArguments().getDouble(KEY_LON);

        } else if (type == TYPE_SPOT_ID) {
            this.spotId = getArguments().getInt(KEY_SPOT_ID);
        }

        if (getArguments().containsKey(KEY_ADVISORY_ID)){
            this.advisoryId = getArguments().getString(KEY_ADVISORY_ID);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client is cleared before the load starts, and the spinner-hiding client is installed
        // only after it. In spot-id mode the real loadUrl happens later, in the request callback.
        webView.setWebViewClient(null);
        webviewIsLoaded = false;

        if (type == TYPE_COORDS) {
            loadWithCoords(lat, lon);
        } else if (type == TYPE_SPOT_ID) {
            loadWithSpotId(spotId);
        }
        // Returning false consumes no touch events, so the WebView still handles scrolling and
        // taps itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        webView.scrollTo(0, 0);
        currentTab = "";

        // The page can finish after the fragment has detached, so isAdded and the activity are
        // checked first. The cast requires the host to be a SpotDetailActivity.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (isAdded() && getActivity() != null) {
                    ((SpotDetailActivity) requireActivity()).hideSpinner();
                    webviewIsLoaded = true;
                }
            }
        });

    }

    /**
     * Scrolls to the top and then reloads through a javascript: URL. The null check covers a
     * broadcast that arrives while no view exists.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null){
                webView.scrollTo(0, 0);
                webView.loadUrl("javascript:window.location.reload( true )");
            }
        }
    };

    /**
     * Registered here and unregistered in onDetach, so the receiver is live only while the
     * fragment is attached.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getContext() != null){
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("SPOT_DETAIL_REFRESH_PAGE"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    private void loadWithCoords(double lat, double lon) {
        webView.loadUrl(getUrl(lat, lon));
    }

    /**
     * Only the first spot of the result is used; a null or empty list leaves the page unloaded, so
     * onPageFinished never hides the spinner. The request may answer after the fragment has gone,
     * so isAdded is checked before posting and again inside the runnable. WebView calls must run
     * on the UI thread, which is why the load is posted there.
     */
    private void loadWithSpotId(int spotId) {
        RequestManager.getInstance(getContext()).requestSpotById(spotId, new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(final List<Spot> spots) {
                if(isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (spots != null && !spots.isEmpty() && webView != null && isAdded() && getContext() != null) {
                                webView.loadUrl(getUrl(spots.get(0)));
                            }
                        }
                    });
                }
            }

            // The remaining callbacks are left empty; only onSpotsLoaded drives the page.
            @Override
            public void onSpotMarkerLoaded(@Nullable Spot spot) {
            }

            @Override
            public void onInfoLoaded(double[] info) {
            }

            @Override
            public void onSpotLoadFailed() {
            }
        });
    }

    private String getUrl(double lat, double lon) {

        // Without a stored id "fallback" is used; the same value fills the webview_url format
        // argument and the &cb parameter.
        final String cbId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("complete_report_cb_id", "fallback");
        
        String tooltips = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("complete_report_tooltips", "");
        // Doubles are appended with Double.toString, so a latitude of 37.5 becomes "lat=37.5".
        String url = getString(R.string.webview_url, cbId) + "?lat=" + lat + "&lon=" + lon;

        String cbParam = "&cb=" + cbId;
        url += cbParam;

        // Add tooltips text if it exists
        if(!tooltips.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> mapFromString = new Gson().fromJson(tooltips, type);
            String tips = "";
            for(String key : mapFromString.keySet()) {
                if(mapFromString.get(key).equals("true")) {
                    tips += String.format("%s,", key);
                }
            }

            if (tips.length() > 0) {
                tips = tips.substring(0, tips.length() - 1);
                url += "&user_tips=" + tips;
            }
        }

        // This path has no spot product list, so the advisory also adds spot_products=10 here.
        if (!advisoryId.isEmpty()){
            url += "&advisory_id=" + advisoryId + "&spot_products=10";
        }

        // The default "1" turns the toggle on when the preference was never set.
        String showNearcastToggle = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1");
        if (showNearcastToggle.equals("1")){
            url += "&nc_wind_toggle=true";
        } else {
            url += "&nc_wind_toggle=false";
        }

        // The stored spot name is itself used as a preference key. A missing name, or a name with
        // no stored value, enables the data; only a stored value other than "true" disables it.
        final String LOCATION_NAME_KEY = "complete_report_spot_name";
        String locationName= PreferenceManager
                .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString(LOCATION_NAME_KEY, "");
        if (locationName.length() > 0) {
            String showData = PreferenceManager
                    .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString(locationName, "true");
            if (showData.equals("true")) {
                url += "&nc_wind_data_enabled=true";
            } else {
                url += "&nc_wind_data_enabled=false";
            }
        } else {
            url += "&nc_wind_data_enabled=true";
        }

        // showAds starts as "False" only when the user can toggle ads, and it is then forced back
        // to "True" unless show_ads is "0". So ads are hidden only for canToggle "true" with pref
        // "0"; an unset pref reads "null" and keeps them shown.
        String canToggle = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds();
        String showAds = canToggle.equalsIgnoreCase("true") ? "False" : "True";
        String pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null");
        if (showAds.equalsIgnoreCase("True") || !pref.equalsIgnoreCase("0")) {
            showAds = "True";
        }
        url += "&show_ads=" + showAds;

        // Stays 0 when there is no context or the WFHelper user is null.
        int nonTrialMemberLevel = 0;
        if (getContext() != null && WFHelper.getInstance().getUser(getContext()) != null){
            nonTrialMemberLevel = WFHelper.getInstance().getUser(getContext()).getNonTrialMemberLevel();
        }

        String uniqueParams = "&non_trial_member_level=" + nonTrialMemberLevel +
                "&member_level=" + user.getMemberLevel();

        // The shared parameters from UrlBuilder are appended last, after the membership levels.
        uniqueParams += UrlBuilder.getCommonUrlParams(getContext());

        url += uniqueParams;

        return url;
    }

    /**
     * Product ids are joined with commas, and an advisory adds product 10. For example [3,5]
     * becomes "3,5,10", and an empty list becomes "10".
     */
    private String getUrl(Spot spot) {
        final String upgradeAvailable = spot.isUpgradeAvailable() ? "true" : "false";
        String spotProducts = TextUtils.join(",", spot.getProductIds());
        if (!advisoryId.isEmpty()){
            spotProducts = spotProducts.isEmpty() ? "10" : spotProducts + ",10";
        }

        final String cbId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("complete_report_cb_id", "fallback");

        // The forecast model and graph models are kept per spot id, and each parameter is added
        // only when its stored value is non-null.
        Integer modelId = preferences.getModelId(spot.getSpotId());
        String graphModelIds = graphModelIdPreferences.getGraphModelIds(spot.getSpotId());
        Log.d("CompleteReportFragment", "Last used graph models: " + graphModelIds);

        final String primaryActivityPref = PreferenceManager
                .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish");
        String tooltips = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("complete_report_tooltips", "");
        // Lowercasing with Locale.ROOT keeps the pa value the same whatever the device locale.
        String url = getString(R.string.webview_url, cbId)
                + "?id=" + spot.getSpotId()
                + "&lat=" + spot.getLatitude()
                + "&lon=" + spot.getLongitude()
                + "&upgrade_available=" + upgradeAvailable
                + "&pa=" + primaryActivityPref.toLowerCase(Locale.ROOT);

        // spot_products is left out entirely when there are no products and no advisory.
        if (!spotProducts.isEmpty()) {
            url += "&spot_products=" + spotProducts;
        }

        String cbParam = "&cb=" + cbId;
        url += cbParam;

        if (modelId != null)
            url += "&fx_model_id=" + modelId;

        if (graphModelIds != null) {
            url += "&graph_model_ids=" + graphModelIds;
        }

        // Add tooltips text if it exists
        if(!tooltips.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> mapFromString = new Gson().fromJson(tooltips, type);
            String tips = "";
            for(String key : mapFromString.keySet()) {
                if(mapFromString.get(key).equals("true")) {
                    tips += String.format("%s,", key);
                }
            }

            if (tips.length() > 0) {
                tips = tips.substring(0, tips.length() - 1);
                url += "&user_tips=" + tips;
            }
        }

        // Product 10 is already in spotProducts, so only advisory_id is added here.
        if (!advisoryId.isEmpty()){
            url += "&advisory_id=" + advisoryId;
        }

        String showNearcastToggle = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1");
        if (showNearcastToggle.equals("1")){
            url += "&nc_wind_toggle=true";
        } else {
            url += "&nc_wind_toggle=false";

        }

        final String LOCATION_NAME_KEY = "complete_report_spot_name";
        String locationName = PreferenceManager
                .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString(LOCATION_NAME_KEY, "");
        if (locationName.length() > 0) {
            String showData = PreferenceManager
                    .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString(locationName, "true");
            if (showData.equals("true")) {
                url += "&nc_wind_data_enabled=true";
            } else {
                url += "&nc_wind_data_enabled=false";
            }
        } else {
            url += "&nc_wind_data_enabled=true";
        }

        String canToggle = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds();
        String showAds = canToggle.equalsIgnoreCase("true") ? "False" : "True";
        String pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null");
        if (showAds.equalsIgnoreCase("True") || !pref.equalsIgnoreCase("0")) {
            showAds = "True";
        }
        url += "&show_ads=" + showAds;

        int nonTrialMemberLevel = 0;
        if (getContext() != null && WFHelper.getInstance().getUser(getContext()) != null){
            nonTrialMemberLevel = WFHelper.getInstance().getUser(getContext()).getNonTrialMemberLevel();
        }

        String uniqueParams = "&non_trial_member_level=" + nonTrialMemberLevel +
                "&member_level=" + user.getMemberLevel();

        uniqueParams += UrlBuilder.getCommonUrlParams(getContext());

        // Logs the complete URL, including the parameters appended on the next line.
        Log.d("Complete Report ", "url " + url + uniqueParams);
        url += uniqueParams;

        return url;
    }
}
