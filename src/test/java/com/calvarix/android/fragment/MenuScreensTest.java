/*
 * Covers the screens the side menu puts into StartActivity's root: spot search, the wind list,
 * nearby spots, favourites with profiles, pro forecast briefings, the storm tracker, and the
 * messages shown by empty lists. Each test resets state, sets a location or preferences, then
 * starts the app through UserSteps. The rows helper waits until the root is a ListFragment with an
 * adapter, then reads one field from each item's map, so tests compare the data the adapter holds
 * rather than drawn views. Screens opened from a list are replayed from the captured intent with
 * Robolectric.buildActivity.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.Await.await;
import static com.calvarix.android.UserSteps.signIn;
import static com.calvarix.android.UserSteps.startApp;
import static com.calvarix.android.UserSteps.tapMenuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.calvarix.android.R;
import com.calvarix.android.UserSteps;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.ForecastFeedbackActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The menu's content screens as a user reaches them from StartActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MenuScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StartActivity activity;

    @Before
    public void newRun() throws ReflectiveOperationException {
        UserSteps.newRun();
    }

    /**
     * The root is looked up on every call, because tapping a row, pressing back or recreating the
     * activity replaces the fragment.
     */
    private Fragment root() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /** The rows' field ("name" or "info") once the root list has them. */
    private List<String> rows(String field) throws InterruptedException {
        // Lists load asynchronously, so the helper waits for an adapter first. Each item is a map
        // keyed by field name, and an item without the key yields null.
        await(() -> root() instanceof ListFragment && ((ListFragment) root()).getListAdapter() != null);
        ListAdapter adapter = ((ListFragment) root()).getListAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            values.add((String) ((Map<?, ?>) adapter.getItem(i)).get(field));
        }
        return values;
    }

    private String emptyText() {
        // The empty view shows why a list has no rows, and it is read as a TextView.
        return ((TextView) ((ListFragment) root()).getListView().getEmptyView()).getText().toString();
    }

    private void search(String term) {
        // This mimics typing and then releasing the search key. Idling lets the resulting list
        // screen come up.
        activity.getActionBarHolder().searchBar.setText(term);
        activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part: its last known location. */
    private void deviceAt(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager then reports this as the last known GPS fix, which the app
        // reads as the device's position.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void theFirstScreenSearchesSpotsByName() throws Exception {
        activity = startApp().get();
        assertTrue(root() instanceof WindListSearchFragment);

        // "bay" finds "Calva Bay", so the name match ignores case.
        search("bay");
        assertEquals(Collections.singletonList("Calva Bay"), rows("name"));

        // Back returns from the results to the search screen before the second search.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        search("zebra");
        assertEquals(Collections.emptyList(), rows("name"));
        // A term with no match leaves the list empty, and the empty view says so.
        assertEquals("No spots found", emptyText());
    }

    @Test
    public void windListShowsTheWindAroundTheDeviceAndReopensAfterARestart() throws Exception {
        deviceAt(38.70, -9.45);
        activity = startApp().get();
        tapMenuRow(activity, 1);

        List<String> spots = rows("name");
        assertEquals(Arrays.asList("Calva Bay", "North Jetty", "Cape Rix Lighthouse", "Lagoon Flats"), spots);
        // The first row's info ends with direction and speed, for example "NW 26 km/h". The actual
        // text is the failure message.
        assertTrue(rows("info").get(0), rows("info").get(0).matches(".*NW 26 km/h"));

        // A fresh start reopens the wind list with the same rows, because the chosen menu item is
        // remembered across starts.
        activity = startApp().get();
        assertTrue(root() instanceof WindListFragment);
        assertEquals(spots, rows("name"));
    }

    @Test
    public void nearbyListsTheNearestSpotsFirstWithTheirDistances() throws Exception {
        // Stored item 17 with wind_list_mode 2 opens NearByFragment. The stored place is used for
        // the distances, since no device fix is set here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("currentSelectedMenuItem", 17)
                .putInt("wind_list_mode", 2).putFloat("last_lat", 38.70f).putFloat("last_lon", -9.45f).commit();
        activity = startApp().get();

        assertTrue(root() instanceof NearByFragment);
        assertEquals(Arrays.asList("Calva Bay", "North Jetty", "Cape Rix Lighthouse", "Lagoon Flats"), rows("name"));
        double previous = 0;
        // Each info value is "<number> km". Strictly rising values prove nearest-first order, and
        // starting from 0 also requires every distance to be positive.
        for (String distance : rows("info")) {
            double km = Double.parseDouble(distance.replace(" km", ""));
            assertTrue(distance, km > previous);
            previous = km;
        }
    }

    @Test
    public void favoritesFollowTheProfileChosenInTheProfileDialog() throws Exception {
        signIn("kai", "windy123");
        activity = startApp().get();
        tapMenuRow(activity, 0);
        assertEquals(Arrays.asList("Calva Bay", "North Jetty"), rows("name"));

        // The quick action opens the profile chooser. The test waits until it lists the account's
        // two profiles, and picking the second swaps the list to that profile's favourites.
        activity.getActionBarHolder().quickAction.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> {
            try {
                return rows("name").equals(Collections.singletonList("Harbour Point"));
            } catch (InterruptedException e) {
                // InterruptedException from rows is checked, so it is rethrown unchecked to fit
                // the lambda.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void signedOutFavoritesAreTheOnesKeptOnTheDevice() throws Exception {
        // Signed out, adding spot 103 with no profile stores it on the device.
        RequestManager.getInstance(context).addSpotToProfile(UserSteps.spotById(103), null);
        activity = startApp().get();
        tapMenuRow(activity, 0);

        assertEquals(Collections.singletonList("Lagoon Flats"), rows("name"));

        // a sign-in from the menu's header shows the account's; signed out, the device's own again
        UserSteps.signInFromTheMenu(activity, "kai", "windy123");
        // Only the count is awaited here, since the account's favourites replace the device's in
        // the background.
        await(() -> ((ListFragment) root()).getListAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Calva Bay", "North Jetty"), rows("name"));
        // After signing out in code, a fresh start shows the device's own favourite again, kept
        // through the sign-in.
        RequestManager.getInstance(context).signOut(null);
        activity = startApp().get();
        tapMenuRow(activity, 0);
        assertEquals(Collections.singletonList("Lagoon Flats"), rows("name"));
    }

    @Test
    public void proForecastsOpenABriefingWhosePageAndFeedbackCarryItsId() throws Exception {
        // With this primary activity, the row at position 3 opens the forecast briefings list.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("primary_activity", context.getString(R.string.settings_activity_windsurf)).commit();
        signIn("kai", "windy123");
        activity = startApp().get();
        tapMenuRow(activity, 3);
        assertEquals(Arrays.asList("Biscay Gale Outlook", "Calva Coast Daily", "Harbour Point Morning"), rows("name"));

        // Clicking the second row opens its briefing. Its id, 2, must appear both in the page URL
        // and in the feedback screen's intent.
        shadowOf(((ListFragment) root()).getListView()).performItemClick(1);
        Intent briefing = shadowOf(activity).getNextStartedActivity();
        DailyBriefingsDetailViewActivity detail = Robolectric.buildActivity(DailyBriefingsDetailViewActivity.class, briefing).setup().get();
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl().contains("&pro_forecast_id=2&"));

        // btnRight2 opens the feedback screen for the briefing on show.
        detail.findViewById(R.id.btnRight2).performClick();
        Intent feedbackIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(2, feedbackIntent.getIntExtra("mForecastId", 0));
        ForecastFeedbackActivity feedback = Robolectric.buildActivity(ForecastFeedbackActivity.class, feedbackIntent).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Spot on for the afternoon sea breeze.");
        feedback.findViewById(R.id.feedback_send).performClick();
        // Sending finishes the feedback screen once it is accepted.
        await(feedback::isFinishing);
    }

    @Test
    public void stormTrackerOpensAStormWhosePageCarriesItsId() throws Exception {
        ActivityController<StartActivity> controller = startApp();
        activity = controller.get();
        tapMenuRow(activity, 4);
        // Each storm's info combines its category with its wind speed in km/h.
        assertEquals(Arrays.asList("Category 5 hurricane, 259 km/h", "Category 2 hurricane, 157 km/h",
                "Tropical storm, 83 km/h"), rows("info"));

        // The first storm opens in a StormTrackerFragment whose page URL ends with that storm's
        // id.
        shadowOf(((ListFragment) root()).getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root() instanceof StormTrackerFragment);
        WebView page = root().requireView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&storm_id=WP302026"));

        // the page moves on to another storm, which stays when the screen turns
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "storm-id,AL172026", new JsResult(result -> { }));
        // A JavaScript alert of the form "storm-id,<id>" makes the fragment load that storm. Once
        // the activity is recreated, the view is fetched again from the new root, and it must
        // still show the storm.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&storm_id=AL172026"));
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        page = root().requireView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&storm_id=AL172026"));
    }

    @Test
    public void listsSayWhyTheyAreEmpty() throws Exception {
        activity = startApp().get();
        tapMenuRow(activity, 1);
        // rows is called only to wait for the list. With no location set, the wind list stays
        // empty and says the location is unknown.
        rows("name");
        assertEquals("Your location is not known yet.", emptyText());

        tapMenuRow(activity, 5);
        search("x");
        // For this term, the search reached from row 5 reports a failure to load rather than an
        // empty result.
        rows("name");
        assertEquals("Unable to load the list, please check your connection.", emptyText());
    }
}
