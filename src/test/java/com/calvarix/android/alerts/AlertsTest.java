package com.calvarix.android.alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The alerts as a user meets them: the hello at the start, the alerts screens and the spot's star. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlertsTest {

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void startServer() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Lets the main looper run (it gets the answers) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 500) {
                fail("no answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void startApp() {
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signInFromTheMenu(String username, String password) throws InterruptedException {
        activity.findViewById(R.id.btnMenu).performClick();
        activity.findViewById(R.id.left_menu_sign_in).performClick();
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> RequestManager.getInstance(app).isSignedIn());
    }

    private void signIn(String username, String password) throws InterruptedException {
        RequestManager.getInstance(app).signIn(username, password, new IAuthentificationListener() {
            @Override public void loginSuccess() { }
            @Override public void loadPreferencesData() { }
            @Override public void loginFailed() { }
            @Override public void logoutSuccess() { }
        });
        await(() -> RequestManager.getInstance(app).isSignedIn());
    }

    /** The signed-in account's data on the server, as the app's requests get it. */
    private JSONArray server(String call, String list) throws Exception {
        String url = new UrlBuilder(app, "/wxengine/rest/alert/" + call).getURI().toString();
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(list);
        }
    }

    private JSONObject serverAlert(int spotId) throws Exception {
        JSONArray alerts = server("getAlerts", "alerts");
        for (int i = 0; i < alerts.length(); i++) {
            if (alerts.getJSONObject(i).getInt("spot_id") == spotId) {
                return alerts.getJSONObject(i);
            }
        }
        return null;
    }

    private void tapMenuRow(int position) {
        activity.findViewById(R.id.btnMenu).performClick();
        ((ListView) activity.findViewById(R.id.menuList)).getChildAt(position).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the alerts list now on screen: "name|wind range|on or off". */
    private List<String> alertRows() {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.alertsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.alertName)).getText() + "|" + ((TextView) row.findViewById(R.id.alertInfo)).getText()
                    + "|" + (((CompoundButton) row.findViewById(R.id.alertOnOff)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    private String emptyText() {
        return ((TextView) activity.findViewById(R.id.alertsEmpty)).getText().toString();
    }

    @Test
    public void theStartSaysHelloWithTheStoredPlaceAndSigningInLinksThisDeviceToTheAccount() throws Exception {
        prefs.edit().putFloat("last_lat", 38.69f).putFloat("last_lon", -9.42f).commit();
        startApp();
        await(() -> prefs.getInt("alert_device_id", 0) != 0);

        signInFromTheMenu("finn", "gust987");
        // finn's devices: the ones other runs of the app linked, and this one
        JSONObject[] device = new JSONObject[1];
        await(() -> {
            try {
                JSONArray devices = server("getAlertDevices", "alert_devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).getInt("id") == prefs.getInt("alert_device_id", 0)) {
                        device[0] = devices.getJSONObject(i);
                    }
                }
                return device[0] != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(38.69, device[0].getDouble("lat"), 1e-4);
        assertEquals(-9.42, device[0].getDouble("lon"), 1e-4);
    }

    @Test
    public void theHelloTellsTheDevicesLastKnownLocationElseTheStoredPlaceElseNone() {
        AlertsViewModel viewModel = new AlertsViewModel(app);
        assertNull(viewModel.location());
        prefs.edit().putFloat("last_lat", 38.69f).putFloat("last_lon", -9.42f).commit();
        assertArrayEquals(new double[]{38.69, -9.42}, viewModel.location(), 1e-4);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.362);
        here.setLongitude(-8.411);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertArrayEquals(new double[]{43.362, -8.411}, viewModel.location(), 1e-9);
    }
}
