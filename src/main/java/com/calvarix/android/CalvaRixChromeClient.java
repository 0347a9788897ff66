/*
 * Bridges a WebView page to native code: the page sends commands through JavaScript alert() calls.
 * onJsAlert splits each message on commas, dispatches on the first field, and swallows the alert
 * for every command it recognises. Handlers store values in shared preferences, open screens such
 * as sign-up, a Play Store listing or spot detail, show DialogUtils login and upgrade dialogs, or
 * rebroadcast a storm id locally. Spot detail takes two steps: the id is looked up asynchronously
 * through RequestManager, and spotSetRequestListener then starts SpotDetailActivity for a result
 * with the first spot returned.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.GraphModelIdPreferences;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CalvaRixChromeClient extends WebChromeClient {
    /**
     * Used to start activities and build the alerts view model; several paths check it for null
     * first.
     */
    private final Activity activity;

    public CalvaRixChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // the message is a comma-separated command followed by its arguments
        String[] arr = message.split(",");
        Log.d("CustomChromeClient", "Complete report message: " + message);
        Log.d("CustomChromeClient", "Message split " + arr);
        // String.split drops trailing empty fields, so a message made only of commas, such as
        // ",,", gives a length-0 array and falls through to the default handling.
        if (arr.length > 0) {
            switch (arr[0]) {
                case "membership-required":
                    showMembershipDialog(view);
                    break;
                case "learnmore":
                    view.getContext().startActivity(new Intent(view.getContext(), SignUpActivityIAP.class));
                    break;
                case "login":
                    showLoginDialog(view);
                    break;
                case "detailclicked":
                    // For example "detailclicked,123" looks up spot 123.
                    openSpotDetailActivity(view.getContext(), arr);
                    break;
                case "membership":
                    // "membership,123" opens spot 123, while "membership" alone or with more
                    // fields shows the upgrade dialog.
                    if (arr.length == 2) {
                        openSpotDetailActivity(view.getContext(), arr);
                    } else {
                        showMembershipDialog(view);
                    }
                    break;
                // Accepted with no action, but the alert is still consumed below.
                case "mapchanged":
                    break;
                case "modelchanged":
                    saveModelId(view.getContext(), arr);
                    break;
                case "nc_wind_data_enabled":
                    saveNcWindDataPreferenceForSpot(view.getContext(), arr);
                    break;
                case "userTipAction":
                    saveTooltipPreference(view.getContext(), arr);
                    break;
                case "graphModelsChanged":
                    saveGraphModels(view.getContext(), arr);
                    break;
                case "gotoapp":
                    openBrandPage(view.getContext(), arr);
                    break;
                case "storm-id":
                    // Only "storm-id,<id>" with exactly one argument is forwarded; other shapes
                    // are consumed silently.
                    if (arr.length == 2) {
                        showStormTracker(view.getContext(), arr[1]);
                    }
                    break;
                default:
                    // Unrecognised commands go to the base WebChromeClient, which returns false so
                    // the WebView shows its own alert dialog.
                    return super.onJsAlert(view, url, message, result);
            }

            // Completing the JsResult lets the page's alert() call return. Returning true tells
            // the WebView the alert was handled, so no dialog appears.
            result.cancel();
            return true;
        }

        return super.onJsAlert(view, url, message, result);
    }

    /**
     * Uses the spot name stored under "complete_report_spot_name" as the key. For example,
     * "nc_wind_data_enabled,true" with the name "Beach" stores "Beach" -> "true". An empty name
     * stores nothing, and commit writes synchronously.
     */
    private void saveNcWindDataPreferenceForSpot(Context context, String[] arr) {
        if (arr.length == 2) {
            String spotName = PreferenceManager.getDefaultSharedPreferences(context).getString("complete_report_spot_name", "");
            if (spotName.length() > 0) {
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit()
                        .putString(spotName, arr[1])
                        .commit();
            }
        }
    }

    /**
     * Reads the stored JSON map, starting from "{}" when absent. For example,
     * "userTipAction,dismiss,mapTip" sets "mapTip" to "false" and writes back {"mapTip":"false"};
     * any action other than dismiss is ignored.
     */
    private void saveTooltipPreference(Context context, String[] arr) {
        if (arr.length == 3 && arr[1].equals("dismiss")) {
            String stringTooltips = PreferenceManager.getDefaultSharedPreferences(context).getString("complete_report_tooltips", "{}");
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> map;
            Gson gson = new Gson();
            map = gson.fromJson(stringTooltips, type);
            map.put(arr[2].toString(), "false");
            String json = new Gson().toJson(map);
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putString("complete_report_tooltips", json)
                    .apply();
        }
    }

    /**
     * The spot id must parse as an int; "detailclicked,abc" only logs the NumberFormatException
     * and sends no request. The result arrives in spotSetRequestListener.
     */
    private void openSpotDetailActivity(Context context, String[] arr) {
        if (arr.length == 2) {
            try {
                int spotId = Integer.parseInt(arr[1]);
                RequestManager.getInstance(context).getSpotByIdAsync(spotId, spotSetRequestListener);
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "openSpotDetailActivity", e);
            }
        }
    }

    @SuppressWarnings("unused")
    private void saveLatLon(Context context, String[] arr) {
        if (arr.length == 4) {
            try {
                PreferenceUtils.saveLatLonPreference(context, Double.parseDouble(arr[1]), Double.parseDouble(arr[2]), Integer.parseInt(arr[3]));
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "saveLatLon: ", e);
            }
        }
    }

    /**
     * arr[1] is the key and the remaining fields are joined back with commas. For example,
     * "graphModelsChanged,12,3,5" saves "3,5" under "12", and "graphModelsChanged,12" saves an
     * empty string.
     */
    private void saveGraphModels(Context context, String[] arr) {
        GraphModelIdPreferences preferences = new GraphModelIdPreferences(context);
        try {
            if (arr.length >= 2) {
                String modelIds = String.join(",", Arrays.copyOfRange(arr, 2, arr.length));
                Log.d("CustomChromeClient", "Saving model ids: " + modelIds);
                preferences.saveGraphModelIds(arr[1], modelIds);
            }

        } catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("CustomChromeClient", "saveGraphModelIds: ", e);
        }
    }

    /**
     * Needs exactly two integer arguments; "modelchanged,12,3" calls saveModelId(12, 3), and
     * non-numeric values are only logged.
     */
    private void saveModelId(Context context, String[] arr) {
        SpotForecastIdPreferences preferences = new SpotForecastIdPreferences(context);
        if (arr.length == 3) {
            try {
                preferences.saveModelId(Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "saveModelId: ", e);
            }
        }
    }

    /**
     * Tries a market: URI first and falls back to the https Play Store page when no app handles
     * it. The outer catch logs any other failure, including a fallback that also cannot be opened.
     */
    private void openBrandPage(Context context, String[] arr) {
        if (arr.length == 2) {
            try {
                String brandId = arr[1];
                try {//play is installed
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + brandId)));
                } catch (ActivityNotFoundException exception) {//play is not installed
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + brandId)));
                }
            } catch (Exception e) {
                Log.e("CustomChromeClient", "openBrandPage: ", e);
            }
        }
    }

    /**
     * On success the page is reloaded so it reflects the signed-in state. If an activity is
     * present, a new AlertsViewModel is created straight from the application factory and passed
     * to getLocationAndSignIn. The other callbacks do nothing.
     */
    private void showLoginDialog(WebView view) {
        DialogUtils.showLoginDialog(view.getContext(), new IAuthentificationListener() {
            @Override
            public void loginSuccess() {
                view.reload();
                if (activity != null) {
                    AlertsViewModel viewModel = ViewModelProvider
                            .AndroidViewModelFactory.getInstance(activity.getApplication())
                            .create(AlertsViewModel.class);
                    AlertsManagerKt.getLocationAndSignIn(activity, viewModel);
                }
            }

            @Override
            public void loadPreferencesData() {

            }

            @Override
            public void loginFailed() {

            }

            @Override
            public void logoutSuccess() {

            }
        });
    }

    /**
     * The positive button opens the login dialog and the neutral button opens sign-up; any other
     * button just closes the dialog.
     */
    private void showMembershipDialog(final WebView view) {
        DialogUtils.showUpgradeRequiredDialog(view.getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showLoginDialog(view);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(view.getContext(), SignUpActivityIAP.class);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Passes the spot and page 0 as extras. Request code 555 lets the activity's onActivityResult
     * tell this result apart.
     */
    private void startSpotDetailActivity(Context context, Spot spot) {
        Intent intent = new Intent(context, SpotDetailActivity.class);
        intent.putExtra("key_spot_bundle", spot);
        intent.putExtra("KEY_PAGE", 0);

        this.activity.startActivityForResult(intent, 555);
    }

    /**
     * LocalBroadcastManager delivers only inside this process, to receivers registered for the
     * "CURRENT_STORM_ID" action, which read "storm_id".
     */
    private void showStormTracker(Context context , String id) {
        Intent intent = new Intent("CURRENT_STORM_ID");
        intent.putExtra("storm_id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only onSpotsLoaded acts, opening the first spot when the list is non-empty and an activity
     * exists; a failed load does nothing.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onInfoLoaded(double[] info) {

        }

        @Override
        public void onSpotsLoaded(List<Spot> _spots) {
            if (_spots.size() > 0 && activity != null) {
                startSpotDetailActivity(activity, _spots.get(0));
            }
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onSpotLoadFailed() {

        }
    };

}
