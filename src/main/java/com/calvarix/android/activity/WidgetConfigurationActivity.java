/*
 * super.onCreate sets the layout with the spot list and provides mAppWidgetId, and this onCreate
 * replaces the list's click handler. A pick records the placement and the spot, draws the widget,
 * schedules refreshes and returns RESULT_OK with the widget id.
 */
package com.calvarix.android.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CalvaRixWidgetProvider;
import com.calvarix.android.R;
import com.calvarix.android.WidgetBuilder;
import com.calvarix.android.data.Spot;

import java.util.HashSet;
import java.util.Set;

/**
 * The plain spot widget's configure step (named by its appwidget-provider XML): the forecast
 * widget's spot picker, whose pick is stored for CalvaRixWidgetProvider instead: the spot id
 * under "calvarix_widget" + widget id and the widget id in INSTALLED_WIDGETS. The widget is then
 * drawn, the refresh alarm set, and the host told to place it.
 */
public class WidgetConfigurationActivity extends WidgetForecastConfigurationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ListView) findViewById(R.id.WidgetConfigureList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Spot spot = (Spot) parent.getItemAtPosition(position);
                SharedPreferences preferences = getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, MODE_PRIVATE);
                // The set is copied because the set SharedPreferences returns must not be changed
                // in place.
                Set<String> placements = new HashSet<>(preferences.getStringSet("INSTALLED_WIDGETS", new HashSet<String>()));
                // add returns false when the id is already there, so the install event is logged
                // once per widget id.
                if (placements.add(String.valueOf(mAppWidgetId))) {
                    AnalyticsHelper.getInstance().logScreenEvent("Widget_Installed", "Widget_Installed", null, null,
                            WidgetConfigurationActivity.this);
                }
                // commit writes both values at once, before the widget is drawn and the alarm set.
                preferences.edit().putInt("calvarix_widget" + mAppWidgetId, spot.getSpotId())
                        .putStringSet("INSTALLED_WIDGETS", placements).commit();

                // The RemoteViews from buildWidget are pushed to the host for this widget id only.
                AppWidgetManager.getInstance(WidgetConfigurationActivity.this).updateAppWidget(mAppWidgetId,
                        new WidgetBuilder(WidgetConfigurationActivity.this).buildWidget(mAppWidgetId, spot.getSpotId()));
                CalvaRixWidgetProvider.createAlarm(WidgetConfigurationActivity.this);
                // Without RESULT_OK and the widget id, the host drops the new widget.
                setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
                finish();
            }
        });
    }
}
