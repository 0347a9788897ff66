/*
 * Exercises the alert features end to end under Robolectric: device registration at start, the
 * view model's choice of location, the alerts list, creating and switching an alert, a range the
 * server refuses, the spot detail's star, and the menu items that need an account. Each test
 * resets state in newRun. Tests that need the UI call startApp themselves, so they can seed
 * preferences or sign in before the activity reads them. Server state is read back through
 * UserSteps.server, and because most effects come from background work, assertions wait with await
 * rather than checking once.
 */
package com.calvarix.android.alerts;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.calvarix.android.UserSteps;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.fragment.SlidingRightMenuFragment;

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

import java.util.ArrayList;
import java.util.List;

/** The alerts as a user meets them: the hello at the start, the alerts screens and the spot's star. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlertsTest {

    private Application app;
    /**
     * These are the default preferences the app reads. Tests write keys such as last_lat or
     * currentSelectedMenuItem here before startApp, so the activity sees them when it is created.
     */
    private SharedPreferences prefs;
    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void newRun() throws ReflectiveOperationException {
        UserSteps.newRun();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Kept apart from newRun so a test can seed preferences or sign in before the activity exists.
     * Tests with no UI, like the view model test, never call it.
     */
    private void startApp() {
        controller = UserSteps.startApp();
        activity = controller.get();
    }

    /**
     * Returns the first server alert whose spot_id matches, or null when none does. Callers read
     * fields straight off the result, so a missing alert surfaces as a NullPointerException inside
     * their await or assertion.
     */
    private JSONObject serverAlert(int spotId) throws Exception {
        JSONArray alerts = UserSteps.server("getAlerts", "alerts");
        for (int i = 0; i < alerts.length(); i++) {
            if (alerts.getJSONObject(i).getInt("spot_id") == spotId) {
                return alerts.getJSONObject(i);
            }
        }
        return null;
    }

    /** The rows of the alerts list now on screen: "name|wind range|on or off". */
    private List<String> alertRows() {
        // Only rows the ListView has laid out are counted, which is why the main looper is idled
        // first so pending adapter changes are drawn.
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
        // Storing a place before start gives registration a location. commit, not apply, makes the
        // values visible before startApp runs.
        prefs.edit().putFloat("last_lat", 38.69f).putFloat("last_lon", -9.42f).commit();
        startApp();
        // A nonzero alert_device_id means the device has been registered, since 0 is the default
        // read when the key is absent.
        await(() -> prefs.getInt("alert_device_id", 0) != 0);

        UserSteps.signInFromTheMenu(activity, "finn", "gust987");
        // finn's devices: the ones other runs of the app linked, and this one
        JSONObject[] device = new JSONObject[1];
        // Linking the device to the account happens in the background after sign-in, so the
        // server's device list is polled until it holds this device's id. The one-element array
        // lets the lambda hand the match out.
        await(() -> {
            try {
                JSONArray devices = UserSteps.server("getAlertDevices", "alert_devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).getInt("id") == prefs.getInt("alert_device_id", 0)) {
                        device[0] = devices.getJSONObject(i);
                    }
                }
                return device[0] != null;
            } catch (Exception e) {
                // The server call throws checked exceptions, so they are rethrown unchecked to fit
                // the lambda await takes.
                throw new AssertionError(e);
            }
        });
        // The place was stored as floats, so the check allows 1e-4 of rounding around 38.69 and
        // -9.42.
        assertEquals(38.69, device[0].getDouble("lat"), 1e-4);
        assertEquals(-9.42, device[0].getDouble("lon"), 1e-4);
    }

    @Test
    public void theHelloTellsTheDevicesLastKnownLocationElseTheStoredPlaceElseNone() {
        // The same instance is asked three times, so location() reads its sources on every call
        // rather than caching the first answer.
        AlertsViewModel viewModel = new AlertsViewModel(app);
        // With no stored place and no fix, there is no location.
        assertNull(viewModel.location());
        prefs.edit().putFloat("last_lat", 38.69f).putFloat("last_lon", -9.42f).commit();
        assertArrayEquals(new double[]{38.69, -9.42}, viewModel.location(), 1e-4);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.362);
        here.setLongitude(-8.411);
        here.setTime(System.currentTimeMillis());
        // A last known GPS fix wins over the stored place. The tight 1e-9 tolerance shows its
        // doubles pass through without float rounding.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertArrayEquals(new double[]{43.362, -8.411}, viewModel.location(), 1e-9);
    }

    @Test
    public void theAlertsRowListsTheAccountsAlertsWithTheirWindRangeAndState() throws Exception {
        startApp();
        UserSteps.signInFromTheMenu(activity, "kai", "windy123");
        // Position 3 is the Alerts row in the menu's order.
        UserSteps.tapMenuRow(activity, 3);
        // The rows fill only after a server fetch, so the test waits for both before reading them.
        await(() -> alertRows().size() == 2);
        // Each row reads name, minimum – maximum in kph, then the switch state, for example 27.8
        // to 64.8 and on.
        assertEquals("Calva Bay 15+|27.8 – 64.8 kph|on", alertRows().get(0));
        assertEquals("North Jetty|22.2 – 55.6 kph|off", alertRows().get(1));
    }

    @Test
    public void anAlertAddedForAFavouriteShowsInTheListAndOnTheServerAndSwitchingItOffIsSaved() throws Exception {
        startApp();
        UserSteps.signInFromTheMenu(activity, "mara", "breeze22");
        UserSteps.tapMenuRow(activity, 3);
        // This account starts with no alerts, so the new alert is the only row later.
        await(() -> emptyText().equals("No alerts."));

        activity.findViewById(R.id.addAlert).performClick();
        // The test waits on the dialog's title because the favourite chooser opens only after its
        // data loads.
        await(() -> "Alert for which favourite?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Picking the first favourite starts AlertSetupActivity with that spot's id. Robolectric
        // records the intent without launching it, so the test replays it into a built activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(103, setup.getIntExtra("_id", 0));
        AlertSetupActivity screen = Robolectric.buildActivity(AlertSetupActivity.class, setup).setup().get();
        ((EditText) screen.findViewById(R.id.alertMin)).setText("20");
        ((EditText) screen.findViewById(R.id.alertMax)).setText("45.5");
        screen.findViewById(R.id.alertSave).performClick();
        // The setup screen finishes only once the save is accepted, so isFinishing marks the
        // server's acceptance.
        await(screen::isFinishing);
        // The maximum reaches the server exactly as typed, 45.5, without rounding.
        assertEquals(45.5, serverAlert(103).getDouble("wind_max"), 1e-9);

        // Pausing and resuming makes the alerts screen reload and show the new alert, whose
        // minimum of 20 is displayed as 20.0.
        controller.pause().resume();
        await(() -> alertRows().size() == 1);
        assertEquals("Lagoon Flats|20.0 – 45.5 kph|on", alertRows().get(0));
        ((ListView) activity.findViewById(R.id.alertsList)).getChildAt(0).findViewById(R.id.alertOnOff).performClick();
        // The tap must leave the same single row with only its state changed to off.
        await(() -> alertRows().equals(List.of("Lagoon Flats|20.0 – 45.5 kph|off")));
        // the switch shows off at once; setAlertEnabled reaches the server from a worker thread
        await(() -> {
            try {
                return !serverAlert(103).getBoolean("enabled");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aWindRangeTheServerRefusesIsShownAndTheSetupStays() throws Exception {
        // Signing in without starting the app is enough here, since only the setup screen's
        // session is used.
        UserSteps.signIn("mara", "breeze22");
        Intent intent = new Intent(app, AlertSetupActivity.class).putExtra("_id", 104).putExtra("alertStationName", "Cape Rix Lighthouse");
        AlertSetupActivity screen = Robolectric.buildActivity(AlertSetupActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.alertMin)).setText("30");
        ((EditText) screen.findViewById(R.id.alertMax)).setText("10");
        screen.findViewById(R.id.alertSave).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The wind range must go from 0 or more up to its maximum", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theStarOfAFavouritesRightMenuOpensTheAlertScreenFilledFromItsAlert() throws Exception {
        startApp();
        UserSteps.signInFromTheMenu(activity, "kai", "windy123");
        // The detail screen is opened directly, with the spot under key_spot_bundle and page 0.
        Intent intent = new Intent(app, SpotDetailActivity.class).putExtra("key_spot_bundle", UserSteps.spotById(101)).putExtra("KEY_PAGE", 0);
        SpotDetailActivity detail = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        await(() -> "Calva Bay".equals(((TextView) detail.findViewById(R.id.header)).getText().toString()));

        // Earlier starts are cleared so the next started intent can only be the star's.
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.favourite).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent setup = shadowOf(detail).getNextStartedActivity();
        int thisPhone = prefs.getInt("alert_device_id", 0);
        assertTrue(thisPhone != 880 && thisPhone != 0);
        // The right menu holds this device's registered id, the same one stored in preferences.
        assertEquals(thisPhone, ((SlidingRightMenuFragment) detail.getSupportFragmentManager().findFragmentById(R.id.spot_detail_right_menu)).alertDeviceId);
        // The spot already has an alert, so the star passes that alert's id to the setup screen,
        // which fills its title, minimum and directions from it.
        assertEquals(9001, setup.getIntExtra("alertId", 0));
        AlertSetupActivity screen = Robolectric.buildActivity(AlertSetupActivity.class, setup).setup().get();
        assertEquals("Calva Bay 15+", screen.getTitle().toString());
        assertEquals("27.8", ((EditText) screen.findViewById(R.id.alertMin)).getText().toString());
        ViewGroup directions = (ViewGroup) screen.findViewById(R.id.alertDirections);
        List<String> chosen = new ArrayList<>();
        // Checked direction boxes are collected in layout order, so the expected list also fixes
        // their order.
        for (int i = 0; i < directions.getChildCount(); i++) {
            CheckBox box = (CheckBox) directions.getChildAt(i);
            if (box.isChecked()) {
                chosen.add(box.getText().toString());
            }
        }
        assertEquals(List.of("N", "W", "NW"), chosen);
    }

    @Test
    public void row11ListsTheActiveAlerts() throws Exception {
        UserSteps.signIn("kai", "windy123");
        // A stored currentSelectedMenuItem makes the activity open that item's screen at start.
        // With item 11 that is ActiveAlertsFragment, which lists only the alert switched on out of
        // the account's two.
        prefs.edit().putInt("currentSelectedMenuItem", 11).commit();
        startApp();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof ActiveAlertsFragment);
        await(() -> alertRows().size() == 1);
        assertEquals("Calva Bay 15+|27.8 – 64.8 kph|on", alertRows().get(0));
    }

    @Test
    public void signedOutRows9And11AskToSignInAndTheAlertsRowSaysAlertsNeedAnAccount() throws Exception {
        // Signed out, stored items 9 and 11 each raise a Membership Required dialog at start, and
        // its positive button leads to SettingsFragment. The app starts anew for each item, and
        // the steps after the loop act on the last activity.
        for (int row : new int[]{9, 11}) {
            prefs.edit().putInt("currentSelectedMenuItem", row).commit();
            startApp();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Membership Required", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof SettingsFragment);
        }
        SlidingMenuFragment menu = (SlidingMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sliding_root);
        // The alerts configuration item is clicked through the adapter directly instead of through
        // a list row.
        menu.getAdapter().doClick(new SideMenuItem().setId(SideMenuItem.CONFIG_ALERT_ID), false);
        assertEquals("You need to be signed in to use alerts.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Signed out, the alerts screen shows the reason in its empty view and hides the add
        // button.
        UserSteps.tapMenuRow(activity, 3);
        assertEquals("You need to be signed in to use alerts.", emptyText());
        assertEquals(View.GONE, activity.findViewById(R.id.addAlert).getVisibility());

        // a sign-in from the menu's header while the screen shows
        UserSteps.signInFromTheMenu(activity, "kai", "windy123");
        // The screen refreshes on sign-in without being reopened, filling the list and showing the
        // add button.
        await(() -> alertRows().size() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addAlert).getVisibility());
    }
}
