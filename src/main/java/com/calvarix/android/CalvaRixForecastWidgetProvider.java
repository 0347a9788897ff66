/*
 * Runs the forecast widget's lifecycle. A repeating inexact alarm sends an update broadcast to
 * WidgetForecastUpdateReceiver. System updates, the custom WIDGET_UPDATE action and boot
 * completion all end in WidgetForecastUpdateService.enqueueWork with the widget ids. createAlarm
 * must run before onDisabled can cancel anything. onDeleted removes each deleted widget's stored
 * spot id and keeps the INSTALLED_FORECAST_WIDGETS set in step.
 */
package com.calvarix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/*
 * This is the forecast widget provider.
 */
public class CalvaRixForecastWidgetProvider extends AppWidgetProvider {
    /**
     * Handled in onReceive; EXTRA_REFRESH_WIDGET_ID narrows the update to a single widget id.
     */
    public static String WIDGET_UPDATE = "com.calvarix.android.CalvaRixForecastWidgetProvider.WIDGET_UPDATE";
    /**
     * Private preferences file holding per-widget spot ids and the installed-widget id set.
     */
    public static String PREFERENCES = "calvarix_forecast_widget";
    public static String EXTRA_REFRESH_WIDGET_ID = "EXTRA_REFRESH_WIDGET_ID";
    /**
     * Held in static fields, so they exist only in the process that called createAlarm. In another
     * process onDisabled makes them again to cancel the alarm.
     */
    static AlarmManager myAlarmManager;
    static PendingIntent myPendingIntent;

    @Override
    public void onDisabled(Context context) {
        Log.d("CalvaRixF", "Disabling widget!");
        // AppWidgetProvider calls onDisabled when the last widget of this provider is removed.
        if (myPendingIntent == null) {
            // the same intent as createAlarm's gives the PendingIntent the alarm holds
            Intent i = new Intent(context, WidgetForecastUpdateReceiver.class);
            i.setAction("com.calvarix.android.UPDATE_WIDGET");
            myPendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
            myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // A PendingIntent built from the same component, action and request code 0 matches the one
        // the alarm holds, so this cancel stops the repeating alarm.
        if (myAlarmManager != null && myPendingIntent != null) {
            myAlarmManager.cancel(myPendingIntent);
        }
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // HashSet first.
        Set<String> installedForecastWidgetsIds = sharedPreferences.getStringSet("INSTALLED_FORECAST_WIDGETS", null);
        Set<String> updatedInstalledForecastWidgetsIds = new HashSet<>();

        if (installedForecastWidgetsIds != null) {
            updatedInstalledForecastWidgetsIds.addAll(installedForecastWidgetsIds);
        }

        for (int appWidgetId : appWidgetIds) { // remove stored pinned IDs
            Log.d("CalvaRix", "Deleting forecast widget " + appWidgetId);
            // For example, widget id 17 drops the key "calvarix_forecast_widget_spot_id17".
            editor.remove("calvarix_forecast_widget_spot_id" + appWidgetId);
            // Only ids found in the installed set log the uninstall event, so a widget that was
            // never tracked loses its spot key without an event.
            if (updatedInstalledForecastWidgetsIds.contains(String.valueOf(appWidgetId))) {
                AnalyticsHelper.getInstance().logScreenEvent("Forecast_Widget_Uninstalled", "Forecast_Widget_Uninstalled", null, null, context);
                updatedInstalledForecastWidgetsIds.remove(String.valueOf(appWidgetId));
            }
        }
        // The set is rewritten even when no tracked id was removed.
        editor.putStringSet("INSTALLED_FORECAST_WIDGETS", updatedInstalledForecastWidgetsIds);
        editor.apply();

        super.onDeleted(context, appWidgetIds);
    }

    public static void createAlarm(Context context) {
        Log.d("CalvaRixF", "Creating widget update alarm.");
        if (myPendingIntent == null) {
            Intent i = new Intent(context, WidgetForecastUpdateReceiver.class);
            i.setAction("com.calvarix.android.UPDATE_WIDGET");
            myPendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }
        myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string number of minutes, "60" when unset. A non-numeric
        // value throws NumberFormatException out of createAlarm.
        int minutes = Integer.parseInt(preferences.getString("widget_update_interval", "60"));
        Log.d("CalvaRixF", "Actual Widget Update Interval: " + minutes);
        // first run 2 seconds from now
        myAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, minutes * 60000, myPendingIntent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // The ids travel in the "widget_ids" extra, and an empty array enqueues nothing.
        Intent intent = new Intent(context, WidgetForecastUpdateService.class);
        intent.putExtra("widget_ids", appWidgetIds);
        Log.d("CalvaRixForecast", "Updating widgets!");
        try {
            if (appWidgetIds.length > 0) {
                WidgetForecastUpdateService.enqueueWork(context, intent);
            }

        } catch (SecurityException | IllegalStateException e) {
            Log.d("WAService", "Service start not allowed right now");
            Log.w("WAService", e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CalvaRixForecast", "WidgetProvider received: " + intent.getAction());
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, CalvaRixForecastWidgetProvider.class);

        if (WIDGET_UPDATE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int[] appWidgetIds;
            // getInt returns 0 when the extra is absent, so 0 means every widget. Extra 42 updates
            // only [42], while no extra updates every id of this provider.
            if (extras != null && extras.getInt(EXTRA_REFRESH_WIDGET_ID) != 0) {
                appWidgetIds = new int[]{extras.getInt(EXTRA_REFRESH_WIDGET_ID)};
            } else {
                appWidgetIds = mgr.getAppWidgetIds(cn);
            }
            onUpdate(context, mgr, appWidgetIds);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("CalvaRixForecast", "Starting the widget update alarm!");
            createAlarm(context);
        } else {
            // Standard widget broadcasts go to AppWidgetProvider, which dispatches them to
            // onUpdate, onDeleted and onDisabled.
            super.onReceive(context, intent);
        }
    }
}
