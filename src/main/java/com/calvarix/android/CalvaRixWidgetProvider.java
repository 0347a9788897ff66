/*
 * Drives the home-screen widget's refresh cycle. createAlarm schedules an inexact repeating
 * broadcast to WidgetUpdateReceiver; onReceive calls it after boot, and onDisabled cancels that
 * alarm once the framework reports the last widget gone. A WIDGET_UPDATE broadcast reaches
 * onReceive, which takes either the single id in its extra or every placed id and passes them to
 * onUpdate, which queues the work on WidgetUpdateService. onDeleted removes each deleted widget's
 * settings and its entry in the placement set. The two static alarm fields are shared by
 * createAlarm and onDisabled.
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
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Home-screen widget provider. It keeps one repeating refresh alarm for all widgets and records
 * placed widget ids under INSTALLED_WIDGETS in the "calvarix_widget" preferences.
 */
public class CalvaRixWidgetProvider extends AppWidgetProvider {

    /**
     * These hold the alarm from the last createAlarm call so onDisabled can cancel it. In a fresh
     * process they stay null until createAlarm runs, and onDisabled makes them again.
     */
    static PendingIntent myPendingIntent;
    static AlarmManager myAlarmManager;

    /**
     * Action handled in onReceive to refresh one widget or all of them.
     */
    public static String WIDGET_UPDATE = "com.calvarix.android.CalvaRixWidgetProvider.WIDGET_UPDATE";
    /**
     * Int extra naming the single widget to refresh; absent or 0 means refresh every placed
     * widget.
     */
    public static String EXTRA_REFRESH_WIDGET_ID = "EXTRA_REFRESH_WIDGET_ID";

    public static String PREFERENCES = "calvarix_widget";


    @Override
    public void onDisabled(Context context) {
        Log.d("CalvaRix", "Disabling widget!");

        // Runs only when createAlarm has not run in this process. The action, component and
        // request code 0 must match createAlarm's so that getBroadcast yields an equal
        // PendingIntent, and cancel matches alarms by that equality.
        if (myPendingIntent == null) {
            // the same intent as createAlarm's gives the PendingIntent the alarm holds
            myPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetUpdateReceiver.class)
                    .setAction("com.calvarix.android.UPDATE_WIDGET"), PendingIntent.FLAG_IMMUTABLE);
            myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if(myAlarmManager != null && myPendingIntent != null) {
            myAlarmManager.cancel(myPendingIntent);
        }

        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        // The set returned by getStringSet must not be modified in place, so it is copied; a null
        // result, when nothing has been recorded yet, leaves an empty set.
        Set<String> existingPlacements = prefs.getStringSet("INSTALLED_WIDGETS", null);
        Set<String> placements = new HashSet<>();
        if (existingPlacements != null) {
            placements.addAll(existingPlacements);
        }

        for(int id : appWidgetIds) {
            Log.d("CalvaRix", "Deleting widget " + id);

            // Drops this widget's own settings, stored under "calvarix_widget" followed by its
            // id.
            ed.remove("calvarix_widget"+id);

            // Remove recorded placement
            if (placements.contains(String.valueOf(id))) {
                // Logged only for ids in the recorded set, so an id that was never recorded, or
                // one repeated in the array, logs nothing more.
                AnalyticsHelper.getInstance().logScreenEvent("Widget_Uninstalled",
                        "Widget_Uninstalled", null, null, context);
                placements.remove(String.valueOf(id));
            }
        }

        // The pruned set is written back even when nothing was removed; apply saves
        // asynchronously.
        ed.putStringSet("INSTALLED_WIDGETS", placements);
        ed.apply();

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Request code 0 and the fixed action give the same PendingIntent on every call, so a repeat
     * call replaces the scheduled alarm rather than adding a second one.
     */
    public static void createAlarm(Context context) {
        Log.d("CalvaRix", "Creating widget update alarm.");
        //set up the alarm
        Intent intent = new Intent(context, WidgetUpdateReceiver.class);
        intent.setAction("com.calvarix.android.UPDATE_WIDGET");

        myPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string of minutes with "60" as the default; a value that is
        // not an integer makes parseInt throw NumberFormatException.
        String widgetUpdateInterval = prefs.getString("widget_update_interval", "60");
        int actualInterval = Integer.parseInt(widgetUpdateInterval);
        Log.d("CalvaRix", "Actual Widget Update Interval: " + actualInterval);
        // First fire comes 2 s from now, then roughly every actualInterval minutes: the default 60
        // gives 60 × 60,000 = 3,600,000 ms. ELAPSED_REALTIME alarms do not wake a sleeping device.
        myAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + (1000 * 2),
                actualInterval * (1000 * 60),
                myPendingIntent);
    }


    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so this
     * reports whether one matching createAlarm's intent currently exists.
     */
    public static boolean isReminderServiceAlarmSet(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), WidgetUpdateReceiver.class);
        intent.setAction("com.calvarix.android.UPDATE_WIDGET");
        boolean alarmIsSet;
        // From Android 12 a mutability flag is required; flags take no part in matching, so both
        // branches look up the same PendingIntent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            alarmIsSet = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
        }else{
            alarmIsSet = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
        }

        Log.d("WIDGETSERVICEALARM", "Reminder service alarm is " + (alarmIsSet ? "" : "not ") + "set already");

        return alarmIsSet;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.putExtra("widget_ids", appWidgetIds);
        Log.d("CalvaRix", "Updating widgets!");
        try {
            // An empty id array queues no work.
            if(appWidgetIds.length > 0) {
                WidgetUpdateService.enqueueWork(context, intent);
            }
        } catch(SecurityException | IllegalStateException pe) {
            Log.d("WAService", "Service start not allowed right now");
            Log.w("WAService", pe.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent inIntent) {
        Log.d("CalvaRix", "WidgetProvider received: " + inIntent.getAction());

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Names this provider so getAppWidgetIds can list every placed instance.
        ComponentName cn = new ComponentName(context.getPackageName(), CalvaRixWidgetProvider.class.getName());
        if (WIDGET_UPDATE.equals(inIntent.getAction())) {
            Bundle extras = inIntent.getExtras();
            int[] ids;
            // getInt returns 0 for a missing key, so an id of 0 counts as "no id" and falls
            // through to all widgets; an extra of 42 gives ids {42}.
            if (extras != null && (extras.getInt(EXTRA_REFRESH_WIDGET_ID) != 0)) {
                ids = new int[1];
                int id = extras.getInt(EXTRA_REFRESH_WIDGET_ID);
                ids[0] = id;
            } else {
                ids = mgr.getAppWidgetIds(cn);
            }

            // Called directly, not through the framework, so the same enqueue path serves
            // alarm-driven and explicit refreshes.
            this.onUpdate(context, mgr, ids);
        } else if(Intent.ACTION_BOOT_COMPLETED.equals(inIntent.getAction())){
            Log.d("CalvaRix", "Starting the widget update alarm!");
            createAlarm(context);
        } else {
            // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and
            // onDisabled.
            super.onReceive(context, inIntent);
        }
    }

}
