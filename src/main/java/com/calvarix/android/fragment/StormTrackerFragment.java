/*
 * Shows a storm tracking web page for one storm id inside the inherited WebView and toolbar.
 * newInstance stores the id in the arguments, and onViewCreated reads it back and loads the URL
 * built by getUrl. While the fragment is resumed, a local CURRENT_STORM_ID broadcast can switch to
 * another storm and reload the page. getUrl combines a stored id preference, ad and membership
 * flags, common request parameters and a wind toggle into the query string. The header logo and
 * the broadcast receiver both follow onResume and onPause.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weatherflow.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.request.RequestManager;

public class StormTrackerFragment extends SimpleWebViewFragment {

    public String stormId;

    private static final String KEY_STORM_ID = "storm_id";

    /**
     * The id is kept in the arguments bundle, which survives fragment recreation, and is read back
     * in onViewCreated.
     */
    public static StormTrackerFragment newInstance(String storm_id) {

        StormTrackerFragment myFragment = new StormTrackerFragment();

        Bundle args = new Bundle();
        args.putString(KEY_STORM_ID, storm_id);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only while attached and only when the inherited webView exists.
        if(isAdded() && webView != null) {
            stormId = getArguments().getString(KEY_STORM_ID);
            initToolbar();
            webView.loadUrl(getUrl());
            // Setting a WebViewClient makes the WebView handle navigations itself instead of
            // passing them to another app; both overrides only defer to the default behavior.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLogo();
        if(getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeStormTrack);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showLogo();
        if(isAdded() && getContext() != null) {
            // Registering here and unregistering in onPause means storm switches apply only while
            // the fragment is in the foreground. Example analytics label for id abc: "Storm_Id:
            // abc".
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeStormTrack, new IntentFilter("CURRENT_STORM_ID"));
            AnalyticsHelper.getInstance().logScreenView(String.format("Storm_Id: %s", stormId), getContext());
            AnalyticsHelper.getInstance().logScreenEvent(String.format("Storm_Id: %s", stormId),  String.format("Storm_Id: %s", stormId), null, null, getContext());
        }


    }

    private BroadcastReceiver changeStormTrack = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the new id from the extra named by KEY_STORM_ID, the same key used for the
            // arguments.
            stormId = intent.getStringExtra(KEY_STORM_ID);
            // kept in the arguments too, so a recreated view shows this storm
            getArguments().putString(KEY_STORM_ID, stormId);
            // Reloads the page; getUrl appends the new id as storm_id.
            webView.loadUrl(getUrl());
        }
    };

    /**
     * Returns true; initToolbar, showLogo and hideLogo all work on actionBarHolder's views.
     */
    @Override
    public boolean shouldInflateToolbar(){
        return true;
    }

    /**
     * Builds the page URL in this order: base?show_ads=…&non_trial_member_level=…&member_level=…,
     * then the common params, &cb=, &nc_wind_toggle= and finally &storm_id=.
     */
    private String getUrl()
    {
        String cbId;

        // cbId defaults to "fallback" and is used both to format the base URL resource and as the
        // cb parameter.
        cbId = preferences.getString("storm_track_cb_id", "fallback");

        String base = getString(R.string.storm_track_url, cbId);

        // Ads stay on unless the user may toggle ads and the show_ads preference is "0". A user
        // whose getCanToggleAds is "true" starts at False, and the preference then decides; a
        // missing preference reads "null", which also turns ads on.
        String showAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")?"False":"True";
        if(showAds.equalsIgnoreCase("True") || (!PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0"))){
            showAds = "True";
        } else {
            showAds = "False";
        }


        // Stays empty unless the helper's user has a non-trial level name.
        String nonTrialMemberLevelName = "";
        if(getContext() != null && WFHelper.getInstance().getUser(getContext()) != null && WFHelper.getInstance().getUser(getContext()).getNonTrialMemberLevelName() != null) {
            nonTrialMemberLevelName = WFHelper.getInstance().getUser(requireContext()).getNonTrialMemberLevelName();
        }



        String toggle = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1");

        // member_level comes from the inherited user field, not from RequestManager.
        String url = base
                + "?show_ads=" + showAds
                + "&non_trial_member_level=" + nonTrialMemberLevelName
                + "&member_level=" + user.getMemberLevel() + UrlBuilder.getCommonUrlParams(getContext());

        if(cbId != null)
        {
            url = url + "&cb=" + cbId;
        }

        // The toggle preference defaults to "1", which gives nc_wind_toggle=true; any other value
        // gives false.
        if(toggle.equals("1"))
            url = url + "&nc_wind_toggle=true";
        else
            url = url + "&nc_wind_toggle=false";

        url = url + "&storm_id=" + stormId;

        Log.d("storm track", url);
        return url;
    }

    /**
     * Hides the menu, location, search, refresh and right-text controls and the title, and leaves
     * only the left text button visible.
     */
    private void initToolbar() {

        //remove extra
        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);

        //adjust
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);

        actionBarHolder.title.setVisibility(View.GONE);
    }

    /**
     * The logo is shown in onResume and hidden in onPause, so it appears only while this page is
     * in the foreground.
     */
    private void showLogo() {
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
    }

    private void hideLogo() {
        actionBarHolder.headerLogo.setVisibility(View.GONE);
    }


}
