/*
 * Fills a RemoteViews layout from a spot that RequestManager looks up by id, writes the numbers
 * without decimals next to unit names taken from the preferences, and attaches two PendingIntents
 * keyed by the widget id. The context given to the constructor serves every lookup. Nothing here
 * sends the views to AppWidgetManager; the caller does that.
 */
package com.calvarix.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import java.util.Locale;

/**
 * Builds the plain spot widget's RemoteViews: the name and latest observation (wind, gust,
 * direction, temperature and its age) of the spot stored for the widget, in the units of the
 * settings; a tap opens the app, and the refresh button asks CalvaRixWidgetProvider to update
 * this widget alone.
 */
public class WidgetBuilder {
    private final Context context;

    public WidgetBuilder(Context context) {
        this.context = context;
    }

    /**
     * The views of widget widgetId for spot spotId, from the spot as the provider's spots table
     * holds it; a spot not stored there (or 0, none chosen) leaves the texts empty.
     */
    public RemoteViews buildWidget(int widgetId, int spotId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_spot);
        // When the lookup gives null, only the texts stay unset; both click intents below are
        // still attached.
        Spot spot = RequestManager.getInstance(context).getSpotById(spotId);
        if (spot != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            views.setTextViewText(R.id.WidgetSpotName, spot.getName());
            views.setTextViewText(R.id.WidgetWindDirection, spot.getWindDirectionText());
            views.setTextViewText(R.id.WidgetWindSpeed, String.format(Locale.US, "%.0f %s",
                    spot.getWindSpeedAverage(), preferences.getString("wind_speed_unit", "kph")));
            views.setTextViewText(R.id.WidgetWindGust, String.format(Locale.US, "G %.0f", spot.getWindSpeedGust()));
            views.setTextViewText(R.id.WidgetTemperature, String.format(Locale.US, "%.0f°%s",
                    spot.getAirTemp(), preferences.getString("temperature_unit", "C")));
            views.setTextViewText(R.id.WidgetAge, age(spot.getTimestamp().getTime()));
        }

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Using the widget id as the request code keeps each widget's PendingIntent separate.
        views.setOnClickPendingIntent(R.id.WidgetFrame,
                PendingIntent.getActivity(context, widgetId, open, PendingIntent.FLAG_IMMUTABLE));

        Intent refresh = new Intent(context, CalvaRixWidgetProvider.class);
        refresh.setAction(CalvaRixWidgetProvider.WIDGET_UPDATE);
        refresh.putExtra(CalvaRixWidgetProvider.EXTRA_REFRESH_WIDGET_ID, widgetId);
        // The widgetId request code together with FLAG_UPDATE_CURRENT gives each widget its own
        // broadcast with an up-to-date extra. Under one shared code all widgets would share a
        // PendingIntent, because extras do not make intents differ.
        views.setOnClickPendingIntent(R.id.WidgetRefreshButton, PendingIntent.getBroadcast(context, widgetId,
                refresh, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** How long ago an observation of that time (ms) was made: "5 min ago", "3 h ago", "2 d ago". */
    private static String age(long time) {
        // Whole minutes since the observation, clamped at 0 so a timestamp ahead of the device
        // clock shows "0 min ago". For example, 150 minutes gives "2 h ago" and 3000 gives "2 d
        // ago", both rounded down.
        long minutes = Math.max(0, (System.currentTimeMillis() - time) / 60000);
        if (minutes < 60) {
            return minutes + " min ago";
        }
        return minutes < 24 * 60 ? minutes / 60 + " h ago" : minutes / (24 * 60) + " d ago";
    }
}
