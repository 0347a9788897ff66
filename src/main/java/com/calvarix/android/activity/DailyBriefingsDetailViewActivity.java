/*
 * Shows one pro forecast briefing as a web page, with action-bar buttons to add it to the active
 * profile's favourites and to send feedback on it. onCreate sets up the title and buttons, then
 * either shows a membership dialog whose buttons close the activity, or builds the page URL from a
 * stored preference, the signed-in user's token and member levels, and loads it in a WebView that
 * keeps a spinner up until the page finishes. The options menu writes a target state to the
 * default preferences and moves to the home, profiles, search or settings screens. onDestroy
 * dismisses any dialog still held.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.weatherflow.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.SdkUtils;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

/**
 * Reads the extras forecastName and forecastID from its starting intent; a missing forecastID
 * reads as 0.
 */
public class DailyBriefingsDetailViewActivity extends CalvaRixActivity {

    private WebView mWebView;
    private int mForecastId;
    private int mPublishedForecastId;
    private RelativeLayout mProgress;
    public long refreshAdTimeStamp;
    private AlertDialog mMembershipDialog;
    private AlertDialog mOutOfSeasonDialog;
    private AdManagerAdView mBannerView;
    private String responseString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHasOptionsMenu = true;
        setContentView(R.layout.briefings_details);
        getSupportActionBar().show();
        mLargeLogo.setVisibility(View.VISIBLE);
        // The title stays hidden, but its text is still sent as the favourite's name by the
        // favourite button.
        mTitle.setText(getIntent().getExtras().getString("forecastName"));
        mTitle.setVisibility(View.INVISIBLE);
        // The forecast the favourite and the feedback are for: the one whose page loads below.
        mForecastId = getIntent().getIntExtra("forecastID", 0);
        mBtnRight1.setVisibility(View.VISIBLE);
        mBtnRight2.setVisibility(View.VISIBLE);
        mBtnRight1.setImageDrawable(getResources().getDrawable(R.drawable.add_favorite));
        mBtnRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nobody is signed in the click does nothing and shows no message.
                if ( RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).isSignedIn()) {
                    int selectedProfileId = RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).getUser().getActiveProfileId();
                    if (Util.isNetworkConnected(DailyBriefingsDetailViewActivity.this)) {
                        // Saves the forecast to the active profile as an "Operational Forecast"
                        // entry whose JSON config carries the id as a string, e.g. forecastID 17
                        // gives {"forecastId":"17"}. The Handler is created inside onClick, so the
                        // result arrives on the UI thread, where message.obj is read as a success
                        // flag.
                        com.weatherflow.library.request.RequestManager.getInstance().addContainerToProfile(DailyBriefingsDetailViewActivity.this, WFConfig.apiKey, RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).getUser().getToken(),
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        if ((boolean) message.obj) {
                                            Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.added_to_favorite, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, selectedProfileId,
                                "Operational Forecast",
                                "{\"forecastId\":\"" + mForecastId + "\"}",
                                mTitle.getText().toString());
                    } else {
                        Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mBtnRight2.setImageDrawable(getResources().getDrawable(R.drawable.email));
        mBtnRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands both forecast ids to the feedback screen under keys named after the
                // fields.
                Intent emailIntent = new Intent(DailyBriefingsDetailViewActivity.this, ForecastFeedbackActivity.class);
                emailIntent.putExtra("mForecastId",mForecastId);
                emailIntent.putExtra("mPublishedForecastId",mPublishedForecastId);
                startActivity(emailIntent);
            }
        });
        mProgress = (RelativeLayout) findViewById(R.id.DailyBriefingsSpinningWheel);
        // Shown before the page starts loading and hidden in onPageFinished; it is not shown again
        // for later link loads.
        mProgress.setVisibility(View.VISIBLE);
        mProgress.bringToFront();

        mWebView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = mWebView.getSettings();
        // The briefing page runs its own script and can use DOM storage; the cache serves stored
        // responses when they are still valid.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("pro forecast ", "page finished");
                //Wait for webview to finish loading then hide spinner
                mProgress.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep every link inside this webview
                view.loadUrl(url);
                // Returning true after loading the URL here keeps every followed link inside this
                // WebView instead of handing it to another app.
                return true;
            }
        });

        // Both dialog buttons end the activity without loading the page; "Learn more" also opens
        // settings.
        if (SdkUtils.shouldShowUpgrade(this)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.MembershipRequired);
            alertBuilder.setMessage(R.string.BriefingMembershipRequiredMessage);

            alertBuilder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DailyBriefingsDetailViewActivity.this.finish();
                }
            });
            alertBuilder.setNegativeButton(R.string.SigninLearnmore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DailyBriefingsDetailViewActivity.this.finish();
                    StartActivity.openSettings(DailyBriefingsDetailViewActivity.this);

                }
            });

            mMembershipDialog = alertBuilder.create();
            mMembershipDialog.show();
        } else {
            // With no user available no URL is loaded, so the spinner stays on screen.
            if (RequestManager.getInstance(this) != null
                    && RequestManager.getInstance(this).getUser() != null
                    ) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The stored id fills the URL template; "fallback" is used when the preference has
                // never been set.
                String proForecastCbId = sharedPrefs.getString("pro_forecast_cb_id", "fallback");
                String proForecastUrl = getString(R.string.webview_url_pro_forecast, proForecastCbId);
                User us = RequestManager.getInstance(this).getUser();
                String flavor = getString(R.string.flavor);

                // Builds the query by concatenation, e.g.
                // ...?wf_token=T&brand=F&pro_forecast_id=17 followed by
                // &non_trial_member_level=0&member_level=2.
                proForecastUrl += "?wf_token=" + us.getToken() +
                        "&brand=" + flavor +
                        "&pro_forecast_id=" + getIntent().getIntExtra("forecastID",0);
                // Stays 0 when the WFHelper library has no user.
                int nonTrialMemberLevel = 0;
                if (WFHelper.getInstance().getUser(this) != null) {
                    nonTrialMemberLevel = WFHelper.getInstance().getUser(this).getNonTrialMemberLevel();
                }
                proForecastUrl += "&non_trial_member_level=" + nonTrialMemberLevel +
                        "&member_level=" + us.getMemberLevel();
                mWebView.loadUrl(proForecastUrl);

            }
        }
    }


    /**
     * Logs on every resume, so returning from the feedback screen logs the view again.
     */
    public void onResume() {
        super.onResume();

        // Log analytics
        AnalyticsHelper.getInstance().logScreenView("Pro_Forecasts", this);
        AnalyticsHelper.getInstance().logScreenEvent("Pro_Forecasts", "Pro_Forecasts",
                null, null, this);
    }

    public String getPageViewIdentifier() {
        return "/calvarix/opforecast/detail";
    }

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored and true is always returned, so every item counts as handled
        // here.
        super.onOptionsItemSelected(item);
        // The single 0 entry is stored as the last search ids before the favourites list opens.
        int[] ids = new int[]{0};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.HomeMenuItem:
                // Each navigation case writes the string "null", not a null value, and uses
                // commit, which saves synchronously, so the value is stored before this activity
                // finishes or the next screen starts.
                ed.putString("search_parameter_spotid", "null");
                ed.putString("last_state", "HOME");
                ed.commit();
                finish();
                break;
            case R.id.ProfilesMenuItem:
                ed.putString("search_parameter_spotid", "null");
                ed.putString("last_state", "PROFILE");
                ed.commit();
                finish();
                RequestManager.getInstance(this).setLastSearchIDs(ids);
                Intent favIntent = new Intent(this, StartActivity.class);
                // CLEAR_TOP reuses a StartActivity already in the task and removes the activities
                // above it; the extra tells it which fragment to show.
                favIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favIntent.putExtra("change_fragment_key", "FavoriteListFragment");
                startActivity(favIntent);
                break;
            case R.id.SearchMenuItem:
                ed.putString("search_parameter_spotid", "null");
                ed.putString("last_state", "SEARCH");
                ed.commit();
                finish();
                Intent intent = new Intent(this, StartActivity.class);
                intent.putExtra("change_fragment_key", "UniversalMapFragment");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // Settings opens on top of this screen without finishing it and leaves last_state
            // unchanged.
            case R.id.SettingsMenuItem:
                ed.putString("search_parameter_spotid", "null");
                ed.commit();
                StartActivity.openSettings(this);
                break;
            case R.id.feedback:
                //open feedback dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The inflated view's content is never read, and OK only writes a log line.
                builder.setView(getLayoutInflater().inflate(R.layout.feedback_dialog, null));

                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("feedback", "button clicked");
                    }
                })
                        .setNegativeButton(R.string.Cancel, null)
                        .setTitle(R.string.feedback)
                        .show();

                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so any held
        // dialog is dismissed here.
        if (mMembershipDialog != null) {
            mMembershipDialog.dismiss();
        }
        if (mOutOfSeasonDialog != null) {
            mOutOfSeasonDialog.dismiss();
        }
    }

}
