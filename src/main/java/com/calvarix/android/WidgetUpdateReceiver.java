/*
 * Finds the ids of every placed plain widget and passes them to a new CalvaRixWidgetProvider's
 * onUpdate, so one alarm refreshes them all.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the plain widgets' refresh alarm (com.calvarix.android.UPDATE_WIDGET, set by
 * CalvaRixWidgetProvider.createAlarm) and refreshes every placed plain widget through the
 * provider's update service.
 */
public class WidgetUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds returns an empty array, not null, when no widget is placed.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalvaRixWidgetProvider.class));
        new CalvaRixWidgetProvider().onUpdate(context, manager, ids);
    }
}
