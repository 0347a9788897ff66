/*
 * Finds the ids of every placed forecast widget and passes them all to a new provider instance's
 * onUpdate, so one alarm refreshes every widget.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the forecast widgets' refresh alarm (com.calvarix.android.UPDATE_WIDGET, set by
 * CalvaRixForecastWidgetProvider.createAlarm) and refreshes every placed forecast widget through
 * the provider's update service.
 */
public class WidgetForecastUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalvaRixForecastWidgetProvider.class));
        // A new provider object is created because onUpdate is called directly here rather than by
        // the system. With no widgets placed, ids is an empty array.
        new CalvaRixForecastWidgetProvider().onUpdate(context, manager, ids);
    }
}
