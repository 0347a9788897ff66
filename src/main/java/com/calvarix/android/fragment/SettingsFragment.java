/*
 * Shows the app's settings and account screen: each row shows a stored preference as a readable
 * label, and tapping a row opens a sub-screen, a web page, a system picker or a sign-in flow.
 * AsyncLoadSettings reads the values off the main thread and maps each stored code to a label
 * through paired string arrays in getReadableValue. Its onPostExecute then writes the labels to
 * the views. While the fragment is started, a SharedPreferences listener updates single rows as
 * their keys change. A full load is scheduled after a delay from onCreateView or resume(),
 * depending on the refresh_settings flag, and runs again after every login or logout callback.
 * Permission answers are routed into onActivityResult, so one switch drives both the ringtone
 * picker and the notification settings page.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.MembershipMatrixActivity;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * resume() is the IResumable hook. loginSuccess, loginFailed and logoutSuccess override
 * LoginFragment's callbacks, and each of them ends by reloading the settings rows.
 */
public class SettingsFragment extends LoginFragment implements IResumable {
    /**
     * The four request codes are distinct so that onActivityResult can tell a picker result from
     * each kind of permission answer. onRequestPermissionsResult feeds permission codes into that
     * same switch.
     */
    private static final int RINGTONE_REQUEST_CODE = 1000;
    private static final int NOTIFICATIONS_REQUEST_CODE = 1001;
    private static final int READ_MEDIA_REQUEST_CODE = 1002;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1003;
    /**
     * Row containers, each wired to clickListener in onCreateView; the matching value fields below
     * show each row's current setting.
     */
    private View btnMapType;
    private View btnMapOverlay;
    private View btnShowLocation;
    private View btnDistance;
    private View btnSpeed;
    private View btnTemperature;
    private View btnProfile;
    private View btnSearchOptions;
    private View btnAutoRefresh;
    private View btnShowAds;
    private View btnNearcastToggle;
    private View btnWidgetUpdateInterva;
    private View btnAlertSoundOnOff;
    private View btnAlertSound;
    private View btnPrimaryActivity;
    private View btnNotificationSettings;
    /**
     * Created in onCreateView and null before that. loginSuccess checks it for null before handing
     * it to the alerts sign-in.
     */
    private AlertsViewModel alertsViewModel = null;
    private ListPreference mSearchRadiusPref;
    /**
     * Label views written by AsyncLoadSettings.onPostExecute on every full load and, one key at a
     * time, by the preference change listener while the fragment is started.
     */
    private TypefacedTextView valueMapType;
    private TypefacedTextView valueMapOverlay;
    private TypefacedTextView valueShowLocation;
    private TypefacedTextView valueDistance;
    private TypefacedTextView valueSpeed;
    private TypefacedTextView valueTemperature;
    private TypefacedTextView valueProfile;
    private TypefacedTextView valueSearchOptions;
    private TypefacedTextView valueAutoRefresh;
    private TypefacedTextView valueWidgetUpdateInterval;
    private TypefacedTextView valueAlertSounfOnOff;
    private TypefacedTextView valueAlertSound;
    private TypefacedTextView valuePrimaryActivity;
    private TypefacedTextView valueToggleNearcast;
    private TypefacedTextView valueShowAds;
    /**
     * Holds the username and the member level name on two lines; both parts are empty when signed
     * out.
     */
    private TypefacedTextView valueUserInfo;
    private View divider1;
    private View divider2;
    private TypefacedButton btnFeedback;
    private TypefacedButton btnFeedback2;
    private TypefacedButton btnEnterPromoCode;
    private TypefacedButton btnDeleteAccount;
    private TypefacedButton btnHelpFaq;
    private TypefacedButton btnSignIn;
    private TypefacedButton btnSignInLearnMore;
    private TypefacedButton btnSignOut;
    private TypefacedButton btnUpgradeMembership;
    private LinearLayout btnRate;
    private TypefacedTextView txtLikeUs;
    private TypefacedButton btnPrivacyPolicy;
    private TypefacedButton btnTerms;
    private TypefacedButton btnResetPassword;
    private TypefacedButton btnDisclaimer;
    private TypefacedButton btnRateText;
    private TypefacedTextView accountInfo;
    /**
     * The spinner and the content view are toggled together: spinner shown and content hidden
     * while AsyncLoadSettings runs, the reverse when it finishes.
     */
    private ProgressBar detailSpinningWheel;
    private View container;
    private View notificationSettingsDivider;
    private View notificationSoundOnDivider;
    private View notificationSoundDivider;


    private RingtonePreference mRingtonePreference;

    /**
     * Holds the most recently started load. Each loadPreferencesData call replaces it without
     * stopping an earlier task.
     */
    private AsyncLoadSettings asyncTask;

    /**
     * Visible only when the last load found a non-empty username.
     */
    private View logoutBlock;

    /**
     * Rebuilt from comma-separated preferences by loadFeatureAvailability on every settings load.
     * The lists are static, so all instances share them, and each load replaces them with new list
     * objects; code still holding an old reference keeps seeing the old contents.
     */
    public static ArrayList<String> sstArrayList;
    public static ArrayList<String> adsArrayList;
    public static ArrayList<String> chartsArrayList;

    /**
     * Starts as "-1" and is overwritten with the signed-in user's level whenever a load runs while
     * signed in.
     */
    private String memberLevel = "-1";


    /**
     * Filled in doInBackground from the package info. On any lookup failure version becomes "Not
     * Found", while versionCode keeps whatever it held before.
     */
    private String version;
    private int versionCode;

    /**
     * Turns a "level" extra into a membership_level extra on an intent for
     * MembershipMatrixActivity, choosing among three fixed values.
     */
    private BroadcastReceiver learnMoreReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the fragment is detached are dropped, since
            // getActivity() would then return null.
            if (!isAdded()) return;

            // A broadcast without a "level" extra causes no action.
            if (intent.getStringExtra("level") != null) {
                Intent upgradeIntent = new Intent(getActivity(), MembershipMatrixActivity.class);
                String level = intent.getStringExtra("level");

                // The comparison ignores case, so "PLUS" or "Plus" takes this branch. Any level
                // that is neither plus nor pro gets the last value.
                if (level.equalsIgnoreCase("plus")) {
                    upgradeIntent.putExtra("membership_level", "46");
                } else if (level.equalsIgnoreCase("pro")) {
                    upgradeIntent.putExtra("membership_level", "49");
                } else {
                    upgradeIntent.putExtra("membership_level", "56");
                }
            }
        }

    };

    /**
     * Held in a field because SharedPreferences keeps change listeners only weakly. It is
     * registered in onStart and removed in onStop. Each recognised key selects its label view, the
     * default used when the key is missing, and the label and code arrays passed to
     * getReadableValue; the shared block at the end then writes the label.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // A change delivered after detach is ignored, because getReadableValue calls
            // getResources(), which needs an attached fragment.
            if (!isAdded()) {
                return;
            }

            // textView stays null for keys that have no row here, and that skips the shared update
            // at the end. readableId and valueId are only read when textView is set.
            TypefacedTextView textView = null;
            String defaultValue = null;
            int readableId = -1;
            int valueId = -1;

            // Keys are matched ignoring case, and each branch uses the same defaults as
            // doInBackground, so a missing key shows the same label on both paths.
            if ("map_type".equalsIgnoreCase(key)) { // Map Type
                textView = valueMapType;
                defaultValue = "satellite";
                readableId = R.array.PrefMapType;
                valueId = R.array.PrefMapTypeValues;
            } else if ("map_overlay".equalsIgnoreCase(key)) { // Map Overlay
                textView = valueMapOverlay;
                defaultValue = "none";
                readableId = R.array.PrefMapOverlay;
                valueId = R.array.PrefMapOverlayValues;
            } else if ("map_location".equalsIgnoreCase(key)) { // Last Location
                textView = valueShowLocation;
                defaultValue = "1";
                readableId = R.array.PrefYesNo;
                valueId = R.array.PrefShowAdsValues;
            } else if ("distance_unit".equalsIgnoreCase(key)) { // Distance Units
                textView = valueDistance;
                defaultValue = "km";
                readableId = R.array.PrefDistanceUnits;
                valueId = R.array.PrefDistanceUnitsValues;
            } else if ("wind_speed_unit".equalsIgnoreCase(key)) { // Wind Speed Units
                textView = valueSpeed;
                defaultValue = "kph";
                readableId = R.array.PrefWindSpeedUnits;
                valueId = R.array.PrefWindSpeedUnitsValues;
            } else if ("temperature_unit".equalsIgnoreCase(key)) { // Temperature Units
                textView = valueTemperature;
                defaultValue = "C";
                readableId = R.array.PrefTemperatureUnits;
                valueId = R.array.PrefTemperatureUnitsValues;
            } else if ("profile_view_state".equalsIgnoreCase(key)) { // Profile Order
                textView = valueProfile;
                defaultValue = "5";
                readableId = R.array.PrefFavoritesOrder;
                valueId = R.array.PrefFavoritesOrderValues;
            } else if ("search_options".equalsIgnoreCase(key)) { // Search Options
                textView = valueSearchOptions;
                defaultValue = "wind_list";
                readableId = R.array.PrefSearchOptions;
                valueId = R.array.PrefSearchOptionsValues;
            } else if ("auto_refresh".equalsIgnoreCase(key)) { // Auto Refresh
                textView = valueAutoRefresh;
                defaultValue = "15";
                readableId = R.array.PrefAutoRefresh;
                valueId = R.array.PrefAutoRefreshValues;
            } else if ("widget_update_interval".equalsIgnoreCase(key)) { // Widget Update Interval
                textView = valueWidgetUpdateInterval;
                defaultValue = "60";
                readableId = R.array.PrefWidgetInterval;
                valueId = R.array.PrefWidgetIntervalValues;
            } else if ("push_sound_on".equalsIgnoreCase(key)) { // Alert Sound On/Off
                textView = valueAlertSounfOnOff;
                defaultValue = "1";
                readableId = R.array.PrefYesNo;
                valueId = R.array.PrefShowAdsValues;
            } else if ("show_ads".equalsIgnoreCase(key)) { // Show Ads
                textView = valueShowAds;
                defaultValue = "1";
                readableId = R.array.PrefAds;
                valueId = R.array.PrefShowAdsValues;
            } else if ("show_nearcast_toggle".equalsIgnoreCase(key)) { // Nearcast Toggle
                textView = valueToggleNearcast;
                defaultValue = "1";
                readableId = R.array.PrefNearcast;
                valueId = R.array.PrefToggleNearcastValues;
            } else if ("primary_activity".equalsIgnoreCase(key)) { // Primary Activity
                // Shown as stored, without a readable mapping
                String value = getValue(sharedPreferences, key, "Fish");
                // The row is written directly here, so textView stays null and the shared block
                // below does nothing for this key.
                setText(valuePrimaryActivity, value);
            }

            // Example: suppose auto_refresh changes to "30" and "30" sits third in
            // PrefAutoRefreshValues. The third PrefAutoRefresh label is shown. A code not found
            // there shows the first label instead.
            if (textView != null) {
                Log.d("set text", getValue(sharedPreferences, key, defaultValue));
                Log.d("set text", getReadableValue(getValue(sharedPreferences, key, defaultValue), readableId, valueId));

                String readableValue = getReadableValue(getValue(sharedPreferences, key, defaultValue), readableId, valueId);
                setText(textView, readableValue);
            }
        }

        // Returns the stored string in lower case, or the lowercased default when the key is
        // absent. If lowercasing throws, a second read returns the value unchanged.
        private String getValue(SharedPreferences sharedPreferences, String key, String defaultValue) {

            String value = null;

            try {
                value = sharedPreferences.getString(key, defaultValue).toLowerCase();
            } catch (Exception e) {
                value = sharedPreferences.getString(key, defaultValue); // Fall back to the value as stored
            }

            return value;
        }

        // Skips the update when the label view is null, for example when findViewById did not find
        // it in the layout.
        private void setText(TextView textView, String text) {

            if (textView == null) {
                return;
            }

            textView.setText(text);
        }

    };

    /**
     * Shared by every row and button wired in onCreateView. It dispatches on the clicked view's
     * id, and each case either opens a screen or starts an intent.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btnUpgradeMembership: {
                    // Opens the purchase screen without a network check, unlike the learn-more
                    // button below it.
                    Intent intent = new Intent(getActivity(), SignUpActivityIAP.class);
                    getActivity().startActivity(intent);
                    break;
                }

                case R.id.btnSignInLearnMore: {
                    // Without a connection, only a toast is shown and no screen opens.
                    if (Util.isNetworkConnected(getActivity())) {
                        final Intent intent = new Intent(getActivity(), SignUpActivityIAP.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case R.id.btnSignOut: {
                    createSignOutdialog();
                    mShowDialog = 2;

                    break;
                }

                case R.id.btnSignIn: {
                    showSignInDialog();
                    break;
                }

                case R.id.btnEnterPromoCode: {
                    if (Util.isNetworkConnected(getActivity())) {
                        // The promo dialog is built on the first tap and reused on later taps;
                        // mDialogPromo must be set before show() is called.
                        if (mDialogPromo == null) {
                            setupPromoCodeDialog();
                        }

                        mDialogPromo.show();
                        mShowDialog = 3;
                    } else {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }

                    break;
                }

                case R.id.btnDeleteAccount: {
                    // Account management opens as a sub-screen through the inherited addFragment.
                    addFragment(new ManageAccountFragment());
                    break;
                }

                case R.id.btnFeedbackAndQuestions: {
                    // Both feedback buttons open the same feedback_url page in whichever app
                    // handles ACTION_VIEW for it.
                    String startPage = getString(R.string.feedback_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(startPage));
                    startActivity(intent);
                    break;
                }

                case R.id.btnFeedbackAndQuestions2: {
                    String startPage = getString(R.string.feedback_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(startPage));
                    startActivity(intent);
                    break;
                }
                // FAQ, terms, privacy and disclaimer each open their own resource URL the same way
                // the feedback buttons do.
                case R.id.btnHelpFaq: {
                    String startPage = getString(R.string.faq_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(startPage));
                    startActivity(intent);
                    break;
                }

                case R.id.btnTermsAndConditions: {
                    String term_policy = getString(R.string.TermsURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(term_policy));
                    startActivity(intent);
                    break;
                }

                case R.id.btnPrivacyPolicy: {
                    String privacy_policy = getString(R.string.PrivacyURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(privacy_policy));
                    startActivity(intent);
                    break;
                }

                case R.id.btnDisclaimer: {
                    String disclaimer = getString(R.string.DisclaimerURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(disclaimer));
                    startActivity(intent);
                    break;
                }

                case R.id.btnMapType: {
                    // Each preference row opens its own sub-screen. A value saved there reaches
                    // this screen through the change listener while started, or otherwise on the
                    // next full load.
                    addFragment(new MapTypeFragment());
                    break;
                }

                case R.id.btnMapOverlay: {
                    addFragment(new MapOverlayFragment());
                    break;
                }

                case R.id.btnShowLocationOnMap: {
                    addFragment(new MapLocationFragment());
                    break;
                }

                case R.id.btnDistance: {
                    addFragment(new DistanceFragment());
                    break;
                }

                case R.id.btnSpeed: {
                    addFragment(new SpeedFragment());
                    break;
                }

                case R.id.btnTemperature: {
                    addFragment(new TemperatureFragment());
                    break;
                }

                case R.id.btnProfile: {
                    addFragment(new ProfileFragment());
                    break;
                }

                case R.id.btnSearchOptions: {
                    addFragment(new SearchOptionsUpdateFragment());
                    break;
                }

                case R.id.btnAutoRefresh: {
                    addFragment(new AutoRefreshFragment());
                    break;
                }

                case R.id.btnWidgetUpdateInterval: {
                    addFragment(new WidgetUpdateFragment());
                    break;
                }

                case R.id.btnAlertSoundOnOff: {
                    addFragment(new AlertSoundFragment());
                    break;
                }

                case R.id.btnShowAds: {
                    addFragment(new AdsFragment());
                    break;
                }

                case R.id.btnToggleNearcast: {
                    addFragment(new NearcastToggleFragment());
                    break;
                }

                case R.id.btnPrimaryActivity: {
                    addFragment(new PrimaryActivityFragment());
                    break;
                }

                case R.id.btnAlertSound:

                    // The picker opens only once READ_EXTERNAL_STORAGE is granted. Otherwise the
                    // permission is requested. onRequestPermissionsResult forwards the answer to
                    // the READ_EXTERNAL_STORAGE_REQUEST_CODE case in onActivityResult, which
                    // reopens the picker after a grant.
                    if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // You can directly ask for the permission.
                        SettingsFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    } else {
                        // continue with opening ringtone picker
                        Uri uri = null;
                        // A saved sound is passed as the picker's current selection; with none
                        // saved, the picker opens with nothing preselected.
                        String alertSound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("push_sound_name", null);
                        if (alertSound != null) {
                            uri = Uri.parse(alertSound);
                        }

                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        // The Silent entry is hidden and the system default entry is offered, and
                        // only notification sounds are listed.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION); // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM, TYPE_ALL
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                        // Started through the activity with RINGTONE_REQUEST_CODE; the
                        // RINGTONE_REQUEST_CODE case in onActivityResult reads the picked URI.
                        getActivity().startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                    }

                    break;

                case R.id.btnNotificationSettings:

                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier
                    // versions go straight to the settings page. On 33 and later, a missing grant
                    // is requested first, and the NOTIFICATIONS_REQUEST_CODE case opens the page
                    // once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (!checkNotificationPermissions()) {
                            SettingsFragment.this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
                        } else {
                            // ACTION_CHANNEL_NOTIFICATION_SETTINGS needs API 26, and onCreateView
                            // shows this row only on O and later. The extras name this package and
                            // the channel whose settings page opens.
                            Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                            notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                            startActivity(notificationSettingsIntent);
                        }
                    } else {
                        // continue with launching settings
                        Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                        startActivity(notificationSettingsIntent);
                    }

                    break;
                case R.id.btn_rate:
                    Uri uri = Uri.parse("market://details?id=com.calvarix.android");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // resolveActivity returns null when no installed app handles market: links. In
                    // that case the tap does nothing instead of throwing
                    // ActivityNotFoundException.
                    if (goToMarket.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(goToMarket);
                    }
                    break;
            }
        }
    };

    /**
     * Inflates the layout, binds every view field and wires clickListener. It also sets up the
     * action bar and shows or hides rows by sign-in state and API level. The setting values
     * themselves are filled in later by loadPreferencesData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView runs for its side effects only; the view it returns is
        // discarded in favour of the settings layout.
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);


        // factory.create builds a new AlertsViewModel each time this runs, rather than fetching
        // one retained by a ViewModelStore.
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());

        alertsViewModel = factory.create(AlertsViewModel.class);

        leftMenuCallListener.onSetMode(SlidingMenu.LEFT);

        detailSpinningWheel = (ProgressBar) rootView.findViewById(R.id.DetailSpinningWheel);
        // this.container is the content view toggled against the spinner. The container parameter
        // is the parent passed in by the framework, which the inflate call uses.
        this.container = rootView.findViewById(R.id.container);

        //Setup UI References
        btnRate = (LinearLayout) rootView.findViewById(R.id.btn_rate);
        txtLikeUs = (TypefacedTextView) rootView.findViewById(R.id.txt_like_us);
        btnSignIn = (TypefacedButton) rootView.findViewById(R.id.btnSignIn);
        btnSignInLearnMore = (TypefacedButton) rootView.findViewById(R.id.btnSignInLearnMore);
        btnEnterPromoCode = (TypefacedButton) rootView.findViewById(R.id.btnEnterPromoCode);
        btnDeleteAccount = (TypefacedButton) rootView.findViewById(R.id.btnDeleteAccount);
        btnFeedback = (TypefacedButton) rootView.findViewById(R.id.btnFeedbackAndQuestions);
        btnFeedback2 = (TypefacedButton) rootView.findViewById(R.id.btnFeedbackAndQuestions2);
        btnHelpFaq = (TypefacedButton) rootView.findViewById(R.id.btnHelpFaq);
        btnTerms = (TypefacedButton) rootView.findViewById(R.id.btnTermsAndConditions);
        btnDisclaimer = (TypefacedButton) rootView.findViewById(R.id.btnDisclaimer);
        btnPrivacyPolicy = (TypefacedButton) rootView.findViewById(R.id.btnPrivacyPolicy);
        btnMapType = (View) rootView.findViewById(R.id.btnMapType);
        btnMapOverlay = (View) rootView.findViewById(R.id.btnMapOverlay);
        btnShowLocation = (View) rootView.findViewById(R.id.btnShowLocationOnMap);
        btnDistance = (View) rootView.findViewById(R.id.btnDistance);
        btnSpeed = (View) rootView.findViewById(R.id.btnSpeed);
        btnTemperature = (View) rootView.findViewById(R.id.btnTemperature);
        btnProfile = (View) rootView.findViewById(R.id.btnProfile);
        btnSearchOptions = (View) rootView.findViewById(R.id.btnSearchOptions);
        btnAutoRefresh = (View) rootView.findViewById(R.id.btnAutoRefresh);
        btnWidgetUpdateInterva = (View) rootView.findViewById(R.id.btnWidgetUpdateInterval);
        btnAlertSoundOnOff = (View) rootView.findViewById(R.id.btnAlertSoundOnOff);
        btnAlertSound = (View) rootView.findViewById(R.id.btnAlertSound);
        btnShowAds = (View) rootView.findViewById(R.id.btnShowAds);
        btnNearcastToggle = (View) rootView.findViewById(R.id.btnToggleNearcast);
        // The Nearcast row shows only for a signed-in user. The check happens once here, so
        // signing in or out later leaves the row as it is until the view is created again.
        if (!RequestManager.getInstance(requireContext()).isSignedIn())
            btnNearcastToggle.setVisibility(View.GONE);
        else btnNearcastToggle.setVisibility(View.VISIBLE);
        btnPrimaryActivity = (View) rootView.findViewById(R.id.btnPrimaryActivity);
        btnNotificationSettings = rootView.findViewById(R.id.btnNotificationSettings);

        valueMapType = (TypefacedTextView) rootView.findViewById(R.id.valueMapType);
        valueMapOverlay = (TypefacedTextView) rootView.findViewById(R.id.valueMapOverlay);
        valueShowLocation = (TypefacedTextView) rootView.findViewById(R.id.valueShowLocationOnMap);
        valueDistance = (TypefacedTextView) rootView.findViewById(R.id.valueDistance);
        valueSpeed = (TypefacedTextView) rootView.findViewById(R.id.valueSpeed);
        valueTemperature = (TypefacedTextView) rootView.findViewById(R.id.valueTemperature);
        valueProfile = (TypefacedTextView) rootView.findViewById(R.id.valueProfile);
        valueSearchOptions = (TypefacedTextView) rootView.findViewById(R.id.valueSearchOptionSettings);
        valueAutoRefresh = (TypefacedTextView) rootView.findViewById(R.id.valueAutoRefresh);
        valueWidgetUpdateInterval = (TypefacedTextView) rootView.findViewById(R.id.valueWidgetUpdateInterval);
        valueAlertSounfOnOff = (TypefacedTextView) rootView.findViewById(R.id.valueAlertSoundOnOff);
        valueAlertSound = (TypefacedTextView) rootView.findViewById(R.id.valueAlertSound);
        valueShowAds = (TypefacedTextView) rootView.findViewById(R.id.valueShowAds);
        valueToggleNearcast = (TypefacedTextView) rootView.findViewById(R.id.valueToggleNearcast);
        valuePrimaryActivity = (TypefacedTextView) rootView.findViewById(R.id.valuePrimaryActivity);

        btnUpgradeMembership = (TypefacedButton) rootView.findViewById(R.id.btnUpgradeMembership);

        btnSignOut = (TypefacedButton) rootView.findViewById(R.id.btnSignOut);
        accountInfo = (TypefacedTextView) rootView.findViewById(R.id.accountInfo);
        valueUserInfo = (TypefacedTextView) rootView.findViewById(R.id.valueUserInfo);
        logoutBlock = rootView.findViewById(R.id.logoutBlock);
        divider1 = rootView.findViewById(R.id.divider1);
        notificationSettingsDivider = rootView.findViewById(R.id.v_notification_settings_divider);
        notificationSoundOnDivider = rootView.findViewById(R.id.v_notification_sound_on_divider);
        notificationSoundDivider = rootView.findViewById(R.id.v_notification_sound_divider);

        //Setup Listeners
        btnRate.setOnClickListener(clickListener);
        txtLikeUs.setOnClickListener(clickListener);
        // The like-us label is formatted with the flavor string resource inserted into like_us.
        txtLikeUs.setText(getString(R.string.like_us, getString(R.string.flavor)));
        btnHelpFaq.setOnClickListener(clickListener);
        btnSignIn.setOnClickListener(clickListener);
        btnSignInLearnMore.setOnClickListener(clickListener);
        btnEnterPromoCode.setOnClickListener(clickListener);
        btnDeleteAccount.setOnClickListener(clickListener);
        btnMapType.setOnClickListener(clickListener);
        btnMapOverlay.setOnClickListener(clickListener);
        btnShowLocation.setOnClickListener(clickListener);
        btnFeedback.setOnClickListener(clickListener);
        btnFeedback2.setOnClickListener(clickListener);
        btnDistance.setOnClickListener(clickListener);
        btnSpeed.setOnClickListener(clickListener);
        btnTemperature.setOnClickListener(clickListener);
        btnProfile.setOnClickListener(clickListener);
        btnSearchOptions.setOnClickListener(clickListener);
        btnAutoRefresh.setOnClickListener(clickListener);
        btnWidgetUpdateInterva.setOnClickListener(clickListener);
        btnAlertSoundOnOff.setOnClickListener(clickListener);
        btnAlertSound.setOnClickListener(clickListener);
        btnShowAds.setOnClickListener(clickListener);
        btnNearcastToggle.setOnClickListener(clickListener);
        btnPrimaryActivity.setOnClickListener(clickListener);
        btnTerms.setOnClickListener(clickListener);
        btnDisclaimer.setOnClickListener(clickListener);
        btnPrivacyPolicy.setOnClickListener(clickListener);
        btnSignOut.setOnClickListener(clickListener);
        btnUpgradeMembership.setOnClickListener(clickListener);
        btnNotificationSettings.setOnClickListener(clickListener);

        // The shared action bar hides its search, refresh, location and filler views and shows
        // only the title; resume() sets the title again on return.
        actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
        actionBarHolder.refresh.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText(getString(R.string.setup_and_help));

        fixBackgroundRepeat(rootView);

        // Ensure tokens and prefs are up to date
        if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getBoolean("refresh_settings", false) == false) {
            // new Handler() binds to the calling thread's looper, which for onCreateView is the
            // main thread, so both runnables run on the UI thread.
            Handler memberIdHandler = new Handler();
            Handler settingHandler = new Handler();

            // The token check runs at 200 ms and the load at 1700 ms, giving the check a head
            // start before preferences are read. Each runnable bails out if the fragment was
            // detached in the meantime.
            memberIdHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                }
            }, 200);

            settingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    leftMenuCallListener.onUpdateTop();
                    loadPreferencesData();
                }
            }, 1700);
        }

        // Primary activity option is hidden
        btnPrimaryActivity.setVisibility(View.GONE);
        divider2 = rootView.findViewById(R.id.vPrimaryActivityDivider);
        divider2.setVisibility(View.GONE);

        //Optional for Alert Sound / Notification Settings based off of Android Version / Restrictions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSoundDivider.setVisibility(View.GONE);
            notificationSoundOnDivider.setVisibility(View.GONE);
            btnAlertSound.setVisibility(View.GONE);
            btnAlertSoundOnOff.setVisibility(View.GONE);
            btnNotificationSettings.setVisibility(View.VISIBLE);
            notificationSettingsDivider.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Registration here is paired with removal in onStop, so rows react to preference changes only
     * between the two calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing unless the inherited actionBarHolder and its title exist. If refresh_settings
     * is set, it hides the content behind the spinner, checks the token at 3 s and reloads at 4.5
     * s.
     */
    @Override
    public void resume() {
        if (actionBarHolder != null && actionBarHolder.title != null) {
            actionBarHolder.title.setText(getString(R.string.setup_and_help));

            // Ensure tokens and prefs are up to date if coming from another activity
            if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getBoolean("refresh_settings", false) == true) {
                // The handlers are bound to the main looper explicitly, so the posted work runs on
                // the UI thread whichever thread calls resume().
                Handler memberIdHandler = new Handler(Looper.getMainLooper());
                Handler settingHandler = new Handler(Looper.getMainLooper());

                showProgressBar();
                // The content is hidden right away rather than when the load starts, so only the
                // spinner shows during the 4.5 s wait.
                detailSpinningWheel.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);

                // The token check at 3 s comes before the load at 4.5 s, and each bails out if the
                // fragment is detached by then.
                memberIdHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                    }
                }, 3000);

                settingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        // When the member id is "-1", another token check runs just before the
                        // load. Both branches then update the menu top and reload the settings.
                        if (RequestManager.getInstance(getContext()).getUser().getMemberId().equalsIgnoreCase("-1")) {
                            RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                            leftMenuCallListener.onUpdateTop();
                            loadPreferencesData();
                        } else {
                            leftMenuCallListener.onUpdateTop();
                            loadPreferencesData();
                        }
                    }
                }, 4500);

                // The flag is cleared at once rather than after the timers fire, so a repeated
                // resume() within those 4.5 s schedules nothing more.
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putBoolean("refresh_settings", false).apply();
            }
        }
    }

    /**
     * Maps a stored code to its label by position, because apiStringsId and readableTextId name
     * parallel arrays. The code is lowercased and looked up in the code array as it stands, and a
     * code that is absent yields the first label. Example: with codes {"15","30"} and labels {"15
     * min","30 min"}, "30" gives index 1 and "30 min", while "45" falls back to index 0 and "15
     * min". A null code throws, and the label array must be at least as long as the code array.
     */
    private String getReadableValue(String apiString, int readableTextId, int apiStringsId) {

        String cleaned = apiString.toLowerCase();
        List<String> apiStrings = Arrays.asList(getResources().getStringArray(apiStringsId));
        List<String> readableStrings = Arrays.asList(getResources().getStringArray(readableTextId));


        int index = apiStrings.indexOf(cleaned);
        index = (index == -1) ? 0 : index;
        return readableStrings.get(index);

    }

    /**
     * READ_MEDIA_AUDIO from API 33; before it, where that permission is unknown, the
     * READ_EXTERNAL_STORAGE that the sound row asks for.
     */
    private boolean checkRingtonePermissions() {
        // Check if the permission has been granted
        return ActivityCompat.checkSelfPermission(requireActivity(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called only on API 33 and later, where POST_NOTIFICATIONS exists as a runtime permission.
     */
    private boolean checkNotificationPermissions() {
        // Check if the permission has been granted
        return ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles the ringtone picker result and, through onRequestPermissionsResult, every permission
     * answer. Permission answers always arrive with RESULT_OK and an empty Intent, which is why
     * each permission case checks the grant itself before acting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // The picked sound is saved and shown only if checkRingtonePermissions() holds;
            // otherwise that permission is requested below.
            case RINGTONE_REQUEST_CODE:

                // A cancelled picker returns a result other than RESULT_OK and changes nothing.
                if (resultCode == Activity.RESULT_OK) {

                    // Give the user a chance to continue (only if they've given permissions)
                    if (checkRingtonePermissions()) {

                        // Get the Uri of the selected file
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        // The picker may return no URI; the saved sound and its label are then
                        // left as they were.
                        if (uri != null) {
                            // commit() writes synchronously, so the new URI is stored before the
                            // title is shown. The change listener has no branch for
                            // push_sound_name, which is why the label is set here directly.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", uri.toString()).commit();
                            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                            String title = ringtone.getTitle(getActivity());
                            valueAlertSound.setText(title);
                        }
                        // Returning here after a granted check means the requests below run only
                        // when the check fails, and in that case the picked sound is not saved.
                        return;
                    }

                    // Request permissions for Android 13+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33 and later, audio access needs READ_MEDIA_AUDIO, and the answer
                        // comes back under READ_MEDIA_REQUEST_CODE.
                        SettingsFragment.this.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_MEDIA_REQUEST_CODE);
                    } else {
                        // Prompt user -- this app requires a permission to use the ringtone picker
                        SettingsFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                }
                break;

            // Reached from onRequestPermissionsResult after the notification prompt. A denial
            // fails the check below and leaves the user on this screen.
            case NOTIFICATIONS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    // Give the user a chance to continue (only if they've given permissions)
                    if (getContext() != null && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {

                        // Continue with notification settings after granting
                        Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                        startActivity(notificationSettingsIntent);
                    }
                }

                break;

            case READ_MEDIA_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {

                    // Give the user a chance to continue (only if they've given permissions)
                    if (getContext() != null && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)) {

                        // Get the Uri of the selected file
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", uri.toString()).commit();
                            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                            String title = ringtone.getTitle(getActivity());
                            valueAlertSound.setText(title);
                        }
                    }
                }
                break;

            // After READ_EXTERNAL_STORAGE is granted, the picker opens again with the same extras
            // as the click path, so a grant leads straight into choosing a sound.
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {

                    // Give the user a chance to continue (only if they've given permissions)
                    if (getContext() != null && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                        // Continue using the ringtone picker
                        Uri uri = null;
                        String alertSound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("push_sound_name", null);
                        if (alertSound != null) {
                            uri = Uri.parse(alertSound);
                        }

                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION); // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM, TYPE_ALL
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                        getActivity().startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                    }
                }

                break;
        }
    }

    /**
     * Permission answers come here, not to onActivityResult: its cases for them run, each
     * checking the grant itself (the answer carries no picked sound).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
    }

    private void deleteAccount() {
    }

    /**
     * Refreshes the token asynchronously and updates the menu top when that completes. Meanwhile
     * it hides the progress bar and reloads the settings immediately, without waiting. Finally, if
     * the view model and activity both exist, it passes them to
     * AlertsManagerKt.getLocationAndSignIn.
     */
    @Override
    public void loginSuccess() {

        // Update member ids
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                leftMenuCallListener.onUpdateTop();
            }
        });

        hideProgressBar();
        loadPreferencesData();

        // getLocationAndSignIn needs both an activity and the view model; with either missing, the
        // alerts step is skipped.
        if (alertsViewModel != null && this.getActivity() != null) {
            AlertsManagerKt.getLocationAndSignIn(this.getActivity(), alertsViewModel);
        }
    }

    /**
     * A failed login still reloads, which rebuilds the account block from the current sign-in
     * state and clears the spinner in onPostExecute.
     */
    @Override
    public void loginFailed() {
        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * Follows the same steps as loginSuccess but without the alerts step. The reload rebuilds the
     * account block from the sign-in state as it stands after logout.
     */
    @Override
    public void logoutSuccess() {

        // Update member ids
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {

            @Override
            public void onComplete() {
                leftMenuCallListener.onUpdateTop();
            }

        });

        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * Each call starts a new AsyncLoadSettings on the thread pool executor. Calls close together,
     * such as a delayed load and a login callback, can therefore run in parallel, and each
     * rewrites the rows when it finishes.
     */
    @Override
    public void loadPreferencesData() {
        asyncTask = new AsyncLoadSettings();
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void) null);
    }

    /**
     * Reads every preference and the account data in doInBackground and converts codes to labels
     * there. It returns the labels keyed by preference name, and onPostExecute applies them on the
     * main thread.
     */
    private class AsyncLoadSettings extends
            AsyncTask<Void, Void, HashMap<String, String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background work starts, and hides the settings
            // content behind the spinner until onPostExecute reverses it.
            showProgressBar();
            detailSpinningWheel.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            // Stop if the fragment is no longer attached

            if (!isAdded()) {
                // Stops before getResources() and getActivity() are used on a detached fragment.
                return null;
            }

           // Runs first, so the shared feature lists are rebuilt before the rows are shown.
           loadFeatureAvailability();

            // Preferences are read through the application instance, not the activity. The
            // defaults here match those in the change listener, so a missing key shows the same
            // label on both paths.
            String mapType = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_type", "satellite");
            String mapOverlay = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_overlay", "none");
            String showLastLocation = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_location", "1");
            String showVs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_vs", "1");
            String distanceUnits = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("distance_unit", "km");
            String windSpeedUnits = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph");
            String temperatureUnits = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temperature_unit", "C");
            String profileOrder = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("profile_view_state", "5");
            String searchOrder = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("sort_order_search", "5");
            String searchOptions = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("search_options", "wind_list");
            String autoRefresh = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("auto_refresh", "15");
            String widgetUpdateInterval = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("widget_update_interval", "60");
            String pushSoundOn = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_on", "1");
            String showAds = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_ads", "1");
            String showNearcastToggle = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1");
            Uri alertSound = Uri.parse(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_name", ""));
            Ringtone ringtone = RingtoneManager.getRingtone(CalvaRixApplication.getInstance(), alertSound);
            // When getRingtone returns null for the saved URI, the row shows "Unknown".
            String pushSoundName = (ringtone != null) ? ringtone.getTitle(CalvaRixApplication.getInstance()) : "Unknown";
            String primaryActivity = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish");
            String userInfoTxt = "";
            String userLevel = "";
            String trialMsg = "";
            // Get App Version

            //noinspection TryWithIdenticalCatches
            try {
                // The package info is looked up twice, once for the name and once for the code.
                // The catch blocks set only version, so versionCode keeps its earlier value.
                version =
                        getActivity().getPackageManager().getPackageInfo(
                                CalvaRixApplication.getInstance().getPackageName(), 0).versionName;
               versionCode = getActivity().getPackageManager().getPackageInfo(
                        CalvaRixApplication.getInstance().getPackageName(), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                version = "Not Found";
            }

            catch (Exception e) {
                version = "Not Found";
            }

            // All three account strings stay empty when signed out. onPostExecute uses the empty
            // username to choose the signed-out layout.
            if (CalvaRixApplication.getInstance() != null && RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
                User user = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser();
                userInfoTxt = user.getUsername();
                // The accounts the purchase screen makes for a buyer without one (SignUpActivityIAP) are
                // shown as "Not Set" rather than as is.
                userInfoTxt = (userInfoTxt.contains("@android.example")) ? "Not Set" : userInfoTxt;
                userLevel = user.getMemberLevelName();
                memberLevel = user.getMemberLevel();
                trialMsg = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("trial_msg", "");
                trialMsg = (trialMsg.equals("unavailable")) ? "" : trialMsg;
            }

            // Get Readable Text
            String mapTypeText = getReadableValue(mapType, R.array.PrefMapType, R.array.PrefMapTypeValues);
            // Labels are computed here on the worker thread, using the same array pairs the change
            // listener uses, so both paths show the same text for the same code.
            String mapOverlayText = getReadableValue(mapOverlay, R.array.PrefMapOverlay, R.array.PrefMapOverlayValues);
            String showLastLocationText = getReadableValue(showLastLocation, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            String showVsText = getReadableValue(showVs, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            String distanceUnitsText = getReadableValue(distanceUnits, R.array.PrefDistanceUnits, R.array.PrefDistanceUnitsValues);
            String windSpeedUnitsText = getReadableValue(windSpeedUnits, R.array.PrefWindSpeedUnits, R.array.PrefWindSpeedUnitsValues);
            String temperatureUnitsText = getReadableValue(temperatureUnits, R.array.PrefTemperatureUnits, R.array.PrefTemperatureUnitsValues);
            String profileOrderText = getReadableValue(profileOrder, R.array.PrefFavoritesOrder, R.array.PrefFavoritesOrderValues);
            String searchOrderText = getReadableValue(searchOrder, R.array.PrefSearchOrder, R.array.PrefSearchOrderValues);
            String searchOptionsText = getReadableValue(searchOptions, R.array.PrefSearchOptions, R.array.PrefSearchOptionsValues);
            String autoRefreshText = getReadableValue(autoRefresh, R.array.PrefAutoRefresh, R.array.PrefAutoRefreshValues);
            String widgetUpdateIntervalText = getReadableValue(widgetUpdateInterval, R.array.PrefWidgetInterval, R.array.PrefWidgetIntervalValues);
            String showAdsText = getReadableValue(showAds, R.array.PrefAds, R.array.PrefShowAdsValues);
            String showNearcastToggleText = getReadableValue(showNearcastToggle, R.array.PrefNearcast, R.array.PrefToggleNearcastValues);
            String pushSoundOnText = getReadableValue(pushSoundOn, R.array.PrefYesNo, R.array.PrefShowAdsValues);

            // Store into HashMap
            HashMap<String, String> values = new HashMap<>();
            // Keys mirror the preference names, plus username, memberlevel and userinfo for the
            // account block.
            values.put("map_type", mapTypeText);
            values.put("map_overlay", mapOverlayText);
            values.put("map_location", showLastLocationText);
            values.put("map_vs", showVsText);
            values.put("distance_unit", distanceUnitsText);
            values.put("wind_speed_unit", windSpeedUnitsText);
            values.put("temperature_unit", temperatureUnitsText);
            values.put("profile_view_state", profileOrderText);
            values.put("sort_order_search", searchOrderText);
            values.put("search_options", searchOptionsText);
            values.put("auto_refresh", autoRefreshText);
            values.put("widget_update_interval", widgetUpdateIntervalText);
            values.put("push_sound_on", pushSoundOnText);
            values.put("push_sound_name", pushSoundName);
            values.put("primary_activity", primaryActivity);
            values.put("show_ads", showAdsText);
            values.put("show_nearcast_toggle", showNearcastToggleText);
            values.put("username", userInfoTxt);
            values.put("memberlevel", userLevel);
            values.put("userinfo", trialMsg);

            return values;
        }

        /**
         * Applies the labels, picks the signed-in or signed-out layout, refreshes the account
         * text, restores the content and logs the screen view.
         */
        @Override
        protected void onPostExecute(HashMap<String, String> values) {
            super.onPostExecute(values);

            // Skips all view updates if the fragment was detached while loading.
            if (!isAdded()) {
                return;
            }

            valueMapType.setText(values.get("map_type"));
            valueMapOverlay.setText(values.get("map_overlay"));
            valueShowLocation.setText(values.get("map_location"));
            valueDistance.setText(values.get("distance_unit"));
            valueSpeed.setText(values.get("wind_speed_unit"));
            valueTemperature.setText(values.get("temperature_unit"));
            valueProfile.setText(values.get("profile_view_state"));
            valueSearchOptions.setText(values.get("search_options"));
            valueAutoRefresh.setText(values.get("auto_refresh"));
            valueWidgetUpdateInterval.setText(values.get("widget_update_interval"));
            valueAlertSounfOnOff.setText(values.get("push_sound_on"));
            valueAlertSound.setText(values.get("push_sound_name"));
            valuePrimaryActivity.setText(values.get("primary_activity"));
            valueToggleNearcast.setText(values.get("show_nearcast_toggle"));
            valueShowAds.setText(values.get("show_ads"));


            // Update Member Level Info
            if (TextUtils.isEmpty(values.get("username"))) {
                // Signed-out layout: the sign-in and learn-more buttons and the first divider are
                // shown, while the logout block and delete-account are hidden.
                logoutBlock.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnSignInLearnMore.setVisibility(View.VISIBLE);
                btnDeleteAccount.setVisibility(View.GONE);
                divider1.setVisibility(View.VISIBLE);
            } else {
                // Any non-empty username, including the "Not Set" substitute, selects the
                // signed-in layout.
                logoutBlock.setVisibility(View.VISIBLE);
                btnDeleteAccount.setVisibility(View.VISIBLE);
                btnSignIn.setVisibility(View.GONE);
                btnSignInLearnMore.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }

            // Grab String values
            String userInfoTxt = "";
            String userLevel = "";
            String trialMsg = "";

            // The account text is read again here on the main thread rather than taken from the
            // map, so it reflects the sign-in state at the moment of display.
            if (CalvaRixApplication.getInstance() != null && RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
                User user = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser();
                userInfoTxt = user.getUsername();
                userInfoTxt = (userInfoTxt.contains("@android.example")) ? "Not Set" : userInfoTxt;
                userLevel = user.getMemberLevelName();
                memberLevel = user.getMemberLevel();
                trialMsg = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("trial_msg", "");
                trialMsg = (trialMsg.equals("unavailable")) ? "" : trialMsg;

            }

            // Add user info to view
            valueUserInfo.setText(userInfoTxt + "\n" + userLevel);
            accountInfo.setText(trialMsg);

            // Reverses onPreExecute: the spinner is hidden and the settings content shown again.
            hideProgressBar();
            detailSpinningWheel.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            leftMenuCallListener.onUpdateTop();

            // A screen view and a screen event are logged each time a load completes, so repeated
            // loads log repeatedly.
            if (isAdded() && getContext() != null) {
                AnalyticsHelper.getInstance().logScreenView("Settings", requireContext());
                AnalyticsHelper.getInstance().logScreenEvent("Settings", "Settings", null, null, getContext());
            }
        }
    }

    /**
     * Rebuilds the three shared feature lists from comma-separated preference strings, one list
     * per preference key. It is called from doInBackground before any labels are computed.
     */
    private void loadFeatureAvailability() {

        sstArrayList = new ArrayList<String>();
        adsArrayList = new ArrayList<String>();
        chartsArrayList = new ArrayList<String>();

        // Runs on a worker thread and uses getActivity(), so it depends on the fragment still
        // being attached, which doInBackground checks just before calling it.
        String sstArrStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sstArrayList", "");
        String adsArrStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("adsArrayList", "");
		String chartsArrStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chartsArrayList",
				"");

        Log.d("sst_arraylist", sstArrStr);
        String[] sstArr = sstArrStr.split(",");
        sstArrayList.clear();
        // The blank check keeps an empty preference from adding a single empty entry. For example,
        // "a,b" yields two entries, and items are not trimmed, so "a, b" yields "a" and " b".
        if (sstArrStr.trim().length() > 0) {
            for (int i = 0; i < sstArr.length; i++) {
                Log.d("CalvaRix", sstArr[i] + "");
                sstArrayList.add(sstArr[i]);
            }
        }

        Log.d("ads_arraylist", adsArrStr);
        String[] adsArr = adsArrStr.split(",");
        adsArrayList.clear();
        if (adsArrStr.trim().length() > 0) {
            for (int i = 0; i < adsArr.length; i++) {
                Log.d("CalvaRix", adsArr[i] + "");
                adsArrayList.add(adsArr[i]);
            }
        }

        Log.d("charts_arraylist", chartsArrStr);
        String[] chartsArr = chartsArrStr.split(",");
        chartsArrayList.clear();
        if (chartsArrStr.trim().length() > 0) {
            for (int i = 0; i < chartsArr.length; i++) {
                Log.d("CalvaRix", chartsArr[i] + "");
                chartsArrayList.add(chartsArr[i]);
            }
        }
    }


}
