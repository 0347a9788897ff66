/*
 * Tests the two widget kinds end to end under Robolectric. Widgets are placed from their provider
 * XML, configured through the real configure activities or by writing the preferences those
 * activities write, refreshed through alarms, boot, taps and the update services, and read back
 * from the views the shadow AppWidgetManager holds. The JobWork shadow captures the work the
 * providers enqueue and runWork runs it on demand, so each test decides when updates happen. Every
 * test starts with newRun and cleared static state, and ends by draining AsyncTask's pool and the
 * main looper, so no answer from one test arrives in another.
 */
package com.calvarix.android;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.WidgetForecastConfigurationActivity;
import com.calvarix.android.activity.WidgetForecastModelActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

/**
 * The home-screen widgets on Robolectric's AppWidgetManager, which does the home screen's part:
 * placing a widget from its appwidget-provider XML, starting the configure activity it names,
 * broadcasting updates; the stand-in server answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.JobWork.class)
public class WidgetsTest {

    /** Keeps the work enqueued to the JobIntentServices (Robolectric's scheduler keeps only the job). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Intents in enqueue order; runWork drains the list and tests index it, e.g. get(0) is the
         * work of the first widget tapped. It is static because Robolectric makes the shadow
         * instance itself, and setUp clears it.
         */
        static final List<Intent> work = new ArrayList<>();
        /**
         * Distinct job ids seen: a set, so repeated enqueues by one service count once, and two
         * entries mean two services with different ids.
         */
        static final Set<Integer> jobIds = new HashSet<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            jobIds.add(job.getId());
            // super still enqueues, so Robolectric's scheduler keeps the job as it would without
            // this shadow; only the work item is copied out here.
            return super.enqueue(job, item);
        }
    }

    /**
     * Robolectric's application for this test; both preferences files, the alarm service and the
     * AppWidgetManager come from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager whose shadow places widgets and keeps each widget's current view.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Before
    public void setUp() throws ReflectiveOperationException {
        // newRun comes first, so the server is up and the view model factory is rebuilt before
        // anything is placed.
        UserSteps.newRun();
        // Static fields can outlive a test, so the captured work, the job ids and both providers'
        // myPendingIntent fields are reset here.
        JobWork.work.clear();
        JobWork.jobIds.clear();
        CalvaRixWidgetProvider.myPendingIntent = null;
        CalvaRixForecastWidgetProvider.myPendingIntent = null;
    }

    /** Lets the requests still running answer within this test, so that none answers into the next. */
    @After
    public void finishRequests() throws InterruptedException {
        // The cast gives access to the pool's active count and queue, which a plain Executor does
        // not expose.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three must hold at once: no task running, none queued, and nothing due on the main
        // looper, so every request's onPostExecute has run.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** An android: attribute of an appwidget-provider XML. */
    private String providerAttribute(int xml, String name) throws Exception {
        // getXml opens the compiled XML resource by its id.
        XmlResourceParser parser = context.getResources().getXml(xml);
        // Skips the document start to the root appwidget-provider element, whose attributes are
        // read.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        // Looks up the attribute in the Android namespace; the raw string comes back, or null when
        // absent.
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    /** Places a widget with the initial layout its XML names; returns its id. */
    private int place(Class<? extends AppWidgetProvider> provider, int xml) throws Exception {
        // initialLayout comes back as a reference string, an @ and then the decimal id;
        // substring(1) drops the @ so parseInt yields the layout id.
        int layout = Integer.parseInt(providerAttribute(xml, "initialLayout").substring(1));
        // createWidget binds a new id to the provider and inflates that layout; the plain-widget
        // test shows the provider's update runs once at placing.
        return shadowOf(manager).createWidget(provider, layout);
    }

    /** Starts the configure activity the XML names for a widget, as the home screen does. */
    private Activity configure(int xml, int id) throws Exception {
        // The configure attribute holds a fully qualified class name, loaded here and checked to
        // be an Activity.
        Class<? extends Activity> activity = Class.forName(providerAttribute(xml, "configure")).asSubclass(Activity.class);
        // The widget id goes in EXTRA_APPWIDGET_ID, where the home screen puts it; setup runs the
        // activity to resumed.
        return Robolectric.buildActivity(activity, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** Runs the enqueued work of the update services, as the system's job scheduler would. */
    private void runWork() {
        // Copying, then clearing before running, keeps work enqueued during this run for a later
        // call and never changes the list being looped over.
        List<Intent> work = new ArrayList<>(JobWork.work);
        JobWork.work.clear();
        for (Intent intent : work) {
            // Work is routed by the intent's component: WidgetUpdateService's to it, all other
            // work to WidgetForecastUpdateService.
            if (intent.getComponent().getClassName().equals(WidgetUpdateService.class.getName())) {
                // A fresh service is created per item and onHandleWork is called directly on the
                // test thread, with no job scheduler involved.
                Robolectric.buildService(WidgetUpdateService.class).create().get().onHandleWork(intent);
            } else {
                Robolectric.buildService(WidgetForecastUpdateService.class).create().get().onHandleWork(intent);
            }
        }
    }

    private String text(int widgetId, int viewId) {
        // String.valueOf turns a null text into "null", so a comparison with it fails instead of
        // throwing.
        return String.valueOf(((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText());
    }

    /** The names a picker's list shows. */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row afresh, so every adapter row is
            // counted, not only those laid out.
            names.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.widget_spot_name)).getText()));
        }
        return names;
    }

    /** Waits for a picker's list, checks what it lists and taps the row of that name. */
    private void tapRow(Activity picker, int listId, List<String> expected, String name) throws InterruptedException {
        ListView list = picker.findViewById(listId);
        // The adapter is set or filled only after a request answers, so the wait needs at least
        // one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The list must match expected exactly, order included.
        assertEquals(expected, rows(list));
        // name must be among expected; its index serves as both position and row id for the click.
        int position = expected.indexOf(name);
        // performItemClick calls the list's item click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private View view(int widgetId, int viewId) {
        // Reads the current view the shadow manager holds for that widget.
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private int columns(int widgetId, int rowId) {
        // Child count of a row; the tests wait for 13 in forecast_times to know a forecast has
        // been drawn.
        return ((ViewGroup) view(widgetId, rowId)).getChildCount();
    }

    /** The latest dialog once it lists its items (a progress dialog shows first). */
    private static AlertDialog awaitList() throws InterruptedException {
        // The ListView check tells the list dialog apart from the progress dialog shown while the
        // list loads.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a row of the landing screen that opens a picker, picks there and hands the result back. */
    private void pick(Activity landing, int rowId, int listId, List<String> expected, String name) throws Exception {
        // The tap starts the picker for a result; the shadow only records that intent and starts
        // nothing.
        landing.findViewById(rowId).performClick();
        Intent started = shadowOf(landing).getNextStartedActivityForResult().intent;
        // The picker is built from the recorded intent, so it gets the same extras the landing
        // screen put in.
        Activity picker = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        tapRow(picker, listId, expected, name);
        // receiveResult calls the landing screen's onActivityResult with the picker's result code
        // and data; the pick must come first so the picker has set both.
        shadowOf(landing).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Configures a placed forecast widget on its screens: profile (the account's), spot (that
     * profile's favourites), model (those at the spot), then line graph and waves if asked.
     */
    private Activity configureForecast(int id, String profile, List<String> favourites, String spot, String model,
                                       boolean line, boolean waves) throws Exception {
        // The landing screen is the activity that forecast_widget_info names as its configure
        // activity.
        Activity landing = configure(R.xml.forecast_widget_info, id);
        landing.findViewById(R.id.forecast_config_profile_button).performClick();
        // The profile button opens a list dialog of the signed-in account's profiles.
        AlertDialog profiles = awaitList();
        List<String> names = List.of("Home", "Trips");
        // The dialog's items must be exactly Home then Trips; the profile argument is picked by
        // its index among them.
        assertEquals(names, List.of(shadowOf(profiles).getItems()).stream().map(String::valueOf).collect(Collectors.toList()));
        shadowOf(profiles).clickOnItem(names.indexOf(profile));
        // The landing screen shows the chosen profile's name.
        assertEquals(profile, ((TextView) landing.findViewById(R.id.forecast_config_profile_text)).getText().toString());

        // The spot picker lists the chosen profile's favourites, which is why favourites differs
        // between the two calls.
        pick(landing, R.id.forecast_config_spot_button, R.id.WidgetConfigureList, favourites, spot);
        // The model picker lists the same three models for each spot these tests use.
        pick(landing, R.id.forecast_config_model_button, R.id.WidgetConfigureModelList, List.of("CRX", "HRW", "GWV"), model);
        if (line) {
            landing.findViewById(R.id.forecast_config_graph_button).performClick();
            // Item 1 of the graph dialog is the line graph, as widget b's visible line chart
            // shows.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        if (waves) {
            landing.findViewById(R.id.forecast_config_conditions_button).performClick();
            // Item 1 of the conditions dialog is waves, as widget b's waves row shows.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        // Confirm stores the choices and must finish with RESULT_OK, without which the home screen
        // would not keep the widget.
        landing.findViewById(R.id.forecast_confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(landing).getResultCode());
        return landing;
    }

    /** The first hour of a model's forecast at a spot, as the server gives it. */
    private JSONObject firstHour(int spotId, int modelId) throws Exception {
        // Asks the server directly for a model's data at a spot, so the widget can be compared
        // with the numbers it was drawn from.
        URI uri = new UrlBuilder(context, "/wxengine/rest/model/getModelDataBySpot").addParameter("spot_id", spotId)
                .addParameter("model_id", modelId).getURI();
        try (InputStream in = uri.toURL().openStream()) {
            // Element 0 of model_data is the first hour.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("model_data").getJSONObject(0);
        }
    }

    @Test
    public void forecastWidgetsAreConfiguredOnTheirScreensAndDrawTheirOwnSpotAndModel() throws Exception {
        // Signed out, forecast widgets ask for an upgrade instead of showing data, so the test
        // signs in first.
        UserSteps.signIn("kai", "windy123");
        // Two widgets of one kind show that each keeps its own spot, model and options.
        int a = place(CalvaRixForecastWidgetProvider.class, R.xml.forecast_widget_info);
        int b = place(CalvaRixForecastWidgetProvider.class, R.xml.forecast_widget_info);
        // Widget a: profile Home, Calva Bay, HRW, and the defaults bar graph and current
        // conditions.
        configureForecast(a, "Home", List.of("Calva Bay", "North Jetty"), "Calva Bay", "HRW", false, false);
        // Widget b: profile Trips, Harbour Point, GWV, line graph and waves; its landing screen
        // stays open for the check below.
        Activity landing = configureForecast(b, "Trips", List.of("Harbour Point"), "Harbour Point", "GWV", true, true);

        // the profile picker checks the row of the profile stored for the widget
        landing.findViewById(R.id.forecast_config_profile_button).performClick();
        // Index 1 is Trips, the profile stored for widget b.
        assertEquals(1, awaitList().getListView().getCheckedItemPosition());

        // Both widgets are drawn from request answers, so one wait covers both.
        await(() -> columns(a, R.id.forecast_times) == 13 && columns(b, R.id.forecast_times) == 13);
        assertEquals("Calva Bay", text(a, R.id.forecast_spot_name));
        assertEquals("Forecast: HRW", text(a, R.id.forecast_model_name));
        // The wind text is the first hour's wind_speed as an integer; Calva Bay is spot 101 and
        // HRW is model 12.
        assertEquals(String.valueOf(firstHour(101, 12).getInt("wind_speed")), text(a, R.id.forecast_wind_text));
        // Bar chart, icons and temperatures each have one column per time column.
        assertEquals(13, columns(a, R.id.forecast_bar_chart));
        assertEquals(13, columns(a, R.id.forecast_conditions_icons));
        assertEquals(13, columns(a, R.id.forecast_temperatures));
        // Bar graph and current conditions leave the line chart and waves hidden.
        assertEquals(View.GONE, view(a, R.id.forecast_line_chart_wrapper).getVisibility());
        assertEquals(View.GONE, view(a, R.id.forecast_waves_wrapper).getVisibility());

        assertEquals("Harbour Point", text(b, R.id.forecast_spot_name));
        assertEquals("Forecast: GWV", text(b, R.id.forecast_model_name));
        // Harbour Point is spot 412 and GWV is model 20; the wave height shows with one decimal,
        // formatted in the default locale.
        assertEquals(String.format("%.1f", firstHour(412, 20).getDouble("wave_height")), text(b, R.id.forecast_waves_text));
        assertEquals(View.VISIBLE, view(b, R.id.forecast_line_chart_wrapper).getVisibility());
        assertEquals(13, columns(b, R.id.forecast_waves));
        // With waves chosen, the temperature row is hidden.
        assertEquals(View.GONE, view(b, R.id.forecast_temperature_wrapper).getVisibility());

        // recorded where the provider looks when the widget is removed; the forecast widgets' alarm is set
        assertEquals(Set.of(String.valueOf(a), String.valueOf(b)), context.getSharedPreferences(
                CalvaRixForecastWidgetProvider.PREFERENCES, 0).getStringSet("INSTALLED_FORECAST_WIDGETS", null));
        // One alarm serves every forecast widget, and it targets WidgetForecastUpdateReceiver.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(WidgetForecastUpdateReceiver.class.getName(),
                shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void plainWidgetIsConfiguredWithAFavouriteAndShowsItsObservation() throws Exception {
        UserSteps.signIn("kai", "windy123");
        // Signed in first, so the picker lists the account's favourites.
        int id = place(CalvaRixWidgetProvider.class, R.xml.widget_info);
        assertEquals(1, JobWork.work.size()); // the placing update runs once

        Activity picker = configure(R.xml.widget_info, id);
        // Tapping the row is the whole configuration for this kind.
        tapRow(picker, R.id.WidgetConfigureList, List.of("Calva Bay", "North Jetty"), "North Jetty");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result must carry the widget id, as the home screen expects.
        assertEquals(id, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        SharedPreferences plain = context.getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, 0);
        // The spot id is stored under calvarix_widget plus the widget id; North Jetty is spot 102.
        assertEquals(102, plain.getInt("calvarix_widget" + id, 0));
        assertEquals(Set.of(String.valueOf(id)), plain.getStringSet("INSTALLED_WIDGETS", null));
        // Configuring sets the plain widgets' alarm, aimed at WidgetUpdateReceiver.
        assertEquals(WidgetUpdateReceiver.class.getName(),
                shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());

        // The widget is drawn without runWork; the texts are the server's current observation for
        // the spot, with units and prefixes added.
        assertEquals("North Jetty", text(id, R.id.WidgetSpotName));
        assertEquals("NNW", text(id, R.id.WidgetWindDirection));
        assertEquals("32 kph", text(id, R.id.WidgetWindSpeed));
        assertEquals("G 44", text(id, R.id.WidgetWindGust));
        assertEquals("16°C", text(id, R.id.WidgetTemperature));
        // The age is relative, so only its ending is fixed.
        assertTrue(text(id, R.id.WidgetAge).endsWith(" ago"));
    }

    /**
     * A placed forecast widget with its settings stored as its configure screens store them (the
     * spot picked is stored in the spots table).
     */
    private int forecastWidget(int spotId, int modelId, String graph, String conditions) throws Exception {
        // With a null listener the answer is only kept by RequestManager, which is what the wait
        // polls.
        RequestManager.getInstance(context).requestSpotById(spotId, null);
        await(() -> RequestManager.getInstance(context).getSpotById(spotId) != null);
        // Placing may enqueue an update; each test clears or runs that work as it needs.
        int id = place(CalvaRixForecastWidgetProvider.class, R.xml.forecast_widget_info);
        SharedPreferences preferences = context.getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, 0);
        // Copied into a new set because the set getStringSet returns must not be modified.
        Set<String> installed = new HashSet<>(preferences.getStringSet("INSTALLED_FORECAST_WIDGETS", Set.of()));
        installed.add(String.valueOf(id));
        // Keys end with the widget id, so widgets of one kind never share settings; commit writes
        // at once, before any service reads them.
        preferences.edit().putInt("calvarix_forecast_widget_spot_id" + id, spotId)
                .putInt("calvarix_forecast_widget_model_id" + id, modelId)
                .putString("calvarix_forecast_widget_graph" + id, graph)
                .putString("calvarix_forecast_widget_conditions" + id, conditions)
                .putStringSet("INSTALLED_FORECAST_WIDGETS", installed).commit();
        return id;
    }

    /** A placed plain widget with its spot stored as its configure step stores it. */
    private int plainWidget(int spotId) throws Exception {
        int id = place(CalvaRixWidgetProvider.class, R.xml.widget_info);
        SharedPreferences preferences = context.getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, 0);
        // Copied for the same reason as in forecastWidget, then extended with the new id.
        Set<String> installed = new HashSet<>(preferences.getStringSet("INSTALLED_WIDGETS", Set.of()));
        installed.add(String.valueOf(id));
        // One key holds this widget's spot, and the set lists every plain widget the provider
        // knows.
        preferences.edit().putInt("calvarix_widget" + id, spotId).putStringSet("INSTALLED_WIDGETS", installed).commit();
        return id;
    }

    private ShadowAlarmManager alarms() {
        // The shadow of the app's AlarmManager lists scheduled alarms and can fire them.
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** Sets the refresh alarms as the system's BOOT_COMPLETED does. */
    private void boot() {
        // The app's BOOT_COMPLETED receiver sets the alarms; idle delivers the broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two alarms, one per kind, since widgets of both kinds are placed wherever boot is
        // called.
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void theAlarmsRefreshBothKindsOfWidgetEachWithItsOwnSpot() throws Exception {
        UserSteps.signIn("kai", "windy123");
        // Settings are written directly instead of through the configure screens, so only the
        // refresh path is tested.
        int a = forecastWidget(101, 12, "bar", "current_conditions");
        int b = forecastWidget(412, 20, "line", "waves");
        int p = plainWidget(102);
        // Work enqueued by placing is dropped, so only work caused by the alarms runs.
        JobWork.work.clear();
        boot();
        // Iterates a copy, so firing an alarm cannot change the list being looped over.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            alarms().fireAlarm(alarm);
        }
        // idle delivers the receivers' broadcasts, which enqueue the services' work.
        shadowOf(Looper.getMainLooper()).idle();
        // each update service has its own job id, so neither replaces the other's pending job
        assertEquals(2, JobWork.jobIds.size());
        // Runs both services' work; each must draw only its own widgets with their own spots.
        runWork();
        await(() -> columns(a, R.id.forecast_times) == 13 && columns(b, R.id.forecast_times) == 13
                && "North Jetty".equals(text(p, R.id.WidgetSpotName)));
        assertEquals("Calva Bay", text(a, R.id.forecast_spot_name));
        assertEquals("Harbour Point", text(b, R.id.forecast_spot_name));
    }

    @Test
    public void aRefreshTapRedrawsOnlyThatWidget() throws Exception {
        UserSteps.signIn("kai", "windy123");
        // Four widgets, two of each kind, so a tap can be shown to touch only its own widget.
        int a = forecastWidget(101, 12, "bar", "current_conditions");
        int b = forecastWidget(412, 20, "bar", "current_conditions");
        int p = plainWidget(102);
        int q = plainWidget(101);
        // Draws all four first, so the spinner checks below start from drawn widgets.
        runWork();
        await(() -> columns(a, R.id.forecast_times) == 13 && columns(b, R.id.forecast_times) == 13
                && "Calva Bay".equals(text(q, R.id.WidgetSpotName)));

        // Each refresh tap enqueues work naming only that widget.
        view(a, R.id.WidgetRefreshButton).performClick();
        view(p, R.id.WidgetRefreshButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two items, in tap order.
        assertEquals(2, JobWork.work.size());
        assertArrayEquals(new int[]{a}, JobWork.work.get(0).getIntArrayExtra("widget_ids"));
        assertArrayEquals(new int[]{p}, JobWork.work.get(1).getIntArrayExtra("widget_ids"));
        // a's work alone: a later service's start runs the main looper, where a's answer may be waiting
        Robolectric.buildService(WidgetForecastUpdateService.class).create().get().onHandleWork(JobWork.work.get(0));
        // The spinner shows on a only; b, not tapped, keeps its drawn state.
        assertEquals(View.VISIBLE, view(a, R.id.WidgetSpinningWheel).getVisibility());
        assertEquals(View.GONE, view(b, R.id.WidgetSpinningWheel).getVisibility());
    }

    @Test
    public void signedOutTheForecastWidgetAsksForAnUpgrade() throws Exception {
        // No sign-in here, so the forecast widget shows the upgrade prompt instead of data.
        int id = forecastWidget(101, 12, "bar", "current_conditions");
        runWork();
        assertEquals(View.VISIBLE, view(id, R.id.ForecastLoggedOut).getVisibility());
        assertEquals("Upgrade Membership to Plus, Pro or Gold", text(id, R.id.forecast_blank_message_text));
        // Tapping the frame opens the in-app purchase sign-up screen, started from the application
        // context.
        view(id, R.id.ForecastWidgetFrame).performClick();
        assertEquals(SignUpActivityIAP.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Opening configure while signed out shows a dialog titled with MembershipRequiredLong.
        configure(R.xml.forecast_widget_info, id);
        assertEquals(context.getString(R.string.MembershipRequiredLong),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Removes a widget as the home screen does: APPWIDGET_DELETED, and APPWIDGET_DISABLED after the last one. */
    private void remove(int id, boolean last) {
        // The provider instance bound to the id gets the intents directly, without a broadcast.
        AppWidgetProvider provider = shadowOf(manager).getAppWidgetProviderFor(id);
        // DELETED carries the id, so the provider can drop that widget's keys.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // DISABLED follows only after the last widget of a kind, as the home screen sends it.
        if (last) {
            provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
    }

    @Test
    public void removingWidgetsDropsTheirKeysAndTheLastOfAKindStopsItsAlarm() throws Exception {
        int a = forecastWidget(101, 12, "bar", "current_conditions");
        int b = forecastWidget(412, 20, "bar", "current_conditions");
        int p = plainWidget(102);
        // boot sets both alarms, so each removal can be seen cancelling or keeping them.
        boot();
        SharedPreferences forecast = context.getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, 0);
        SharedPreferences plain = context.getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, 0);

        // Removing a while b remains drops a's keys and keeps b's.
        remove(a, false);
        assertFalse(forecast.contains("calvarix_forecast_widget_spot_id" + a));
        assertEquals(412, forecast.getInt("calvarix_forecast_widget_spot_id" + b, 0));
        assertEquals(Set.of(String.valueOf(b)), forecast.getStringSet("INSTALLED_FORECAST_WIDGETS", null));
        // Still two alarms: a forecast widget remains.
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Removing the last forecast widget empties its set and cancels the forecast alarm,
        // leaving the plain one.
        remove(b, true);
        assertEquals(Set.of(), forecast.getStringSet("INSTALLED_FORECAST_WIDGETS", null));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(WidgetUpdateReceiver.class.getName(),
                shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());

        // Removing the only plain widget clears its key and set and cancels the last alarm.
        remove(p, true);
        assertFalse(plain.contains("calvarix_widget" + p));
        assertEquals(Set.of(), plain.getStringSet("INSTALLED_WIDGETS", null));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aFailedSpotRequestKeepsForecastWidgetsAndGivesBackTheirRefreshButton() throws Exception {
        int id = forecastWidget(101, 12, "bar", "current_conditions");
        // WFConfig.apiKey is static, so it is saved here and restored in finally to keep later
        // tests working.
        String apiKey = WFConfig.apiKey;
        // With this key the spot request fails, which the widget must survive.
        WFConfig.apiKey = "refused";
        try {
            runWork();
            // The spinner shows as soon as the work starts the request.
            assertEquals(View.VISIBLE, view(id, R.id.WidgetSpinningWheel).getVisibility());
            // The wait ends when the failed answer brings the refresh button back.
            await(() -> view(id, R.id.WidgetRefreshButton).getVisibility() == View.VISIBLE);
        } finally {
            WFConfig.apiKey = apiKey;
        }
        assertEquals(View.GONE, view(id, R.id.WidgetSpinningWheel).getVisibility());
        // forecast_times is still in the view, so the widget keeps its forecast layout rather than
        // being replaced.
        assertNotNull(view(id, R.id.forecast_times));
    }

    @Test
    public void aFailedFavouritesRequestShowsTheHintAndButtonsInsteadOfTheSpinner() throws Exception {
        UserSteps.signIn("kai", "windy123");
        String apiKey = WFConfig.apiKey;
        WFConfig.apiKey = "refused";
        try {
            // No widget is placed for id 7; the activity is started directly with that id.
            Activity spots = Robolectric.buildActivity(WidgetForecastConfigurationActivity.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
            // finishRequests lets the failed favourites request answer and the looper run before
            // the views are checked.
            finishRequests();
            // After the failure the spinner is gone and the launch button shows instead.
            assertEquals(View.GONE, spots.findViewById(R.id.DetailSpinningWheel).getVisibility());
            assertEquals(View.VISIBLE, spots.findViewById(R.id.WidgetConfigureButtonLaunch).getVisibility());
        } finally {
            WFConfig.apiKey = apiKey;
        }
    }

    @Test
    public void aForecastWidgetSetByCoordinatesDrawsTheSpotFoundThere() throws Exception {
        UserSteps.signIn("kai", "windy123");
        // Spot id 0 together with stored coordinates makes the widget find its spot by position.
        int id = place(CalvaRixForecastWidgetProvider.class, R.xml.forecast_widget_info);
        context.getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, 0).edit()
                .putInt("calvarix_forecast_widget_spot_id" + id, 0).putInt("calvarix_forecast_widget_model_id" + id, 12).commit();
        // The coordinates go into the default preferences, as strings, not into the widget
        // preferences file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("calvarix_forecast_widget_spot_lat" + id, "38.6952")
                .putString("calvarix_forecast_widget_spot_lon" + id, "-9.4215").commit();
        // runWork and finishRequests let the position lookup and then the forecast request answer.
        runWork();
        finishRequests();
        // The spot found at those coordinates is Calva Bay.
        assertEquals("Calva Bay", text(id, R.id.forecast_spot_name));
        assertEquals(13, columns(id, R.id.forecast_times));
    }

    @Test
    public void aLocationFavouriteGetsTheModelsAtItsPosition() throws Exception {
        // A favourite with spot id 0 whose name is its coordinates, inserted straight into the
        // spots provider.
        context.getContentResolver().insert(Spot.Spots.CONTENT_URI, Spot.fromJson(new JSONObject()
                .put("spot_id", 0).put("name", "38.6952,-9.4215").put("is_favorite", true)).toContentValues());
        // Both activities get the same widget id 7, so the model picker works on the location
        // picked first.
        Intent widget = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity spots = Robolectric.buildActivity(WidgetForecastConfigurationActivity.class, widget).setup().get();
        tapRow(spots, R.id.WidgetConfigureList, List.of("38.6952,-9.4215"), "38.6952,-9.4215");
        // The model picker is started directly rather than through pick, since no landing screen
        // is open.
        Activity models = Robolectric.buildActivity(WidgetForecastModelActivity.class, widget).setup().get();
        tapRow(models, R.id.WidgetConfigureModelList, List.of("CRX", "HRW", "GWV"), "GWV");
        // -10 as the default tells an absent key from any stored id; GWV is model 20.
        assertEquals(20, context.getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, 0)
                .getInt("calvarix_forecast_widget_model_id7", -10));
    }
}
