/*
 * Drives the spot detail screen and the screens its right-menu rows open through Robolectric,
 * checking what each shows and which intents it starts. Each test begins from the spot with id
 * 101, loaded before the test. It then either opens the detail through openDetail or builds one
 * screen directly with the extras that screen is given. Page commands reach the detail only
 * through alert, which calls the WebView chrome client's onJsAlert, the same path a page's alert()
 * takes. Preferences written before a screen opens feed the report URL it loads. The helpers walk
 * lists and tables by child index, so a change to those layouts breaks them.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvarix.android.ForecastTableView;
import com.calvarix.android.R;
import com.calvarix.android.TidesAdapter;
import com.calvarix.android.UserSteps;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * A spot's detail as a new user reaches it from a wind list: the report page, the right menu and
 * the screens its rows open, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotDetailTest {

    /**
     * The Robolectric application: every preference, system service and intent in the tests goes
     * through it, so the tests and the screens share one default SharedPreferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test; the tests read its wind text, coordinates and source message from
     * it.
     */
    private Spot spot;

    /** The wind list's spots come from the request layer, which keeps them. */
    @Before
    public void loadTheSpotAsTheWindListDoes() throws Exception {
        // newRun comes before the fetch so the spot is taken from the current run; the tests later
        // expect spot 101 to be named "Calva Bay".
        UserSteps.newRun();
        spot = UserSteps.spotById(101);
    }

    /** The detail as the lists open it, once the right menu shows the spot. */
    private SpotDetailActivity openDetail() throws Exception {
        // key_spot_bundle is the extra that the detailclicked test reads back as a Spot from the
        // intent the detail starts.
        Intent intent = new Intent(context, SpotDetailActivity.class).putExtra("key_spot_bundle", spot).putExtra("KEY_PAGE", 0);
        // setup() runs create, start, postCreate, resume and visible, so the detail returned is
        // fully shown; the star test splits these steps instead.
        SpotDetailActivity activity = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        TextView header = (TextView) activity.findViewById(R.id.header);
        // The header is filled after setup returns, so tests could otherwise click or alert before
        // the spot is bound; the condition re-reads the TextView on each check.
        await(() -> "Calva Bay".equals(header.getText().toString()));
        return activity;
    }

    /**
     * Returns the newest URL the WebView was told to load, waiting until there is one; after a
     * refresh it gives the reload command, not the first page.
     */
    private static String loadedUrl(SpotDetailActivity activity) throws Exception {
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        await(() -> page.getLastLoadedUrl() != null);
        return page.getLastLoadedUrl();
    }

    /** A page command, as the WebView hands the page's alert() message to its chrome client. */
    private static void alert(SpotDetailActivity activity, String message) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // onJsAlert must return true, meaning the client handled the message; the JsResult's
        // listener does nothing, so whatever the client does with it has no effect here.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", message, new JsResult(result -> { })));
    }

    /**
     * Builds a screen fully set up with the given intent; intents it starts are checked on the
     * activity returned.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Only direct children are searched, and the first ListView found wins; a group without one
     * fails the test with "no list".
     */
    private static ListView listIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) {
                return (ListView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no list");
    }

    /** The table's first column: the table holds a header row of columns. */
    private static ViewGroup firstColumn(ForecastTableView table) {
        // Each of the three steps takes child 0; a child that is not a ViewGroup throws
        // ClassCastException instead of failing an assertion.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theReportPageCarriesTheSpotUnitsAndCallbackIdTheSpinnerEndsWithItAndRefreshReloadsIt() throws Exception {
        // commit() writes before openDetail runs, so the callback id and the wind unit are in
        // place when the report URL is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("complete_report_cb_id", "v7").putString("wind_speed_unit", "kts").commit();
        SpotDetailActivity activity = openDetail();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        String url = loadedUrl(activity);
        // The callback id appears twice, as the path segment and as the cb parameter, and the spot
        // id 101 is the first query parameter.
        assertTrue(url, url.startsWith("http://127.0.0.1:8642/pages/v7/complete-report?id=101&"));
        // Matching "&cb=v7&" with an ampersand on both sides pins cb to the middle of the query
        // and keeps a value such as v7x from passing; units_wind ends the URL.
        assertTrue(url, url.contains("&cb=v7&") && url.contains("&nc_wind_toggle=true&") && url.contains("&units_wind=kts"));
        // Loading the report also stores the spot's name under complete_report_spot_name.
        assertEquals("Calva Bay", PreferenceManager.getDefaultSharedPreferences(context).getString("complete_report_spot_name", ""));

        View spinner = activity.findViewById(R.id.spot_detail_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric's WebView runs no real page load, so the test calls the client's
        // onPageFinished itself to make the spinner hide.
        page.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());

        // The refresh button's work is posted to the main looper; idling it runs that work, after
        // which the last load is a JavaScript reload of the same page.
        activity.findViewById(R.id.btnRight2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.location.reload( true )", page.getLastLoadedUrl());
    }

    @Test
    public void detailclickedOpensThatSpotsDetailAndLearnmoreThePurchaseScreen() throws Exception {
        SpotDetailActivity activity = openDetail();
        // The non-numeric id must start nothing: otherwise getNextStartedActivity would return
        // that intent first and the North Jetty check would fail.
        alert(activity, "detailclicked,north");
        alert(activity, "detailclicked,102");
        // The detail for spot 102 starts only after a wait, hence await; getNextStartedActivity
        // then removes that intent, so the learnmore intent is the next one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("North Jetty", ((Spot) detail.getParcelableExtra("key_spot_bundle")).getName());

        // learnmore starts the purchase screen at once, without a wait.
        alert(activity, "learnmore");
        assertEquals(SignUpActivityIAP.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenModelAndADismissedTipReachTheNextLoadOfTheReport() throws Exception {
        // the user tips as the start writes them from the remote config
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("complete_report_tooltips", "{\"3\":\"true\",\"5\":\"true\"}").commit();
        SpotDetailActivity activity = openDetail();
        // Tips 3 and 5 are both "true" and go out as user_tips=3,5; with no model saved for the
        // spot, fx_model_id is left out.
        String first = loadedUrl(activity);
        assertTrue(first, first.contains("&user_tips=3,5&") && !first.contains("fx_model_id"));

        // modelchanged carries the spot id and then the model id, saving model 20 for spot 101;
        // dismissing tip 3 leaves only tip 5 true.
        alert(activity, "modelchanged,101,20");
        alert(activity, "userTipAction,dismiss,3");
        // A new detail is opened because the URL is built when the page loads; the first
        // activity's page is not reloaded.
        String next = loadedUrl(openDetail());
        assertTrue(next, next.contains("&fx_model_id=20&") && next.contains("&user_tips=5&"));
    }

    @Test
    public void aStormIdWithoutItsIdIsIgnoredAndTheFirstDismissedTipStartsTheStoredTips() throws Exception {
        SpotDetailActivity activity = openDetail();
        // A storm-id message without an id must leave the tips untouched; the next assertion shows
        // the stored tips hold only the dismissal.
        alert(activity, "storm-id");
        alert(activity, "userTipAction,dismiss,3");
        // With no stored tips, the dismissal creates a JSON object with the single key 3, whose
        // value is the string "false" rather than a boolean.
        assertEquals("{\"3\":\"false\"}", PreferenceManager.getDefaultSharedPreferences(context).getString("complete_report_tooltips", ""));
    }

    @Test
    public void theRightMenuShowsTheSpotAndItsRowsOpenTheSpotsScreens() throws Exception {
        SpotDetailActivity activity = openDetail();
        // btnRight1 opens the right menu; idling the main looper lets the list lay out its rows,
        // so getChildCount counts them.
        activity.findViewById(R.id.btnRight1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no options menu in the bar: the detail handles none of its items
        assertEquals(0, activity.<Toolbar>findViewById(R.id.action_bar).getMenu().size());
        ListView rows = listIn((ViewGroup) activity.findViewById(R.id.rightMenuList));
        // Five rows: the summary first, then one row for each screen in the order of the array
        // below.
        assertEquals(5, rows.getChildCount());

        View summary = rows.getChildAt(0);
        // The title joins the spot's wind description with its bearing in degrees, in parentheses.
        assertEquals(spot.getWindDesc() + " (315°)", ((TextView) summary.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) summary.findViewById(R.id.description)).getText().toString().startsWith("Air: 16 °C"));
        assertTrue(((TextView) summary.findViewById(R.id.bottomTxt)).getText().toString().endsWith("min ago"));

        Class<?>[] screens = {ScrollingGraphViewActivity.class, ScrollingForecastTableViewActivity.class,
                TideListActivity.class, MetadataActivity.class};
        // Row i + 1 must start screens[i] with the spot's name under spotName;
        // getNextStartedActivity takes each intent off the queue, so every click is checked on its
        // own.
        for (int i = 0; i < screens.length; i++) {
            rows.getChildAt(i + 1).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals("Calva Bay", started.getStringExtra("spotName"));
        }
    }

    @Test
    public void theSummaryRowShowsItsDetailsAlsoInTheViewOfALowerRow() throws Exception {
        SpotDetailActivity activity = openDetail();
        activity.findViewById(R.id.btnRight1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = listIn((ViewGroup) activity.findViewById(R.id.rightMenuList));
        // scrolled back up, the list hands row 0 the view that row 1 gave up
        View summary = rows.getAdapter().getView(0, rows.getChildAt(1), rows);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.bottomTxt).getVisibility());
    }

    @Test
    public void theStarShowsOnceTheRightMenuHasItsSpot() throws Exception {
        Intent intent = new Intent(context, SpotDetailActivity.class).putExtra("key_spot_bundle", spot).putExtra("KEY_PAGE", 0);
        // Stops after create and start, before postCreate and resume, to show that the star is
        // still gone at that point.
        ActivityController<SpotDetailActivity> detail = Robolectric.buildActivity(SpotDetailActivity.class, intent).create().start();
        View star = detail.get().findViewById(R.id.favourite);
        assertEquals(View.GONE, star.getVisibility());
        detail.postCreate(null).resume();
        // The star appears only after resume, and not at once, hence await.
        await(() -> star.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theWindGraphShowsTheImageTheServerDraws() throws Exception {
        // The graph screen gets the same _id and spotName extras a menu row passes.
        Intent intent = new Intent(context, ScrollingGraphViewActivity.class).putExtra("_id", 101).putExtra("spotName", "Calva Bay");
        ImageView graph = (ImageView) open(ScrollingGraphViewActivity.class, intent).findViewById(R.id.graphImage);
        // 48 hourly bars: much wider than high, unlike the loading image.
        await(() -> graph.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) graph.getDrawable()).getBitmap().getWidth() > 4 * ((BitmapDrawable) graph.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void theForecastTableCellsCarryTheModelsValues() throws Exception {
        // Model 20 is saved for spot 101, so the table asks for that model; the test then fetches
        // the same data itself to compare.
        new SpotForecastIdPreferences(context).saveModelId(101, 20); // the model chosen on the report
        Intent intent = new Intent(context, ScrollingForecastTableViewActivity.class).putExtra("_id", 101).putExtra("spotName", "Calva Bay");
        Activity activity = open(ScrollingForecastTableViewActivity.class, intent);
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.forecastTable);
        await(() -> holder.getChildCount() > 0);

        // UrlBuilder with the same path and parameters gives the URL for model 20's data, so the
        // JSON read here is the data the table should show.
        String url = new UrlBuilder(context, "/wxengine/rest/model/getModelDataBySpot").addParameter("spot_id", 101).addParameter("model_id", 20).getURI().toString();
        try (InputStream in = new URL(url).openStream()) {
            // Only the first model_data entry is compared, against the table's first column.
            JSONObject first = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("model_data").getJSONObject(0);
            // first column: a row for each value the model gives: hour, wind (colour, speed, arrow),
            // gust, sky, temperature, waves (height, period), hour again; none for its rain
            ViewGroup column = firstColumn((ForecastTableView) holder.getChildAt(0));
            assertEquals(8, column.getChildCount());
            ViewGroup wind = (ViewGroup) column.getChildAt(1);
            // In a value shaped yyyy-MM-dd HH:mm:ss, indexes 11 and 12 hold the hour digits, so "…
            // 14:00:00" gives "14".
            assertEquals(first.getString("model_time_local").substring(11, 13), ((TextView) column.getChildAt(0)).getText().toString());
            // Math.round rounds half up and returns a long, so 12.5 shows as "13", 12.4 as "12",
            // with no decimal point.
            assertEquals(String.valueOf(Math.round(first.getDouble("wind_speed"))), ((TextView) wind.getChildAt(1)).getText().toString());
            assertEquals(String.valueOf(Math.round(first.getDouble("wind_gust"))), ((TextView) column.getChildAt(2)).getText().toString());
            assertEquals(String.valueOf(Math.round(first.getDouble("temp"))), ((TextView) column.getChildAt(4)).getText().toString());
            // Both formats use the default locale, as the header is expected to, so the day and
            // month names match.
            String day = new SimpleDateFormat("EEEE, d MMMM").format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(first.getString("model_time_local")));
            assertEquals(day, ((TextView) activity.findViewById(R.id.forecastTableHeader)).getText().toString());
        }
    }

    @Test
    public void aForecastTheServerRefusesShowsTheEmptyText() throws Exception {
        // Spot 999 with no spotName: once the server refuses it, the screen shows
        // forecastTableEmpty.
        Intent intent = new Intent(context, ScrollingForecastTableViewActivity.class).putExtra("_id", 999);
        View empty = open(ScrollingForecastTableViewActivity.class, intent).findViewById(R.id.forecastTableEmpty);
        await(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theTideListShowsTheSitesNearTheSpotNearestFirstAndOneOpensItsTides() throws Exception {
        Intent intent = new Intent(context, TideListActivity.class).putExtra("spotLat", spot.getLatitude())
                .putExtra("spotLon", spot.getLongitude()).putExtra("spotName", "Calva Bay");
        Activity activity = open(TideListActivity.class, intent);
        ListView sites = (ListView) activity.findViewById(R.id.tideSitesList);
        await(() -> sites.getAdapter() != null);
        // The sites are expected nearest first, so item 0 is the harbour by the spot; its text is
        // the name followed by a part in parentheses.
        assertTrue(String.valueOf(sites.getAdapter().getItem(0)).startsWith("Calva Bay Harbour ("));

        // Idling lays out the list's rows, so getChildAt(0) is not null when clicked.
        shadowOf(Looper.getMainLooper()).idle();
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        Intent tides = shadowOf(activity).getNextStartedActivity();
        assertEquals(TideDetailActivity.class.getName(), tides.getComponent().getClassName());
        // tideName carries the site's name without the part in parentheses.
        assertEquals("Calva Bay Harbour", tides.getStringExtra("tideName"));
    }

    @Test
    public void aTideSiteShowsItsEventsUnderADayHeaderPerDateAndTheChart() throws Exception {
        Intent intent = new Intent(context, TideDetailActivity.class).putExtra("tideName", "Calva Bay Harbour");
        Activity activity = open(TideDetailActivity.class, intent);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.TidesList);
        ImageView chart = (ImageView) activity.findViewById(R.id.graphImageView);
        await(() -> list.getCount() > 0 && chart.getDrawable() != null);
        // The tide screen's bar carries five menu items, unlike the detail's, which has none.
        assertEquals(5, activity.<Toolbar>findViewById(R.id.action_bar).getMenu().size());

        TidesAdapter tides = (TidesAdapter) list.getAdapter();
        Set<String> dates = new HashSet<>();
        Set<Long> headers = new HashSet<>();
        // Events on the same date must share one header id: three dates and three ids mean one
        // header per date, not per event.
        for (int i = 0; i < tides.getCount(); i++) {
            dates.add(tides.getItem(i).getDate());
            headers.add(tides.getHeaderId(i));
        }
        assertEquals(3, dates.size());
        assertEquals(3, headers.size());
        String day = new SimpleDateFormat("EEEE, d MMMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(tides.getItem(0).getDate()));
        // With a null convertView, the adapter builds a new header; this format includes the year,
        // unlike the forecast header.
        assertEquals(day, ((TextView) tides.getHeaderView(0, null, list).findViewById(R.id.tide_detail_list_header_title)).getText().toString());
        // the events show on screen, below the chart
        shadowOf(Looper.getMainLooper()).idle();
        // getListChildCount counts the rows of the wrapped list that were laid out after idling.
        assertTrue(list.getListChildCount() > 0);
        assertEquals(tides.getItem(0).getEventName(), ((TextView) list.getListChildAt(0).findViewById(R.id.tideName)).getText().toString());
    }

    @Test
    public void aPlaceWithoutTideSitesNearShowsTheEmptyText() throws Exception {
        // Coordinates with no tide site nearby: the list still gets its adapter, and then the
        // empty text shows.
        Intent intent = new Intent(context, TideListActivity.class).putExtra("spotLat", 0.0).putExtra("spotLon", 0.0);
        Activity activity = open(TideListActivity.class, intent);
        ListView sites = (ListView) activity.findViewById(R.id.tideSitesList);
        await(() -> sites.getAdapter() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tideSitesEmpty).getVisibility());
    }

    @Test
    public void theMetadataShowsWhereTheSpotsDataComesFrom() {
        Intent intent = new Intent(context, MetadataActivity.class).putExtra("spotName", "Calva Bay")
                .putExtra("spotSourceMessage", spot.getSourceMessage());
        TextView text = (TextView) open(MetadataActivity.class, intent).findViewById(R.id.metadataText);
        // The spot's source message is shown word for word as the metadata text.
        assertEquals("Anemometer on the harbour wall, 6 m above the water", text.getText().toString());
    }

    @Test
    public void theStarAddsTheSpotToFavouritesAndOfflineItOnlySaysSo() throws Exception {
        SpotDetailActivity activity = openDetail();
        View star = activity.findViewById(R.id.favourite);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; a null active network makes the
        // device offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        star.performClick();
        // Offline, the click leaves the spot kept by RequestManager not favourite.
        assertFalse(RequestManager.getInstance(context).getSpotById(101).isFavorite());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the same click marks it favourite; the check reads the spot from
        // RequestManager, not the view.
        star.performClick();
        assertTrue(RequestManager.getInstance(context).getSpotById(101).isFavorite());
    }
}
