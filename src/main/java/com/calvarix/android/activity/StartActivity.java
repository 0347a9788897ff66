/*
 * Hosts the app's main screen: a left sliding menu beside a fragment container, with a custom
 * action bar, opened on the screen last chosen in the menu. onCreate starts several background
 * jobs: a remote config download, a device registration, a membership and features download, and
 * an install-id post. It then builds the menu and calls loadFragment to put the first fragment in
 * the root container. Later navigation goes through addOrReplaceFragment. Each change ends in
 * checkIfSettingFragment, which sets the action bar buttons, the menu's touch modes and the
 * highlighted menu row for the fragment now shown.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.weatherflow.library.WFHelper;
import com.weatherflow.library.request.RequestManager;
import com.calvarix.android.InAppReviewHelper;
import com.calvarix.android.InitialSetupDialog;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.CalvaRixWidgetProvider;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.alerts.TopLevelAlertsConfigurationFragment;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.data.WfApiConfig;
import com.calvarix.android.data.preferences.PrimaryActivityFixer;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.AlertsMenuFragment;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.DailyBriefingsListViewFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.LiveWindFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.ProForecastFragment;
import com.calvarix.android.fragment.SettingFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.networking.WfConfigApiService;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the loader and listener interfaces that the menu and the child fragments call back
 * into. Fragments navigate through addFragment, replaceFragment and the related methods below,
 * never by running their own transactions on the root container.
 */
public class StartActivity extends SlidingFragmentActivity implements IFragmentLoader, IStartActivityListener, ISaveMapDialogListener, ILeftMenuCallListener, IAuthentificationListener {

    /**
     * Request code for the Play Services error dialog; onActivityResult matches on it to retry
     * loadFragment or to close the activity.
     */
    public static final int UPDATE_SERVICES_REQUEST = 100;
    /**
     * Intent extra naming the screen that onNewIntent should open; openSettings sets it to
     * "SettingsFragment".
     */
    public static final String CHANGE_FRAGMENT      = "change_fragment_key";
    public static final String HAS_STARTED_BEFORE   = "first_start_preference";
    /**
     * Preference key holding the text "true" when the next start should count as a cold start; any
     * other value, or no value, means false.
     */
    public static final String IS_COLD_START        = "is_cold_start";
    /**
     * Static, so it lasts for the whole process and not just one activity instance. The setup
     * dialog therefore opens at most once per process even if onCreate runs again.
     */
    private static boolean initialDialogIsShown;

    /**
     * Read once in onCreate and cleared by loadFragment after the first fragment is placed, so
     * only the first load can be forced to the wind list.
     */
    private boolean isColdStart;

    private InputMethodManager inputMethodManager;
    private SlidingMenuFragment menuFragment;
    private SlidingMenu menu;
    private ImageButton        mBtnMenu;
    private EditText           actionbarEditText;
    /**
     * isLoadedFromFavorite marks the latest navigation as coming from the favorites list.
     * isLoadedAfterFavorite stays set until a later non-favorite navigation uses it up to make the
     * map reload its settings. Both are saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean isLoadedFromFavorite, isLoadedAfterFavorite;
    /**
     * Holds the views of the custom action bar, filled by initActionBar; checkIfSettingFragment
     * and outside callers use it through the getter.
     */
    private BaseFragmentActivity.ActionBarHolder actionBarHolder;
    /**
     * Background download of the membership levels and features, started at the end of onCreate.
     */
    private GetMembershipTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared handler only logs the outcome of the token check.
        RequestManager.getInstance().checkToken(StartActivity.this, WFConfig.apiKey, genericHandler);


        // A fresh AlertsViewModel tied to the application; it is only handed to
        // getLocationAndSendHello further down.
        AlertsViewModel alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
                .create(AlertsViewModel.class);

        // Menu row 1 is never restored at start: it is rewritten to 2, so loadFragment opens the
        // map (case 2 with map type 0) instead.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 2) == 1) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem", 2).apply();
        }

        // Only the exact string "true" counts as a cold start; a missing key reads as "" and gives
        // false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(IS_COLD_START, "").equals("true")) {
            isColdStart = true;
        } else {
            isColdStart = false;
        }

        // The stored push registration key, or an empty string when none has been saved; it is
        // sent to the device registration call either way.
        String pushToken = getSharedPreferences("c2dmPref", Context.MODE_PRIVATE).getString("registrationKey", "");

        Log.d("c2dm-start", pushToken);
        com.calvarix.android.request.RequestManager.getInstance(this).registerDevice(pushToken);

        // The action bar must show only the custom layout, so the home icon is hidden and the
        // custom-view display option is set before the layout is attached.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);

        // The custom view sits inside a Toolbar; clearing its content insets and padding lets the
        // layout span the full bar width.
        Toolbar parent =(Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setContentInsetsAbsolute(0,0);
        parent.setPadding(0,0,0,0);

        getSupportActionBar().show();

        // Must run after setCustomView, because initActionBar looks up its views inside the custom
        // view.
        initActionBar();

        // Sets the main content layout, which holds the root fragment container that navigation
        // fills.
        setContentView(R.layout.sliding_menu_activity);

        // Retrofit client for the remote config file at the URL from the string resource; the
        // response is parsed with Gson into WfApiConfig.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.config_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WfConfigApiService configService = retrofit.create(WfConfigApiService.class);

        // Asynchronous; the callback writes into the default shared preferences, so other screens
        // that read these ids see them only after the response arrives.
        configService.getConfig().enqueue(new retrofit2.Callback<WfApiConfig>() {
            @Override
            public void onResponse(Call<WfApiConfig> call, retrofit2.Response<WfApiConfig> response) {

                // A null body, for example from a failed HTTP status, takes the else branch below
                // and writes "fallback" ids.
                WfApiConfig wfConfig = response.body();

                if(wfConfig != null) {

                    // Each id is copied only when its key is present, and absent keys keep the
                    // value already stored.
                    if (wfConfig.getCompleteReportCB().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id", wfConfig.getCompleteReportCB().get("production")).apply();
                    }

                    if (wfConfig.getCompleteReportCB().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id_dev", wfConfig.getCompleteReportCB().get("development")).apply();
                    }


                    if (wfConfig.getLiveWindCB().containsKey("version")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("live_wind_cb_id", wfConfig.getLiveWindCB().get("version")).apply();
                    }

                    if (wfConfig.getStormCenterCB().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_center_cb_id", wfConfig.getStormCenterCB().get("production")).apply();
                    }


                    if (wfConfig.getStormTrackCB().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_track_cb_id", wfConfig.getStormTrackCB().get("production")).apply();
                    }

                    if (wfConfig.getStormCenterCBDev().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_center_cb_id_dev", wfConfig.getStormCenterCBDev().get("development")).apply();
                    }


                    if (wfConfig.getStormTrackCBDev().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_track_cb_id_dev", wfConfig.getStormTrackCBDev().get("development")).apply();
                    }


                    if (wfConfig.getProForecast().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("pro_forecast_cb_id", wfConfig.getProForecast().get("production")).apply();
                    }


                    if (wfConfig.getProForecast().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("pro_forecast_cb_id_dev", wfConfig.getProForecast().get("development")).apply();
                    }

                    // Merges the tips listed in the config into the saved tips map. Tips already
                    // in the map keep their value and new ones are added as "true". For example, a
                    // saved {"3":"false"} with tips [3, 5] gives {"3":"false","5":"true"}.
                    ArrayList<Integer> tempUserTips = wfConfig.getUserTips();

                    HashMap<String, String> mUserTipsMap = new HashMap<>();

                    // Parses the saved JSON only when something is stored; otherwise each tip from
                    // the config starts as "true".
                    if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("complete_report_tooltips", "").equals("")) {
                        String json = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("complete_report_tooltips", "");

                        Type type = new TypeToken<HashMap<String, String>>() {
                        }.getType();

                        mUserTipsMap = new Gson().fromJson(json, type);

                        for (int i = 0; i < tempUserTips.size(); i++) {
                            Integer tip = tempUserTips.get(i);
                            if (!mUserTipsMap.keySet().contains(tip.toString())) {
                                mUserTipsMap.put(tip.toString(), "true");
                            }
                        }

                    } else {

                        for (int i = 0; i < tempUserTips.size(); i++) {
                            mUserTipsMap.put(tempUserTips.get(i).toString(), "true");
                        }

                    }


                    // The merged map is written back as JSON each time the config arrives.
                    String mUserTipsJson = new Gson().toJson(mUserTipsMap);

                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_tooltips", mUserTipsJson).apply();
                }
                else{

                    // With no config body, only the complete report and live wind ids are set,
                    // both to "fallback"; the other stored ids keep whatever they held before.
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id", "fallback").apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("live_wind_cb_id", "fallback").apply();

                }
            }

            @Override
            public void onFailure(Call<WfApiConfig> call, Throwable t) {
                // A network failure writes nothing, so the ids saved by an earlier launch stay in
                // use.
                Log.d(StartActivity.class.getSimpleName(), "Failed to get config file: "+t.getMessage());
            }
        });


        new AlertDialog.Builder(StartActivity.this).setTitle(R.string.NoInternet)
                .setMessage(R.string.InternetConnectionNeeded).setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("primary_activity", null) == null) {
            // If primary_activity is null, this is the first time the setup window is being presented
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("primary_activity", getString(R.string.settings_activity_other)).commit(); // prevent dialog from appearing upon orientation change, etc
            // The flag and the HAS_STARTED_BEFORE preference are both set before the setup screen
            // is launched, so a second onCreate in the same process will not launch it again.
            if (!initialDialogIsShown) {
                initialDialogIsShown = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(HAS_STARTED_BEFORE, true);
                editor.commit();
                startActivity(new Intent(StartActivity.this, InitialSetupDialog.class));
            }
        } else {
            // Once a primary activity is stored, later launches run PrimaryActivityFixer, which
            // changes the value only when it reports that a fix is needed.
            PrimaryActivityFixer fixer = new PrimaryActivityFixer(StartActivity.this);
            if (fixer.isPaFixNeeded()) {
                fixer.fixPas();
            }
        }

        // Initialize the review countdown on first launch
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("usage_count_until_review", -1) == -1) {
            // The -1 default marks a first run; the countdown then starts at 12 and keeps whatever
            // value it later holds.
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putInt("usage_count_until_review", 12).commit();
        }

        // Layout for the panel behind the content; its sliding_root container receives the menu
        // fragment below.
        setBehindContentView(R.layout.sliding_menu_frame);

        actionbarEditText = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.menuEditText);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mBtnMenu = (ImageButton) findViewById(R.id.btnMenu);
        // Content can't be dragged to open the menu (touch mode NONE above), while the open menu
        // can be dragged shut from a 100-pixel margin.
        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setTouchmodeMarginThreshold(100);

        menu.setShadowWidth(10);

        // Screen width in pixels decides how much of the content stays visible when the menu is
        // open.
        DisplayMetrics dm = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the offset is five eighths of the width: for 1920 pixels, (1920 >> 3) *
            // 5 = 240 * 5 = 1200, leaving a 720-pixel-wide menu.
            menu.setBehindOffset((dm.widthPixels >> 3) * 5);
        } else {
            // In portrait the offset is one eighth of the width: for 1080 pixels, (int) (1080 *
            // 0.125) = 135, so the menu covers most of the screen.
            menu.setBehindOffset((int) (dm.widthPixels * 0.125));
        }
        menu.setFadeDegree(0.35f);

        // After the activity is recreated, the fragment manager has already restored the menu
        // fragment. Reusing it keeps a second copy from being added to sliding_root.
        Fragment restoredMenuFragment = getSupportFragmentManager().findFragmentById(R.id.sliding_root);

        if (restoredMenuFragment == null) {
            menuFragment = new SlidingMenuFragment();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.sliding_root, menuFragment);
            trans.commit();
        } else {
            menuFragment = (SlidingMenuFragment) restoredMenuFragment;
        }

        // Needs menu and menuFragment in place first, because the navigation it triggers toggles
        // the menu and sets its selected row.
        loadFragment();

        // When Play Services is missing or out of date, its error dialog is shown and both the ads
        // setup and the review check are skipped. Cancelling the dialog closes the activity, and
        // its result comes back through onActivityResult with UPDATE_SERVICES_REQUEST.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, UPDATE_SERVICES_REQUEST);
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishUpdateServices();
                }
            });
            errorDialog.show();
        } else {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(StartActivity.this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(
                                InitializationStatus initializationStatus) {}
                    });

            // Runs only when Play Services is available.
            checkForReview();
        }

        // The menu button opens the menu and then hides the keyboard and clears focus from the
        // search field.
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.showMenu();
                // Posting the keyboard hide puts it in the field's message queue, so it runs after
                // showMenu has returned.
                actionbarEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(actionbarEditText.getWindowToken(), 0);
                        actionbarEditText.clearFocus();
                    }
                });
            }
        });

        // Only the favorite flags are restored here; the fragments themselves come back through
        // the fragment manager.
        if (savedInstanceState != null) {
            isLoadedFromFavorite = savedInstanceState.getBoolean("isLoadedFromFavorite");
            isLoadedAfterFavorite = savedInstanceState.getBoolean("isLoadedAfterFavorite");
        }

        // After any back stack change, the action bar, touch modes and selected row are set again
        // for whatever fragment is now in the root container.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                checkIfSettingFragment(getSupportFragmentManager().findFragmentById(R.id.root));
            }
        });

        // Hands the context and the alerts view model to the alerts helper, which gets the
        // location and sends a hello.
        AlertsManagerKt.getLocationAndSendHello(StartActivity.this, alertsViewModel);

        // A lenient Gson lets the install-id endpoint's reply be read as a plain String.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit installIdRetrofit = new Retrofit.Builder()
                .baseUrl(this.getString(R.string.AdjustIDUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        WfConfigApiService service = installIdRetrofit.create(WfConfigApiService.class);

        // The install id is posted only when both the Adjust id and the stored token are non-null;
        // success and failure are both ignored.
        if(Adjust.getAdid() != null) {
            if(WFHelper.getInstance().getToken(this) != null) {
                service.postInstallID(Adjust.getAdid(), WFHelper.getInstance().getToken(this)).enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                    }
                });
            }
        }

        // These lists must exist before the membership task starts, because its background thread
        // appends feature member levels to them.
        sstArrayList = new ArrayList<>();
        chartsArrayList = new ArrayList<>();
        adsArrayList = new ArrayList<>();
        featuresArrayList = new ArrayList<>();

        // The products endpoint is called on the thread pool executor, so it runs in parallel with
        // other AsyncTasks instead of queueing behind them.
        UrlBuilder membershipUrl = new UrlBuilder(StartActivity.this, "/wxengine/rest/member/getProducts");
        task = new GetMembershipTask(StartActivity.this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, membershipUrl);

    }

    /**
     * Asks the review helper to check for a review only when the stored menu item is not 14 and
     * the activity is not finishing. The 14 default means a launch with no stored item never asks.
     */
    void checkForReview() {
        if( PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 14) != 14  && !isFinishing()) {
            InAppReviewHelper.getInstance().checkForReview(this);
        }
    }

    /**
     * The receiver is registered in each onResume and unregistered in the matching onPause, so the
     * two calls stay paired for every visible period.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("lostConnection");
        // On API level O and above the receiver is registered with the RECEIVER_EXPORTED flag;
        // older versions use the call without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(this.mReceiver, theFilter, Context.RECEIVER_EXPORTED);
        }else {
            this.registerReceiver(this.mReceiver, theFilter);
        }

        // Sets the action bar and menu state again for the fragment already in place, since
        // another screen may have changed them while this one was paused.
        checkIfSettingFragment(getSupportFragmentManager().findFragmentById(R.id.root));
        if(getIntent() != null) {
            // A launch intent can ask for the wind list search screen. The extra is reset to false
            // after use so the next resume does not open it again.
            if (getIntent().getBooleanExtra("goToWindListSearch", false)) {
                replaceFragment(new WindListSearchFragment());
                getIntent().putExtra("goToWindListSearch", false);
            }
        }

        // Called on every resume with this activity as the context; its return value is not used.
        CalvaRixWidgetProvider.isReminderServiceAlarmSet(this);

    }

    @Override
    protected void onPause() {
        // Must match the registration in onResume; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(this.mReceiver);
        super.onPause();
    }

    /**
     * Shared by all instances because it is static; it only logs the request status code with its
     * message and the reply object.
     */
    private static Handler genericHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            try {
                // Any exception while logging, such as a ClassCastException when obj isn't a
                // String, is caught and printed, so a bad message can't crash the app.
                Log.d("Request Status:", message.what + ": " + WFHelper.getInstance().getErrorCodeMessage(message.what));
                Log.d("CalvaRix", (String) message.obj);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reacts to the "lostConnection" broadcast by showing a long toast; it only receives while the
     * activity is between onResume and onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Toast.makeText(ctx, "Unable to connect, please check your connection...", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Shows the save-map dialog only when the root fragment is a UniversalMapFragment; any other
     * fragment ignores the request.
     */
    @Override
    public void onShowDialog() {
        if (getSupportFragmentManager().findFragmentById(R.id.root) instanceof UniversalMapFragment) {
            ((UniversalMapFragment) getSupportFragmentManager().findFragmentById(R.id.root)).showSaveMapDialog(true);
        }
    }

    /**
     * Sends a click through the menu adapter with a null view and true, so the menu handles the
     * choice as if a row had been tapped.
     */
    @Override
    public void onChoiceMade() {
        menuFragment.getAdapter().doClick(null, true);
    }

    /**
     * Forwards to the menu fragment so it can refresh the top of the menu.
     */
    @Override
    public void onUpdateTop() {
        menuFragment.updateTop();
    }

    /**
     * Lets a fragment switch which side the sliding menu opens from.
     */
    @Override
    public void onSetMode(int mode) {
        menu.setMode(mode);
    }

    /**
     * Member level ids as strings for three feature ids (6 charts, 16 ads, 18 SST). They are
     * filled on the background task thread and saved as comma-joined strings.
     */
    private ArrayList<String> sstArrayList, chartsArrayList, adsArrayList;
    private ArrayList<Features> featuresArrayList;

    /**
     * Downloads member levels and features through Request.doInBackground and saves them to the
     * default preferences from the background thread. It returns null, and onPostExecute does
     * nothing.
     */
    private class GetMembershipTask extends Request {
        public GetMembershipTask(Context context) {
            super(context);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... params) {
            JSONObject root = null;

            ArrayList<Membership> membershipArrayList = new ArrayList<>();
            try {

                Log.d("MembershipTask", params[0].getURI().toString());

                // Request.doInBackground performs the download for the given URL and returns the
                // parsed JSON root.
                root = super.doInBackground(params);

                // A JSONException here, or inside the loop, ends membership parsing; levels
                // already added stay in the list and are still saved below.
                JSONArray membership = root.getJSONArray("member_level_kits");

                Log.d("Membership", membership.toString(4));

                try {
                    membershipArrayList.clear();
                } catch (Exception ex) {}


                // Each kit becomes one Membership. Its name is used as both the display name and
                // the bridge key, and every bullet string and feature id is passed to the object
                // one by one.
                for (int i = 0; i < membership.length(); i++) {
                    JSONObject result = membership.getJSONObject(i);
                    Membership membershipObj = new Membership();
                    membershipObj.setId(result.getString("member_level"));
                    membershipObj.setName(result.getString("name"));
                    membershipObj.setShortDescription(result.getString("short_desc"));
                    membershipObj.setLongDescription(result.getString("long_desc"));
                    membershipObj.setPriceMonth(result.getString("price_month"));
                    membershipObj.setPriceMonthFormatted(result.getString("price_month_mod"));
                    membershipObj.setBridgeKey(result.getString("name"));
                    //read bullet points
                    JSONArray bullets = result.getJSONArray("desc_bullets");
                    for (int j = 0; j < bullets.length(); j++) {
                        membershipObj.setBullet_points(bullets.getString(j));
                    }
                    JSONArray featureId = result.getJSONArray("feature_ids");
                    for (int k = 0; k < featureId.length(); k++) {
                        Log.d("CalvaRix", "FeatureID: " + String.valueOf(featureId.getInt(k)));
                        membershipObj.setFeatureIds(featureId.getInt(k));
                    }

                    // Only kits that parsed without a JSON error reach the list.
                    membershipArrayList.add(membershipObj);

                }

            } catch (JSONException ex){
                // The failure is only printed; execution continues so the features section still
                // runs.
                ex.printStackTrace();
            }

            // A local list that hides the field with the same name; only this local list is
            // serialized below.
            ArrayList<Features> featuresArrayList = new ArrayList<>();

            try {

                // The root is requested again through Request.doInBackground and read for the
                // "features" array.
                root = super.doInBackground(params);

                JSONArray features = root.getJSONArray("features");

                Log.d("Features", features.toString(4));

                try {
                    featuresArrayList.clear();
                } catch (Exception ex) {}


                // Each feature keeps its member_levels array as a JSON string. Optional fields
                // fall back quietly: a missing memberships_str is skipped.
                for (int i = 0; i < features.length(); i++) {
                    JSONObject result = features.getJSONObject(i);
                    Features featuresObj = new Features();
                    featuresObj.setId(result.getString("feature_id"));
                    featuresObj.setName(result.getString("title"));
                    featuresObj.setDescription(result.getString("description"));
                    featuresObj.setMemberLevels(result.getJSONArray("member_levels").toString());
                    try {
                        featuresObj.setMembershipsString(result.getString("memberships_str"));
                    } catch (Exception ex) {};
                    // collect member levels for the charts, ads and SST features
                    try {
                        // Appends each member level of features 6, 16 and 18 to the charts, ads or
                        // SST list. For example, feature "16" with levels [2, 3] adds "2" and "3"
                        // to the ads list. Errors in this loop are ignored.
                        for (int j = 0; j < result.getJSONArray("member_levels").length(); j++) {
                            Log.d("CalvaRix", result.getString("feature_id") + " - " + result.getJSONArray("member_levels").getInt(j));
                            if (result.getString("feature_id").equalsIgnoreCase("6")) {
                                chartsArrayList.add(String.valueOf(result.getJSONArray("member_levels").getInt(j)));
                            } else if (result.getString("feature_id").equalsIgnoreCase("16")) {
                                adsArrayList.add(String.valueOf(result.getJSONArray("member_levels").getInt(j)));
                            } else if (result.getString("feature_id").equalsIgnoreCase("18")) {
                                sstArrayList.add(String.valueOf(result.getJSONArray("member_levels").getInt(j)));
                            }
                        }
                    } catch (Exception ex) {
                    };

                    // Without an "exceptions" object, the exception string becomes the literal
                    // text "null" and the member level becomes empty.
                    try {
                        JSONObject exceptions = result.getJSONObject("exceptions");
                        featuresObj.setExceptionStr(exceptions.getString("exception_str"));
                        featuresObj.setExceptionMemberLevel(exceptions.getString("member_level"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        featuresObj.setExceptionStr("null");
                        featuresObj.setExceptionMemberLevel("");
                    };
                    featuresArrayList.add(featuresObj);
                }

            } catch (JSONException ex){
                ex.printStackTrace();
            }

            // Saves even when parsing failed: empty lists become empty strings, so earlier saved
            // values are overwritten with "".
            saveFeatureAvailability(convertArrayToString(sstArrayList),
                convertArrayToString(adsArrayList),
                convertArrayToString(chartsArrayList),
                convertObjectArrayToString(featuresArrayList),
                convertMembershipObjectArrayToString(membershipArrayList));

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        }
    };

    /**
     * Writes all five values in one editor with commit, which blocks until they are saved; here it
     * runs on the task's background thread.
     */
    private void saveFeatureAvailability(String sstMembershipLevels, String adsMembershipLevels, String chartsMembershipLevels,
                                         String featuresString, String membershipMapString) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sstArrayList", sstMembershipLevels);
        editor.putString("adsArrayList", adsMembershipLevels);
        editor.putString("chartsArrayList", chartsMembershipLevels);
        editor.putString("featuresArrayList", featuresString);
        editor.putString("membershipsArrayList", membershipMapString);
        editor.commit();
    }

    /**
     * Joins with commas, for example ["2", "3"] gives "2,3"; null or empty lists give "".
     */
    private String convertArrayToString(ArrayList<String> array) {

        String str = "";

        if (array != null && !array.isEmpty()) {

            str = TextUtils.join(",", array);

        }

        return str;
    }

    /**
     * Serializes the features with Gson as a JSON array; null or empty gives "" rather than "[]".
     */
    private String convertObjectArrayToString(ArrayList<Features> array) {

        String str = "";

        if (array != null && !array.isEmpty()) {

            Gson gson = new Gson();

            str = gson.toJson(array);
        }

        return str;
    }

    /**
     * Same as the features version but for Membership objects; null or empty also gives "".
     */
    private String convertMembershipObjectArrayToString(ArrayList<Membership> array) {

        String str = "";

        if (array != null && !array.isEmpty()) {

            Gson gson = new Gson();

            str = gson.toJson(array);
        }

        return str;
    }

    /**
     * Places the first fragment only when the root container is empty, so a restored or already
     * loaded fragment is kept. The stored menu row picks the fragment, and a separate map mode is
     * worked out for the map rows.
     */
    private void loadFragment() {

        // Runs the token check on the app's own RequestManager each time this method is called,
        // including the retry after Play Services is updated.
        com.calvarix.android.request.RequestManager.getInstance(this).checkToken(this);

        int type = 0;

        // Position 14 is the default, which opens the wind list search when nothing is stored.
        if (getSupportFragmentManager().findFragmentById(R.id.root) == null) {
            int currentSelectedPosition = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 14);
            Log.d("last mode selected", currentSelectedPosition + "");

            // On a cold start on API levels below R, row 13 (the saved wind list screen) is forced
            // whatever row was stored.
            if( isColdStart && Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                currentSelectedPosition = 13;

            // Map the menu row to the map mode
            switch (currentSelectedPosition) {
                // Translates a menu row into a map mode for UniversalMapFragment.instance. Rows
                // not listed keep mode 0; for example row 5 gives mode 2, and row 2 gives 0.
                case 4:
                    type = 4;
                    break;
                case 5:
                    type = 2;
                    break;
                case 6:
                    type = 1;
                    break;
                case 7:
                    type = 5;
                    break;
                case 8:
                    type = 6;
                    break;
                case 9:
                    type = 7;
            }

            // Opens the fragment for the row; the add flag true and no back stack make it the base
            // screen.
            switch (currentSelectedPosition) {
                case 20:
                    addOrReplaceFragment(new StormSelectorFragment(), false, true);
                    break;
                case 0:
                    addOrReplaceFragment(new FavoriteListFragment(), false, true);
                    break;
                case 3: // Pro Forecast
                    addOrReplaceFragment(new ProForecastFragment(), false, true);
                    break;
                case 1:
                    replaceFragment(WebViewFragment.instance("https://wx.weather-portal.example/en-us/mc-comm-links/index-v-1.aspx", 1));
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 15:
                    addOrReplaceFragment(UniversalMapFragment.instance(type), false, true);
                    break;
                // Rows 9 and 11 need a signed-in user. When signed out, a dialog offers the
                // settings screen and nothing is placed in the root container.
                case 9:
                case 11:

                    if (!com.calvarix.android.request.RequestManager.getInstance(StartActivity.this).isSignedIn()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                        builder.setTitle(R.string.MembershipRequired);
                        builder.setMessage(R.string.NeedToBeSignedInAlerts);
                        builder.setPositiveButton(R.string.SigninLearnmore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                addOrReplaceFragment(new SettingsFragment(), false, true);
                            }
                        });
                        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                    else if( currentSelectedPosition == 10 ) {
                        addOrReplaceFragment(new ActiveAlertsFragment(), false, true);
                    }
                    else if( currentSelectedPosition == 11 ) {
                        addOrReplaceFragment(new ActiveAlertsFragment(), false, true);
                    } else {
                        addOrReplaceFragment(UniversalMapFragment.instance(type), false, true);
                    }
                    break;

                // Row 10 opens the top-level alerts configuration.
                case 10:
                    addOrReplaceFragment(new TopLevelAlertsConfigurationFragment(), false, true);
                    break;
                case 14:
                    addOrReplaceFragment(new WindListSearchFragment(), false, true);
                    break;
                case 16:
                    addOrReplaceFragment(UniversalMapFragment.instance(13), false, true);
                    break;
                case 13:
                    // Set last wind list screen
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                    // wind_list_mode picks how the wind list starts: 1 uses the saved search term,
                    // 2 the saved coordinates (0 when not stored), and any other value the device
                    // location.
                    int windListMode = prefs.getInt("wind_list_mode", 0);

                    SharedPreferences managerPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    if (windListMode == 1) {
                        String searchTerm = managerPreferences.getString("searchTerm", "");
                        addOrReplaceFragment(WindListFragment.newSearchTermInstance(searchTerm), false, true);
                    } else if (windListMode == 2) {
                        float lat = managerPreferences.getFloat("last_lat", 0);
                        float lon = managerPreferences.getFloat("last_lon", 0);
                        addOrReplaceFragment(WindListFragment.newUseLatLonInstance(lat, lon), false, true);
                    } else {
                        addOrReplaceFragment(WindListFragment.newUseLocationInstance(), false, true);
                    }
                    break;
                // Row 17 reads the same preferences as row 13, but builds NearByFragment instead
                // of WindListFragment.
                case 17:

                    // Set last wind list screen
                    SharedPreferences nearByPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                    int mode = nearByPrefs.getInt("wind_list_mode", 0);

                    SharedPreferences managerPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                    if (mode == 1) {
                        String searchTerm = managerPrefs.getString("searchTerm", "");
                        addOrReplaceFragment(NearByFragment.newSearchTermInstance(searchTerm), false, true);
                    } else if (mode == 2) {
                        float lat = managerPrefs.getFloat("last_lat", 0);
                        float lon = managerPrefs.getFloat("last_lon", 0);
                        addOrReplaceFragment(NearByFragment.newUseLatLonInstance(lat, lon), false, true);
                    } else {
                        addOrReplaceFragment(NearByFragment.newUseLocationInstance(), false, true);
                    }
                    break;
                case 12:
                    addOrReplaceFragment(new SettingsFragment(), false, true);
                    break;
                default:
                    break;
            }
            // Clears the cold start flag so later calls, such as the retry from onActivityResult,
            // use the stored row.
            isColdStart = false;
            // Reports the first screen as fully drawn for startup timing; this runs only when a
            // fragment was chosen here.
            reportFullyDrawn();
        }
    }

    /**
     * Collects the views of the custom action bar into the holder once, so other code doesn't look
     * them up again. The search bar, filler and header icon start hidden.
     */
    private void initActionBar() {
        actionBarHolder = new BaseFragmentActivity.ActionBarHolder();
        actionBarHolder.actionBarView = getSupportActionBar().getCustomView();
        actionBarHolder.btnMenu = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnMenu);
        actionBarHolder.searchBar = (EditText) actionBarHolder.actionBarView.findViewById(R.id.menuEditText);
        actionBarHolder.title = (TextView) actionBarHolder.actionBarView.findViewById(R.id.title);
        actionBarHolder.progressBar = (ProgressBar) actionBarHolder.actionBarView.findViewById(R.id.progressBar);
        actionBarHolder.refresh = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnRefres);
        actionBarHolder.quickAction = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnQuickAction);
        actionBarHolder.btnRightText = (TextView) actionBarHolder.actionBarView.findViewById(R.id.btnRightText);
        actionBarHolder.btnLeftText = (TextView) actionBarHolder.actionBarView.findViewById(R.id.btnLeftText);
        actionBarHolder.headerLogo = actionBarHolder.actionBarView.findViewById(R.id.ic_header_logo);
        actionBarHolder.headerIcon = actionBarHolder.actionBarView.findViewById(R.id.icon_card_view);
        actionBarHolder.fillerView = actionBarHolder.actionBarView.findViewById(R.id.filler);
        actionBarHolder.btnSearch = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnSearch);
        actionBarHolder.btnLocation = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnLocation);
        actionBarHolder.btnStar = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnStar);
        actionBarHolder.btnReport = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnReport);
        actionBarHolder.btnSettings = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnSettings);

        // Hidden at first; callers that use the search bar have to show it themselves.
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);
        // The left text shows as a back arrow over the screens opened on top of another.
        actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Adds the fragment on top of the current one and puts the transaction on the back stack.
     */
    @Override
    public void addFragment(Fragment fragment) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(fragment, true, true);
    }

    /**
     * Replaces the current fragment and keeps the step on the back stack, so back returns to the
     * earlier screen.
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(fragment, true, false);
    }

    /**
     * Replaces the current fragment without a back stack entry, so back skips the old screen.
     */
    @Override
    public void replaceFragmentNoBackstack(Fragment fragment) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(fragment, false, false);
    }

    /**
     * Sets both favorite flags: the next non-favorite navigation then forces the map to reload its
     * settings.
     */
    @Override
    public void replaceFavouriteFragment(Fragment fragment) {
        isLoadedFromFavorite = true;
        isLoadedAfterFavorite = true;

        addOrReplaceFragment(fragment, true, false);
    }

    /**
     * Every navigation goes through here. It closes the menu, decides whether the map must reload
     * its settings, skips needless transactions, commits the change, and updates the chrome.
     */
    private void addOrReplaceFragment(Fragment fragment, boolean addToBackStack, boolean add) {
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.root);
        boolean mapFragmentVisible = currentFragment instanceof UniversalMapFragment;

        // Going to the map from any other screen makes the map reload its settings.
        if (!mapFragmentVisible && fragment instanceof UniversalMapFragment) {
            UniversalMapFragment.sLoadNewSettings = true;
        }

        // The first navigation not coming from favorites after one that did clears the flag and
        // also makes the map reload.
        if (!isLoadedFromFavorite && isLoadedAfterFavorite) {
            isLoadedAfterFavorite = false;
            UniversalMapFragment.sLoadNewSettings = true;
        }

        // When a map is already showing, a new map fragment is never committed. The visible map
        // only switches to the mode from UniversalMapFragment.getMode().
        if (mapFragmentVisible && fragment instanceof UniversalMapFragment) {
            ((UniversalMapFragment) currentFragment).setMode(UniversalMapFragment.getMode());
            checkIfSettingFragment(fragment);
            return;
        }

        // Opening the same fragment class that is already showing does nothing. WebViewFragment is
        // the exception and always gets a new transaction.
        if (currentFragment != null && currentFragment.getClass() == fragment.getClass() && fragment.getClass() != WebViewFragment.class) {
            return;
        }

        // Add stacks the fragment over the old one in the container; replace removes the old one
        // first.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (add) {
            trans.add(R.id.root, fragment);
        } else {
            trans.replace(R.id.root, fragment);
        }
        // The back stack name is the fragment's toString text.
        if (addToBackStack) {
            trans.addToBackStack(fragment.toString());
        }
        trans.commit();

        // Runs for the new fragment right after commit; the back stack listener runs it again
        // later.
        checkIfSettingFragment(fragment);
    }

    /**
     * Sets the chrome for the fragment now shown. Setting screens get a back arrow instead of the
     * menu button; menu touch modes are chosen per screen; the matching menu row is highlighted.
     */
    private void checkIfSettingFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        // SettingFragment (singular) is the type tested here; it is a different type from
        // SettingsFragment.
        boolean isSetting = fragment instanceof SettingFragment;

        if (isSetting) {
            actionBarHolder.btnMenu.setVisibility(View.GONE);
            actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
            actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        } else {
            actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
            actionBarHolder.btnMenu.setImageDrawable(getResources().getDrawable(R.drawable.btn_menu_pressable));
            actionBarHolder.btnLeftText.setVisibility(View.GONE);
        }

        // Fragments implementing IResumable are told to resume each time they become the current
        // screen.
        if (fragment instanceof IResumable) {
            ((IResumable) fragment).resume();
        }

        // Map and live wind screens turn off dragging the content to open the menu, setting
        // screens allow it only from the edge, and all other screens allow it anywhere.
        boolean isMapFragmnet = fragment instanceof UniversalMapFragment;

        if (isMapFragmnet) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else if (isSetting) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else if (fragment instanceof LiveWindFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }

        // Whatever the screen, the open menu can be dragged shut from anywhere.
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // After navigation from favorites, row 0 is highlighted whatever fragment was opened.
        if (isLoadedFromFavorite) {
            menuFragment.setSelectedRow(0);
        } else {
            // -1 means no row is highlighted and the current selection stays. Map mode 3, and any
            // fragment type not listed, leave it unchanged.
            int selectedRow = -1;
            if (isMapFragmnet) {
                int mapMode = UniversalMapFragment.getMode();
                // The map mode chooses the row, the reverse of the mapping in loadFragment. For
                // example mode 2 highlights row 5, which loadFragment turns back into mode 2.
                switch (mapMode) {
                    case 3:
                        selectedRow = -1;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 0:
                        selectedRow = 2;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 1:
                        selectedRow = 6;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 4:
                        selectedRow = 4;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 2:
                        selectedRow = 5;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 5:
                        selectedRow = 7;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 6:
                        selectedRow = 8;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    case 7:
                        selectedRow = 9;
                        menu.setMode(SlidingMenu.LEFT);
                        break;

                    default:
                        break;
                }
            } else if (fragment instanceof FavoriteListFragment) {
                selectedRow = 0;
                menu.setMode(SlidingMenu.LEFT);
            } else if (fragment instanceof WebViewFragment) {
                // A web view highlights the stored menu item, or row 2 when none is stored.
                selectedRow = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 2);
                menu.setMode(SlidingMenu.LEFT);

            } else if (fragment instanceof DailyBriefingsListViewFragment) {
                selectedRow = 3;
                menu.setMode(SlidingMenu.LEFT);
            }
            else if (fragment instanceof AlertsMenuFragment) {
                selectedRow = 10;
                menu.setMode(SlidingMenu.LEFT);
            }
            else if (fragment instanceof TopLevelAlertsConfigurationFragment) {
                selectedRow = 10;
                menu.setMode(SlidingMenu.LEFT);
            }
            else if (fragment instanceof AllAlertsFragment) {
                selectedRow = 11;
                menu.setMode(SlidingMenu.LEFT);
            }
            else if (fragment instanceof SettingsFragment) {
                selectedRow = 12;
                menu.setMode(SlidingMenu.LEFT);
            }
            else if (fragment instanceof WindListFragment) {
                // The wind list, nearby, live wind, search and pro forecast screens highlight
                // their rows but leave the menu side as it is.
                selectedRow = 13;
            }
            else if (fragment instanceof NearByFragment) {
                selectedRow = 17;
            }
            else if (fragment instanceof LiveWindFragment ) {
                selectedRow = 16;
            }
            else if (fragment instanceof WindListSearchFragment) {
                selectedRow = 14;
            }
            else if (fragment instanceof ProForecastFragment) {
                selectedRow = 3;
            }

            // Only a real row is passed to the menu.
            if (selectedRow != -1) {
                menuFragment.setSelectedRow(selectedRow);
            }
        }
    }

    /**
     * Saves the favorite flags for restore in onCreate. When finishing, it also removes the map
     * fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isLoadedFromFavorite", isLoadedFromFavorite);
        outState.putBoolean("isLoadedAfterFavorite", isLoadedAfterFavorite);

        // Finishing means the activity is going away, so the map and MultiFlipperMap fragments are
        // removed first.
        if (isFinishing()) {
            Fragment map = getSupportFragmentManager().findFragmentById(R.id.map);
            if (map != null) {
                getSupportFragmentManager().beginTransaction().remove(map).commit();
            }
            Fragment multiFlipperMap = getSupportFragmentManager().findFragmentById(R.id.MultiFlipperMap);
            if (multiFlipperMap != null) {
                getSupportFragmentManager().beginTransaction().remove(multiFlipperMap).commit();
            }
        }

        // Stores under "map_visible" whether the root container is GONE.
        Boolean mapFragmnetHidden = findViewById(R.id.root).getVisibility() == View.GONE;

        outState.putBoolean("map_visible", mapFragmnetHidden);

        super.onSaveInstanceState(outState);
    }

    /**
     * Back closes an open menu first; only with the menu closed does the normal back handling pop
     * the back stack or leave.
     */
    @Override
    public void onBackPressed() {
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The Play Services result is handled here, and then the result is always forwarded to the
     * root fragment if there is one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK after updating Play Services retries loadFragment; RESULT_CANCELED closes the
        // activity with a toast.
        if (requestCode == UPDATE_SERVICES_REQUEST) {
            if (resultCode == RESULT_OK) {
                loadFragment();
            } else if (resultCode == RESULT_CANCELED) {
                finishUpdateServices();
            }
        }
        // Passes results on to the fragment in the root container, since that fragment may have
        // started the request.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tells the user Play Services is needed, then finishes the activity.
     */
    private void finishUpdateServices() {
        Toast.makeText(this, "You should install or update Google Play Services to use this app.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Gives fragments the shared action bar views to show their own titles and buttons.
     */
    public BaseFragmentActivity.ActionBarHolder getActionBarHolder() {
        return actionBarHolder;
    }

    public void setActionBarHolder(BaseFragmentActivity.ActionBarHolder actionBarHolder) {
        this.actionBarHolder = actionBarHolder;
    }

    /**
     * Handles intents delivered to an existing instance, such as one from openSettings. The
     * CHANGE_FRAGMENT extra chooses the screen and the stored menu item.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent in onResume reads the new extras instead of the ones
        // from the original launch.
        setIntent(intent);

        String fragmentTag = intent.getStringExtra(CHANGE_FRAGMENT);
        // An intent without a fragment tag only replaces the stored intent.
        if (TextUtils.isEmpty(fragmentTag)) {
            return;
        }

        // For the map, row 2 is saved. A map already showing is reused; otherwise a mode 0 map is
        // created and put in place with replaceFragment.
        if (TextUtils.equals(fragmentTag, "UniversalMapFragment")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem", 2).commit();
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.root);
            if (f instanceof UniversalMapFragment) {
                UniversalMapFragment map = (UniversalMapFragment) f;
                // When searchNearby returns false, the map stops updating on scroll and stops
                // centering. The existing map also refreshes its last search.
                if (!map.searchNearby(intent)) {
                    map.setShouldUpdateOnScroll(false);
                    map.setShouldCenter(false);
                    map.refreshLastSearch();
                }
            } else {
                Fragment map = UniversalMapFragment.instance(0);
                if (!((UniversalMapFragment) map).searchNearby(intent)) {
                    ((UniversalMapFragment) map).setShouldUpdateOnScroll(false);
                    ((UniversalMapFragment) map).setShouldCenter(false);
                }
                replaceFragment(map);
            }
        } else if (TextUtils.equals(fragmentTag, "FavoriteListFragment")) {
            // Each tag saves the matching menu row (0 for favorites, 12 for settings) before
            // replacing the fragment, so the next cold launch reopens that screen.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem", 0).commit();
            replaceFragment(new FavoriteListFragment());
        } else if (TextUtils.equals(fragmentTag, "SettingsFragment")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem", 12).commit();
            replaceFragment(new SettingsFragment());
        }
    }

    /**
     * Closes the menu if it is open; does nothing when it is already closed.
     */
    @Override
    public void hideMenu() {
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    /**
     * These interface callbacks are required but do nothing in this activity.
     */
    @Override
    public void loadPreferencesData() {

    }

    @Override
    public void loginSuccess() {

    }

    @Override
    public void loginFailed() {

    }

    @Override
    public void logoutSuccess() {

    }

    /**
     * Search and Enter keys go to the current fragment when it implements ISearchable, and the
     * event then counts as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {
        // Other keys, or a fragment that isn't ISearchable, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
            if (fragment instanceof ISearchable) {
                ((ISearchable) fragment).onSearchRequested();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens this activity on the settings screen from any context, through the CHANGE_FRAGMENT
     * extra.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtra(StartActivity.CHANGE_FRAGMENT, "SettingsFragment");
        // CLEAR_TOP removes activities stacked above an existing StartActivity, so the settings
        // screen shows inside it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Gives fragments direct access to the sliding menu, for example to change its side or touch
     * behavior.
     */
    public SlidingMenu getMenu() {
        return menu;
    }

}
