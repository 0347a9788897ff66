/*
 * Renders a home-screen forecast widget for one spot, covering up to 13 forecast hours. Each hour
 * gets a time label, a wind arrow, wind and gust numbers, and a wind bar or a share of a line
 * chart; it then gets either a weather icon, temperature and precipitation cell, or a wave height.
 * Colour gradients and a day label complete the view. buildWidget drives everything: when the
 * builder lacks the spot or the forecast data, it starts an asynchronous request and returns views
 * with a progress bar. When that request finishes, it calls updateWidget again, which now finds
 * the cached data and renders it through setupViews. Units and spot coordinates come from the
 * default shared preferences, while model id, graph style and conditions mode come from the widget
 * provider's own preference file. The instance caches mSpot, mda and the current widget and spot
 * ids between these calls.
 */
package com.calvarix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetForecastBuilder {
    /**
     * Each key is stored with the widget id appended, so every widget instance keeps its own
     * setting; for widget 5 the model id lives under calvarix_forecast_widget_model_id5. The two
     * coordinate keys are read from the default preferences, the other keys from the provider's
     * preference file.
     */
    public static final String FORECAST_CONDITIONS_PREFERENCE_KEY = "calvarix_forecast_widget_conditions";
    public static final String FORECAST_GRAPH_PREFERENCE_KEY = "calvarix_forecast_widget_graph";
    public static final String FORECAST_MODEL_ID_PREFERENCE_KEY = "calvarix_forecast_widget_model_id";
    public static final String FORECAST_SPOT_ID_PREFERENCE_KEY = "calvarix_forecast_widget_spot_id";
    public static final String PREFERENCE_KEY_SPOT_LAT = "calvarix_forecast_widget_spot_lat";
    public static final String PREFERENCE_KEY_SPOT_LON = "calvarix_forecast_widget_spot_lon";
    private Context context;
    /**
     * Spot being shown; once set, later builds skip the spot lookup and go straight to the
     * forecast data.
     */
    Spot mSpot;
    /**
     * Ids from the latest buildWidget call. GetModelDataTask and spotListener read them after
     * their requests finish, so building a different widget on the same instance before then
     * redirects the pending result to that widget.
     */
    int thisWidgetId;
    int thisSpotId;
    /**
     * Provider preference file, assigned only in getModelData; setupViews reads the graph and
     * conditions settings from it, so a fetch must have been started on this instance before views
     * are set up.
     */
    private SharedPreferences mPreferences;
    /**
     * Forecast data from the last fetch, at most 13 hourly entries per list; null until
     * GetModelDataTask stores a result, after which builds render from it without another request.
     */
    private ForecastWidgetModelDataObject mda;
    /**
     * Default shared preferences, used here for the saved coordinates of widgets that have no spot
     * id.
     */
    private SharedPreferences preferences;



    public WidgetForecastBuilder(Context c) {
        this.context = c;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(c);

    }

    /**
     * A fresh RemoteViews on each call, so a build carries only the actions recorded during that
     * build.
     */
    public RemoteViews getRemoteViews() {
        return new RemoteViews(context.getPackageName(), R.layout.widget_forecast_rev);
    }

    /**
     * Builds the views and pushes them to the host; GetModelDataTask also takes this path once its
     * data arrives.
     */
    public void updateWidget(int widgetId, int spotId) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        wm.updateAppWidget(widgetId, buildWidget(widgetId, spotId));
    }

    /**
     * Returns views at once and may start a request instead of showing data. With no cached spot,
     * it looks the spot up by id, or by stored coordinates when spotId is 0 or below, and then
     * fetches model data. The finished request calls updateWidget again, which now reaches
     * setupViews. The refresh button intent is attached in every case, signed out included.
     */
    public RemoteViews buildWidget(int widgetId, int spotId) {
        RemoteViews remoteViews = getRemoteViews();
        remoteViews.setOnClickPendingIntent(R.id.WidgetRefreshButton, getRefreshPendingIntent(widgetId));
        thisWidgetId = widgetId;
        thisSpotId = spotId;
        Log.d("FORECAST ", "BUILDING " + thisSpotId);
        // Signed-out users only see the upgrade message, with a click through to membership
        // sign-up; no request is made.
        if (RequestManager.getInstance(context).isSignedIn()) {
            remoteViews.setViewVisibility(R.id.ForecastLoggedOut, View.GONE);
            if (mSpot == null) {
                if (spotId > 0) {
                    mSpot = RequestManager.getInstance(context).getSpotById(spotId);
                    // The progress bar stays until setupViews hides it after rendering.
                    remoteViews.setViewVisibility(R.id.widget_forecast_progressbar, View.VISIBLE);
                    if (mda == null) {
                        getModelData();
                    } else {
                        // Data from an earlier fetch is rendered directly here, without the
                        // run-time check made in the branch below.
                        remoteViews = setupViews(remoteViews);
                    }
                } else {
                    // No spot id: the coordinates saved for this widget are used to request the
                    // spots at that location, and spotListener carries on from there. With no
                    // saved coordinates, nothing is requested and the views show neither data nor
                    // spinner.
                    String latStr = preferences.getString(PREFERENCE_KEY_SPOT_LAT + thisWidgetId, "");
                    String lonStr = preferences.getString(PREFERENCE_KEY_SPOT_LON + thisWidgetId, "");
                    if (!latStr.equals("") && !lonStr.equals("")) {
                        remoteViews.setViewVisibility(R.id.widget_forecast_progressbar, View.VISIBLE);
                        RequestManager.getInstance(context).getSpotSetByLocation(Double.parseDouble(latStr), Double.parseDouble(lonStr), spotListener);
                    }
                }
            } else {
                // Spot known but no data yet: start the fetch and let the task's updateWidget do
                // the rendering.
                if (mda == null) {
                    Log.d("BUILDFORECAST MDA ", "IS NULL.");
                    getModelData();
                } else {
                    // A missing or empty time list means the response had no model_data or could
                    // not be parsed. In that case the blank-message panel also used for sign-out
                    // shows a no-data note instead.
                    if (mda.getModel_run_time_local() != null && !mda.getModel_run_time_local().isEmpty()) {
                        remoteViews = setupViews(remoteViews);
                    } else {
                        remoteViews.setViewVisibility(R.id.ForecastLoggedOut, View.VISIBLE);
                        remoteViews.setCharSequence(R.id.forecast_blank_message_text, "setText", "No data available for this model");
                    }
                }
            }
        } else {
            remoteViews.setViewVisibility(R.id.ForecastLoggedOut, View.VISIBLE);
            remoteViews.setCharSequence(R.id.forecast_blank_message_text, "setText", "Upgrade Membership to Plus, Pro or Gold");
            remoteViews.setOnClickPendingIntent(R.id.ForecastWidgetFrame, this.getMembershipPendingIntent());
        }
        return remoteViews;
    }


    /**
     * Builds the request from the spot and this widget's settings and runs it on the shared thread
     * pool, so several widgets can fetch at once. A spot id of 0 selects the lat/lon endpoint and
     * sends the stored coordinates; any other id selects the by-spot endpoint.
     */
    private void getModelData() {
        UrlBuilder ub;
        if (mSpot.getSpotId() == 0) {
            ub = new UrlBuilder(context, "/wxengine/rest/model/getModelDataByLatLon");
        } else {
            ub = new UrlBuilder(context, "/wxengine/rest/model/getModelDataBySpot");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Units default to kph, km and C when the user has chosen none; the same unit values are
        // sent for every widget.
        String windUnits = preferences.getString("wind_speed_unit", "kph");
        String distanceUnits = preferences.getString("distance_unit", "km");
        String tempUnits = preferences.getString("temperature_unit", "C");
        Log.d("Forecast", windUnits+"-"+tempUnits+"-"+distanceUnits);
        Log.d("FORECAST ", "GET MODEL DATA "+mSpot.getSpotId());
        ub.addParameter("units_wind", windUnits);
        ub.addParameter("units_temp", tempUnits);
        ub.addParameter("units_distance", distanceUnits);
        if (mSpot.getSpotId() == 0) {
            String latStr = preferences.getString(PREFERENCE_KEY_SPOT_LAT + thisWidgetId, "");
            String lonStr = preferences.getString(PREFERENCE_KEY_SPOT_LON + thisWidgetId, "");
            // If no coordinates are stored, the lat/lon request goes out without them.
            if (!latStr.equals("") && !lonStr.equals("")) {
                ub.addParameter("lat", latStr);
                ub.addParameter("lon", lonStr);
            }
        } else {
            // mSpot's id: for a widget set by coordinates it is the spot found there.
            ub.addParameter("spot_id", mSpot.getSpotId());
        }
        // Assigned here so setupViews can later read the graph and conditions settings from the
        // same file.
        mPreferences = context.getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);
        // -10 marks an unset model id, which is sent as -1; a stored 7 is sent as "7".
        if(mPreferences.getInt(FORECAST_MODEL_ID_PREFERENCE_KEY + thisWidgetId, -10) != -10) {
            ub.addParameter("model_id", String.format("%s", mPreferences.getInt(FORECAST_MODEL_ID_PREFERENCE_KEY + thisWidgetId, -10)));
        } else {
            ub.addParameter("model_id", "-1");
        }
        new GetModelDataTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ub);
    }

    /**
     * Records every view action for the current data. Each row container gets one child per
     * forecast hour, in list order, so all rows line up column by column. Any exception stops the
     * rendering, hides the spinner and returns the actions recorded so far.
     */
    private RemoteViews setupViews(RemoteViews remoteViews) {
        try {
            // Every container is cleared before cells are added, so the rows hold only the cells
            // from this build.
            remoteViews.removeAllViews(R.id.forecast_times);
            remoteViews.removeAllViews(R.id.forecast_arrows);
            remoteViews.removeAllViews(R.id.forecast_wind_speed);
            remoteViews.removeAllViews(R.id.forecast_wind_gust);
            remoteViews.removeAllViews(R.id.forecast_conditions_icons);
            remoteViews.removeAllViews(R.id.forecast_temperatures);
            remoteViews.removeAllViews(R.id.forecast_waves);
            remoteViews.removeAllViews(R.id.forecast_bar_chart);
            remoteViews.removeAllViews(R.id.forecast_precip);
            remoteViews.removeAllViews(R.id.forecast_day_wrapper);
            remoteViews.removeAllViews(R.id.forecast_midnight_divider_wrapper);
            Boolean barChart = true;
            // Only the value "line" switches to the line chart; an unset or any other value keeps
            // the bars.
            if (!mPreferences.getString(FORECAST_GRAPH_PREFERENCE_KEY + thisWidgetId, "").equals("") && mPreferences.getString(FORECAST_GRAPH_PREFERENCE_KEY + thisWidgetId, "").equals("line")) {
                barChart = false;
            }
            if (!barChart) {
                // In line mode the bar container is made INVISIBLE rather than GONE, so it still
                // takes up its space in the layout.
                remoteViews.setViewVisibility(R.id.forecast_line_chart_wrapper, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.forecast_bar_chart, View.INVISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.forecast_line_chart_wrapper, View.GONE);
                remoteViews.setViewVisibility(R.id.forecast_bar_chart, View.VISIBLE);
            }
            Boolean waves = false;
            // Waves mode swaps the icon, temperature and precipitation rows for the wave rows;
            // those three rows are also skipped in the loop below.
            if (!mPreferences.getString(FORECAST_CONDITIONS_PREFERENCE_KEY + thisWidgetId, "").equals("") && mPreferences.getString(FORECAST_CONDITIONS_PREFERENCE_KEY + thisWidgetId, "").equals("waves")) {
                waves = true;
            }
            if (waves) {
                remoteViews.setViewVisibility(R.id.forecast_conditions_icons, View.GONE);
                remoteViews.setViewVisibility(R.id.forecast_temperature_wrapper, View.GONE);
                remoteViews.setViewVisibility(R.id.forecast_precip, View.GONE);
                remoteViews.setViewVisibility(R.id.forecast_waves_wrapper, View.VISIBLE);
           } else {
                remoteViews.setViewVisibility(R.id.forecast_conditions_icons, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.forecast_temperature_wrapper, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.forecast_precip, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.forecast_waves_wrapper, View.GONE);
            }

            remoteViews.setCharSequence(R.id.forecast_spot_name, "setText", truncateName(mSpot.getName()));
            setIconDrawable(remoteViews);
            remoteViews.setCharSequence(R.id.forecast_model_name, "setText", "Forecast: " + mda.getModel_short_name());
            String format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            // index of the last forecast hour that falls on midnight
            int midnightIndex = 0;
            // Hours are read from the time part of entries shaped like yyyy-MM-dd HH:mm:ss and
            // shown in 12-hour form: 15:00:00 becomes 3p, 12:00:00 stays 12p, and 00:00:00 becomes
            // 12a and marks midnight. An entry of another shape gets no time label, though its
            // other cells are still added.
            for (int i = 0; i < mda.getModel_run_time_local().size(); i++) {
                String[] tArray = mda.getModel_run_time_local().get(i).split(" ");
                if (tArray.length == 2) {
                    String[] timeArray = tArray[1].split(":");
                    if(timeArray.length == 3) {
                        Integer timeInt = Integer.parseInt(timeArray[0]);
                        String timeOfDay = "a";
                        if( (timeInt >= 0) && (timeInt <= 24)){
                            if(timeInt >= 12 && (timeInt < 24)){
                                timeOfDay = "p";
                                if(timeInt == 12){

                                } else {
                                    timeInt = timeInt - 12;
                                }
                            } else {
                                timeOfDay = "a";
                                if(timeInt == 0) {
                                    timeInt = 12;
                                    midnightIndex = i;
                                }
                            }
                            remoteViews = getTimeLayout(i, remoteViews, timeInt, timeOfDay);
                        }
                    }
                }

                // Wind cells use the same index, so every data list must be as long as the time
                // list; GetModelDataTask fills them all together.
                remoteViews = rotateWindArrow(mda.getWind_dir().get(i), i, remoteViews);
                remoteViews = getWindLayout(i, remoteViews, mda.getWind_speed().get(i).intValue());
                if(barChart) {
                    // Bars are scaled against the largest speed of all hours, so the windiest hour
                    // fills the full 55-pixel height.
                    remoteViews = getBarGraphLayout(i, remoteViews, Collections.max(mda.getWind_speed()), mda.getWind_speed().get(i));
                }
                remoteViews = getGustLayout(i, remoteViews, mda.getWind_gust().get(i).intValue());
                if (!waves) {
                    remoteViews = getTempLayout(i, remoteViews, mda.getTemperature().get(i).intValue());
                    remoteViews = setWeatherIcon(remoteViews, i, mda.getCloud_cover().get(i), mda.getPrecip_type().get(i));
                    remoteViews = getPrecipLayout(mda.getTotal_precip().get(i), remoteViews);
                }

                // Wave cells depend on the first hour only: a first height below 0, such as the -1
                // used when the field is missing, suppresses the whole row.
                if(waves && mda.getWave_height().get(0) >= 0) {
                    remoteViews = getWaveLayout(i, remoteViews);
                }

            }
            // The line charts are drawn once, after the loop, since each one covers all hours in a
            // single bitmap.
            if(!barChart) {
                remoteViews = getLineGraphLayout(0, remoteViews);
            }
            if(waves) {
                remoteViews = getWaveLineGraphLayout(0, remoteViews);
            }
            // The label added here uses the date of the first forecast entry.
            remoteViews = setMidnightViews(remoteViews, midnightIndex);
            // Each gradient spreads 13 colour slots evenly across a 400x22 bitmap. With fewer
            // hours, the unused slots stay 0, a fully transparent colour, at the right end.
            int[] windColorArray = createWindGradient(mda.getWind_speed());
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, windColorArray);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // Radii run in x,y pairs from top-left clockwise, so only the top two corners are
            // rounded here; the gust bar below rounds only its bottom two.
            float[] leftCorners = {8f, 8f, 8f, 8f, 0f, 0f, 0f, 0f};
            gradientDrawable.setCornerRadii(leftCorners);
            Bitmap bmp = Bitmap.createBitmap(400, 22, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            gradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            gradientDrawable.draw(canvas);
            remoteViews.setImageViewBitmap(R.id.forecast_wind_gradient_view, bmp);

            int[] gustColorArray = createWindGradient(mda.getWind_gust());
            GradientDrawable gustGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gustColorArray);
            gustGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            float[] rightCorners = {0f, 0f, 0f, 0f, 8f, 8f, 8f, 8f};
            gustGradientDrawable.setCornerRadii(rightCorners);
            Bitmap gustBmp = Bitmap.createBitmap(400, 22, Bitmap.Config.ARGB_8888);
            Canvas gustCanvas = new Canvas(gustBmp);
            // The bounds come from the first canvas, which has the same 400x22 size as this one.
            gustGradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            gustGradientDrawable.draw(gustCanvas);
            remoteViews.setImageViewBitmap(R.id.forecast_gust_gradient_view, gustBmp);

            int[] tempColorArray = createTemperatureGradient(mda.getTemperature());
            GradientDrawable tempGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, tempColorArray);
            tempGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            float[] tempCorners = {8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f};
            tempGradientDrawable.setCornerRadii(tempCorners);
            Bitmap tempBmp = Bitmap.createBitmap(400, 22, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBmp);
            tempGradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            tempGradientDrawable.draw(tempCanvas);
            remoteViews.setImageViewBitmap(R.id.forecast_temp_gradient_view, tempBmp);
            remoteViews.setViewVisibility(R.id.widget_forecast_progressbar, View.GONE);
            Log.d("FORECAST ", "HIDE SPINNER "+ mSpot.getSpotId());
            // A click opens the spot detail screen; it is attached only after all the drawing has
            // succeeded.
            remoteViews.setOnClickPendingIntent(R.id.ForecastWidgetFrame, getStationActivityPendingIntent(mSpot));
        } catch (Exception e) {
            // The catch also covers a missing preference file or missing list entries; the partly
            // built views are returned with the spinner hidden.
            e.printStackTrace();
            Log.d("FORECAST ", "HIDE SPINNER ERROR "+ mSpot.getSpotId());
            remoteViews.setViewVisibility(R.id.widget_forecast_progressbar, View.GONE);
        }

        return remoteViews;
    }

    private void setIconDrawable(RemoteViews view) {
        view.setImageViewResource(R.id.forecast_icon, R.drawable.windalertwidgeticon);
    }

    /**
     * Splits on hyphens and whitespace and rejoins the words with single spaces, so North
     * Beach-Pier becomes North Beach Pier. Words are appended while the joined text stays under 37
     * characters. At the first word that would reach 37, the text built so far is returned and
     * later words are dropped. The first word is always kept whole, however long it is.
     */
    private String truncateName(String name) {
        String[] words = name.split("[-\\s]");
        // split drops trailing empty strings, so a name made only of separators gives no words and
        // is returned unchanged.
        if(words.length > 0) {
            String returnable = "";
            int counter = 0;
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                if(counter == 0) {
                    counter++;
                    returnable = word;
                } else {
                    // With 30 characters already built, a six-letter word would make 30 + 1 + 6 =
                    // 37, so the 30 characters are returned.
                    if( (returnable + " " + word).length() >= 37) {
                        return returnable;
                    } else {
                        returnable = String.format("%s %s", returnable, word);
                    }
                }
            }
            return returnable;
        }
        return name;
    }
    /**
     * Adds one day label, printed from the first forecast date as weekday, day and short month
     * name in the default locale.
     */
    private RemoteViews setMidnightViews(RemoteViews views, int startHour) {
        RemoteViews remoteViews;
        for(int k = 0; k < 13; k++) {
            if(k == 0) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_midnight_text_layout);
                // Needs at least 10 characters in the first time string; a date that cannot be
                // parsed gives an empty label, but the cell is still added.
                String dateString = mda.getModel_run_time_local().get(0).substring(0, 10);
                SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = parseFormat.parse(dateString);
                    SimpleDateFormat printFormat = new SimpleDateFormat("E, d MMM");
                    String dayLabel = printFormat.format(date);
                    remoteViews.setCharSequence(R.id.forecast_next_day, "setText", dayLabel);
                    views.addView(R.id.forecast_day_wrapper, remoteViews);
                } catch (ParseException e) {
                    e.printStackTrace();
                    remoteViews.setCharSequence(R.id.forecast_next_day, "setText", "");
                    views.addView(R.id.forecast_day_wrapper, remoteViews);
                }
            }
        }
        return views;
    }

    /**
     * Draws the wind speed line into 400x55. For point g, x is g*33+5 and y is 55 minus
     * speed/max*55. For example, speed 10 against a max of 20 at g=3 gives x 104, y 28. It joins
     * up to 13 speeds, g running to 12 at most.
     */
    private RemoteViews getLineGraphLayout(int index, RemoteViews oView) {
        Double maxWindSpeed = Collections.max(mda.getWind_speed());
        final Bitmap bmp = Bitmap.createBitmap(400, 55, Bitmap.Config.ARGB_8888);

        Integer pixelsPerHour = 33;
        Resources r = context.getResources();
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // If every speed is 0, the max is 0 and 0/0 gives NaN, which the int cast turns into 0, so
        // the line runs along the bottom edge.
        int heightDiff = (int) (mda.getWind_speed().get(0)/ maxWindSpeed * 55d);
        Path path = new Path();
        path.moveTo(5, 55 - heightDiff);

        for(int g = 1; g < 13 && g < mda.getWind_speed().size(); g++) {
            int newHeightDiff = (int) (mda.getWind_speed().get(g)/ maxWindSpeed * 55d);
            path.lineTo(g * pixelsPerHour + 5, 55 - newHeightDiff );
        }
        int[] windColorArray = createWindGradient(mda.getWind_speed());
        // The shader runs from (5,0) to (395,55) and clamps beyond that, colouring the line left
        // to right with each hour's wind colour.
        paint.setShader(new LinearGradient(5, 0, 395, 55, windColorArray, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);

        oView.setImageViewBitmap(R.id.forecast_line_chart, bmp);
        return oView;
    }

    /**
     * Plots wave heights into a 400x35 bitmap, scaled between the lowest and highest values, so
     * the highest sits at y 0 and the lowest at y 35. For heights from 0.5 to 2.0, a value of 1.0
     * gives (2.0 - 1.0) / 1.5 * 35 = 23.3. Points are 33 pixels apart, starting at x 15.
     */
    private RemoteViews getWaveLineGraphLayout(int index, RemoteViews oView) {
        Double maxWaveHeight = Collections.max(mda.getWave_height());
        Double minWaveHeight = Collections.min(mda.getWave_height());
        Double heightDiff = maxWaveHeight - minWaveHeight;
        if(heightDiff >= 0) {
            final Bitmap bmp = Bitmap.createBitmap(400, 35, Bitmap.Config.ARGB_8888);

            Integer pixelsPerHour = 33;
            Resources r = context.getResources();
            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setDither(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);

            Double scaledHeight = maxWaveHeight - mda.getWave_height().get(0);
            Double newHeightDiff = scaledHeight / heightDiff * 35.0d;
            Path path = new Path();
            // Only heights above 0 are joined, so a missing entry (-1) is skipped and the line
            // goes straight to the next valid hour; if the first hour is not above 0, nothing is
            // drawn.
            if (mda.getWave_height().get(0) > 0.0d) {
                path.moveTo(15, newHeightDiff.floatValue());
                for (int g = 1; g < 13 && g < mda.getWave_height().size(); g++) {
                    if (mda.getWave_height().get(g) > 0.0d) {
                        scaledHeight = maxWaveHeight - mda.getWave_height().get(g);
                        newHeightDiff = scaledHeight / heightDiff * 35.0d;
                        path.lineTo(g * pixelsPerHour + 15, newHeightDiff.floatValue());
                    }
                }
            }

            paint.setColor(context.getResources().getColor(R.color.header_blue));
            canvas.drawPath(path, paint);

            oView.setImageViewBitmap(R.id.forecast_waves_line_chart, bmp);
        }
        return oView;
    }


    /**
     * Draws one 10x55 bar for one hour, coloured by getWindColor and scaled against maxWindSpeed,
     * and adds it as a cell. Speed 15 against a max of 20 gives 41.25, cut to 41, so the bar spans
     * y 14 to 55 with 10-pixel corner radii.
     */
    private RemoteViews getBarGraphLayout(int index, RemoteViews oView, Double maxWindSpeed, Double dataWindSpeed) {
        int barHeight = (int) (dataWindSpeed/ maxWindSpeed * 55d);
        Bitmap bmp = Bitmap.createBitmap(10, 55, Bitmap.Config.ARGB_8888);
        float val = 55;
        Integer px = Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, val, context.getResources().getDisplayMetrics() ) );
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(getWindColor(dataWindSpeed.intValue()));
        paint.setStrokeWidth(1);
        canvas.drawRoundRect(0, val, 10, (val - barHeight), 10, 10, paint);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_barchart_layout);

        remoteViews.setImageViewBitmap(R.id.forecast_barchart_image, bmp);

        oView.addView(R.id.forecast_bar_chart, remoteViews);
        return oView;
    }

    /**
     * The label joins the hour and the a/p suffix, such as 3p.
     */
    private RemoteViews getTimeLayout(int index, RemoteViews oView, int timeInt, String timeOfDay) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_time_layout);
        remoteViews.setCharSequence(R.id.forecast_time_text, "setText", String.format("%s%s", timeInt, timeOfDay));
        oView.addView(R.id.forecast_times, remoteViews);
        return oView;
    }

    /**
     * Negative speeds, including the -1 used for a missing value, show an empty cell that still
     * takes a column.
     */
    private RemoteViews getWindLayout(int index, RemoteViews oView, int windSpeed) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_wind_layout);
        if(windSpeed >= 0) {
            remoteViews.setCharSequence(R.id.forecast_wind_text, "setText", String.format("%s", windSpeed));
        } else {
            remoteViews.setCharSequence(R.id.forecast_wind_text, "setText", "");
        }
        if (isLightWindText(windSpeed)) {
            remoteViews.setTextColor(R.id.forecast_wind_text, context.getResources().getColor(R.color.white));
        } else {
            remoteViews.setTextColor(R.id.forecast_wind_text, context.getResources().getColor(R.color.lite_black));
        }
        oView.addView(R.id.forecast_wind_speed, remoteViews);
        return oView;
    }

    /**
     * Values of 0 or below leave the image unset but still add the cell to hold the column. Above
     * 0, the image steps at 0.1, 0.2 and 0.3: 0.15 picks circle_precip_alpha7, and 0.3 or more
     * picks circle_precip.
     */
    private RemoteViews getPrecipLayout(Double dataPrecip, RemoteViews oView) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_precip_layout);
        if(!(dataPrecip <= 0.0d)) {
            if (dataPrecip < 0.1d) {
                remoteViews.setImageViewResource(R.id.forecast_precip_image, R.drawable.circle_precip_alpha5);
            } else if (dataPrecip < 0.2d) {
                remoteViews.setImageViewResource(R.id.forecast_precip_image, R.drawable.circle_precip_alpha7);
            } else if (dataPrecip < 0.3d) {
                remoteViews.setImageViewResource(R.id.forecast_precip_image, R.drawable.circle_precip_alpha9);
            } else {
                remoteViews.setImageViewResource(R.id.forecast_precip_image, R.drawable.circle_precip);
            }
        }
        oView.addView(R.id.forecast_precip, remoteViews);
        return oView;
    }

    /**
     * True, meaning white text, for speeds below 0 or from 22 up; speeds from 0 to 21 get dark
     * text.
     */
    private Boolean isLightWindText(int windSpeed){
        if(windSpeed > -1 && windSpeed < 22){
            return false;
        } else {
            return true;
        }
    }

    /**
     * White text outside 7 to 72 inclusive and dark text inside; the same range applies whichever
     * temperature unit was requested.
     */
    private Boolean isLightTempText(int temp) {
        if(temp >= 7 && temp <= 72) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the height at index with one decimal in the default locale, so 1.24 becomes 1.2.
     */
    private RemoteViews getWaveLayout(int index, RemoteViews oView) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_waves_layout);
        remoteViews.setCharSequence(R.id.forecast_waves_text, "setText", String.format("%.1f", mda.getWave_height().get(index)));
        oView.addView(R.id.forecast_waves, remoteViews);
        return oView;
    }

    /**
     * Maps each value to a colour, truncating to int first, so 9.8 counts as 9. The array always
     * has 13 slots, matching the 13-hour cap in GetModelDataTask.
     */
    private int[] createWindGradient(ArrayList<Double> data) {
        int[] windColorArray = new int[13];
        for(int i = 0; i < data.size(); i++) {
            windColorArray[i] = getWindColor(data.get(i).intValue());
        }
        return windColorArray;
    }

    /**
     * Bands are 2 units wide, from below 2 up to 38 and above; for example, 15 falls in the
     * below-16 band. The raw number is compared in whatever wind unit was requested.
     */
    private int getWindColor(int speed) {
        int color;
        if (speed < 2) {
            color = Color.parseColor("#e4e4f5");
        } else if (speed < 4) {
            color = Color.parseColor("#CBCBFF");
        } else if (speed < 6) {
            color = Color.parseColor("#D0FCFA");
        } else if (speed < 8) {
            color = Color.parseColor("#8AF8F4");
        } else if (speed < 10) {
            color = Color.parseColor("#82F8C1");
        } else if (speed < 12) {
            color = Color.parseColor("#26FC59");
        } else if (speed < 14) {
            color = Color.parseColor("#00FF00");
        } else if (speed < 16) {
            color = Color.parseColor("#78F700");
        } else if (speed < 18) {
            color = Color.parseColor("#EBF100");
        } else if (speed < 20) {
            color = Color.parseColor("#FFCA09");
        } else if (speed < 22) {
            color = Color.parseColor("#FF9617");
        } else if (speed < 24) {
            color = Color.parseColor("#FF3C12");
        } else if (speed < 26) {
            color = Color.parseColor("#FF0000");
        } else if (speed < 28) {
            color = Color.parseColor("#7F0000");
        } else if (speed < 30) {
            color = Color.parseColor("#920011");
        } else if (speed < 32) {
            color = Color.parseColor("#A60027");
        } else if (speed < 34) {
            color = Color.parseColor("#BA0041");
        } else if (speed < 36) {
            color = Color.parseColor("#CD0060");
        } else if (speed < 38) {
            color = Color.parseColor("#E00084");
        } else {
            color = Color.parseColor("#E000AC");
        }
        return color;
    }

    /**
     * The same 13-slot mapping as createWindGradient, using getTempColor instead.
     */
    private int[] createTemperatureGradient(ArrayList<Double> data) {
        int[] tempColorArray = new int[13];
        for(int i = 0; i < data.size(); i++) {
            tempColorArray[i] = getTempColor(data.get(i).intValue());
        }
        return tempColorArray;
    }

    /**
     * Bands are 3 degrees wide, from below -17 up to 97 and above. A value of 20 falls in the
     * below-22 band, and the -100 used for a missing temperature falls in the lowest. The numbers
     * are compared as given, in whichever unit the request asked for.
     */
    private int getTempColor(int temperature) {
        int color;
        if(temperature < -17) {
            color = Color.parseColor("#0000E1");
        } else if (temperature < -14) {
            color = Color.parseColor("#000FE1");
        } else if (temperature < -11) {
            color = Color.parseColor("#0021E1");
        } else if (temperature < -8) {
            color = Color.parseColor("#0031EB");
        } else if (temperature < -5) {
            color = Color.parseColor("#0041F6");
        } else if (temperature < -2) {
            color = Color.parseColor("#004DF1");
        } else if (temperature < 1) {
            color = Color.parseColor("#005AEB");
        } else if (temperature < 4) {
            color = Color.parseColor("#0067E5");
        } else if (temperature < 7) {
            color = Color.parseColor("#0074DF");
        } else if (temperature < 10) {
            color = Color.parseColor("#0085D3");
        } else if (temperature < 13) {
            color = Color.parseColor("#0098C7");
        } else if (temperature < 16) {
            color = Color.parseColor("#00ADBB");
        } else if (temperature < 19) {
            color = Color.parseColor("#00C2AF");
        } else if (temperature < 22) {
            color = Color.parseColor("#00D2A3");
        } else if (temperature < 25) {
            color = Color.parseColor("#3CDD6E");
        } else if (temperature < 28) {
            color = Color.parseColor("#64E83C");
        } else if (temperature < 31) {
            color = Color.parseColor("#8CF41E");
        } else if (temperature < 34) {
            color = Color.parseColor("#B5FF0A");
        } else if (temperature < 37) {
            color = Color.parseColor("#C6FF07");
        } else if (temperature < 40) {
            color = Color.parseColor("#D7FF03");
        } else if (temperature < 43) {
            color = Color.parseColor("#FFFF00");
        } else if (temperature < 46) {
            color = Color.parseColor("#FFF000");
        } else if (temperature < 49) {
            color = Color.parseColor("#FFE400");
        } else if (temperature < 52) {
            color = Color.parseColor("#FFD200");
        } else if (temperature < 55) {
            color = Color.parseColor("#FFC100");
        } else if (temperature < 58) {
            color = Color.parseColor("#FFB000");
        } else if (temperature < 61) {
            color = Color.parseColor("#FF9E00");
        } else if (temperature < 64) {
            color = Color.parseColor("#FF8C00");
        } else if (temperature < 67) {
            color = Color.parseColor("#FF7B00");
        } else if (temperature < 70) {
            color = Color.parseColor("#FF6A00");
        } else if (temperature < 73) {
            color = Color.parseColor("#FF5900");
        } else if (temperature < 76) {
            color = Color.parseColor("#FF4800");
        } else if (temperature < 79) {
            color = Color.parseColor("#FF3600");
        } else if (temperature < 82) {
            color = Color.parseColor("#FF2500");
        } else if (temperature < 85) {
            color = Color.parseColor("#FF1300");
        } else if (temperature < 88) {
            color = Color.parseColor("#F80A00");
        } else if (temperature < 91) {
            color = Color.parseColor("#EF0000");
        } else if (temperature < 94) {
            color = Color.parseColor("#DE0000");
        } else if (temperature < 97) {
            color = Color.parseColor("#CD0000");
        } else {
            color = Color.parseColor("#BB0000");
        }
        return color;
    }

    /**
     * Unlike getWindLayout, a negative gust is printed as it is, so a missing gust shows -1.
     */
    private RemoteViews getGustLayout(int index, RemoteViews oView, int windGust) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_gust_layout);
        remoteViews.setCharSequence(R.id.forecast_gust_text, "setText", String.format("%s", windGust));
        if (isLightWindText(windGust)) {
            remoteViews.setTextColor(R.id.forecast_gust_text, context.getResources().getColor(R.color.white));
        } else {
            remoteViews.setTextColor(R.id.forecast_gust_text, context.getResources().getColor(R.color.lite_black));
        }
        oView.addView(R.id.forecast_wind_gust, remoteViews);
        return oView;
    }

    /**
     * A missing temperature is printed as -100 and gets white text, since it lies outside 7 to 72.
     */
    private RemoteViews getTempLayout(int index, RemoteViews oView, int temp) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_temperature_layout);
        remoteViews.setCharSequence(R.id.forecast_temp_text, "setText", String.format("%s", temp));

        if (isLightTempText(temp)) {
            remoteViews.setTextColor(R.id.forecast_temp_text, context.getResources().getColor(R.color.white));
        } else {
            remoteViews.setTextColor(R.id.forecast_temp_text, context.getResources().getColor(R.color.lite_black));
        }

        oView.addView(R.id.forecast_temperatures, remoteViews);
        return oView;
    }

    /**
     * A direction of 0, which is also the default when wind_dir is missing, uses the arrow image
     * unchanged; other values go through Util.rotateBitmap with the direction. The arrow resource
     * is decoded again for every hour.
     */
    private RemoteViews rotateWindArrow(int windDir, int index, RemoteViews oView) {
        BitmapDrawable bmp;
        if (windDir == 0) {
            bmp = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_arrow));
        } else {
            bmp = Util.rotateBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_arrow), windDir);
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_arrow_layout);
        remoteViews.setImageViewBitmap(R.id.forecast_arrow_image, bmp.getBitmap());
        oView.addView(R.id.forecast_arrows, remoteViews);
        return oView;
    }

    /**
     * Compares the first 19 characters of the hour's time with the sunrise and sunset of the first
     * sun_times entry on the same date. Before sunrise counts as night, before sunset as day, and
     * anything later as night. With sunrise at 06:30 and sunset at 19:00 that day, 05:00 is night,
     * 14:00 is day and 20:00 is night. Time strings shorter than 19 characters throw, which
     * setupViews catches.
     */
    private Boolean isDaytime(int i) {
        // treated as daytime unless the matching day's sun times say otherwise
        Boolean dayTime = true;
        String runTime = mda.getModel_run_time_local().get(i);
        runTime = runTime.substring(0, 19);
        String runDay = mda.getModel_run_time_local().get(i).substring(0, 10);
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date testDate = null;
        Date sunRiseDate = null;
        Date sunSetDate = null;
        try
        {
            testDate = sdf.parse(runTime);
            System.out.println(runTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if(runTime != null) {
            for (int s = 0; s < mda.getSun_times().size(); s++) {
                SunriseSunsetObject sunObj = mda.getSun_times().get(s);
                String sunRiseTime = sunObj.getSunrise_local();
                if(sunRiseTime != null) {
                    String sunRiseTimeS = sunRiseTime.substring(0, 19);
                    String sunRiseDay = sunRiseTime.substring(0, 10);
                    if (sunRiseDay.equals(runDay)) {
                        try
                        {
                            sunRiseDate = sdf.parse(sunRiseTimeS);
                            System.out.println(runTime);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        if (sunRiseDate != null && testDate != null) {
                            if (testDate.before(sunRiseDate)) {
                                dayTime = false;
                            } else {
                                String sunSetTime = sunObj.getSunset_local();
                                String sunSetTimeS = sunSetTime.substring(0, 19);
                                if(sunSetTime != null) {
                                    try
                                    {
                                        sunSetDate = sdf.parse(sunSetTimeS);
                                        System.out.println(runTime);
                                    }
                                    catch (ParseException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    if(sunSetDate != null) {
                                        if(testDate.before(sunSetDate)) {
                                            dayTime = true;
                                        } else {
                                            dayTime = false;
                                        }
                                    }
                                }
                            }
                        }
                        // Only the first sun_times entry for the date is used.
                        break;
                    }
                }
            }
        }
        return dayTime;
    }
    /**
     * Picks a condition icon, checking precipitation first and then cloud cover. With no
     * precipitation (none or empty), cover under 10 is clear, 10 to under 25 partly cloudy, 25 to
     * under 50 mostly cloudy, and 50 or more cloudy. The first three use isDaytime to choose day
     * or night art. A negative cover, such as the -1 for a missing value, keeps day_clear; any
     * other precipitation type, snow included, gives the rain icon.
     */
    private RemoteViews setWeatherIcon(RemoteViews oView, int index, Double cloudCover, String precipType) {
        int resource_id = R.drawable.day_clear;

        if (precipType.equals("none") || precipType.equals("")) {
            if ((cloudCover >= 0) && (cloudCover < 10)) {
                if(!isDaytime(index)) {
                    resource_id = R.drawable.night_clear;
                } else {
                    resource_id = R.drawable.day_clear;
                }
            } else if ((cloudCover >= 10) && (cloudCover < 25)) {
                if(isDaytime(index)) {
                    resource_id = R.drawable.day_partly_cloudy;
                } else {
                    resource_id = R.drawable.night_partly_cloudy;
                }
            } else if ((cloudCover >= 25) && (cloudCover < 50)) {
                if(isDaytime(index)) {
                    resource_id = R.drawable.day_mostly_cloudy;
                } else {
                    resource_id = R.drawable.night_mostly_cloudy;
                }
            } else if (cloudCover >= 50) {
                resource_id = R.drawable.cloudy;
            }
        } else if (precipType.equals("snow")) {
            resource_id = R.drawable.rain;
        } else {
            resource_id = R.drawable.rain;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_conditions_layout);
        remoteViews.setImageViewResource(R.id.forecast_conditions_image, resource_id);
        oView.addView(R.id.forecast_conditions_icons, remoteViews);
        return oView;
    }

    private PendingIntent getMembershipPendingIntent() {
        Intent intent = new Intent(context, SignUpActivityIAP.class);
        // Request code 0 and no extras, so every widget uses this same intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Asks CalvaRixForecastWidgetProvider to update this widget alone.
     */
    private PendingIntent getRefreshPendingIntent(int widgetId) {
        Intent intent = new Intent(context, CalvaRixForecastWidgetProvider.class);
        intent.setAction(CalvaRixForecastWidgetProvider.WIDGET_UPDATE);
        intent.putExtra(CalvaRixForecastWidgetProvider.EXTRA_REFRESH_WIDGET_ID, widgetId);
        // Using the widget id as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps the extra current when one already exists.
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getStationActivityPendingIntent(Spot spot) {
        Intent intent = new Intent(context, SpotDetailActivity.class);
        intent.putExtra("key_spot_bundle", spot);
        // A data URI that changes with the clock makes the intent differ under
        // Intent.filterEquals. Each build therefore gets a new PendingIntent carrying this spot,
        // rather than an older one that shares request code 0.
        final Uri data = Uri.parse("foobar://" + System.currentTimeMillis());
        intent.setData(data);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Fetches the model data and stores it in mda. onPostExecute then always rebuilds the widget,
     * even if parsing failed and mda holds no lists.
     */
    private class GetModelDataTask extends Request {

        public GetModelDataTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The JSONObject passed in is always null and is not used; rendering reads mda, which
            // doInBackground has set.
            updateWidget(thisWidgetId, thisSpotId);
        }

        @Override
        protected JSONObject doInBackground(final UrlBuilder... b) {
            try {
                // super.doInBackground performs the request; only a JSONException is handled in
                // this method.
                final JSONObject resultObj = super.doInBackground(b);
                String modelName = resultObj.optString("model_short_name", "");
                JSONArray data = null;
                JSONArray suntimes = null;
                if(resultObj.has("model_data")) {
                    data = resultObj.getJSONArray("model_data");
                }
                if(resultObj.has("sun_times")) {
                    suntimes = resultObj.getJSONArray("sun_times");
                }

                // Entries are capped at 13 hours; a response with 8 entries yields lists of 8.
                int maxTime = 13;
                if( (data != null) && (data.length() < 13)) {
                    maxTime = data.length();
                }

                ArrayList<Double> cloudCovers = new ArrayList<>();
                ArrayList<String> modelRunTimeLocals = new ArrayList<>();
                ArrayList<String> precipTypes = new ArrayList<>();
                ArrayList<Double> temperatures = new ArrayList<>();
                ArrayList<Double> totalPrecips = new ArrayList<>();
                ArrayList<Double> waveHeights = new ArrayList<>();
                ArrayList<Integer> windDirs = new ArrayList<>();
                ArrayList<String> windDirTxts = new ArrayList<>();
                ArrayList<Double> windGusts = new ArrayList<>();
                ArrayList<Double> windSpeeds = new ArrayList<>();
                ArrayList<SunriseSunsetObject> sunriseSunsets = new ArrayList<>();
                if (suntimes != null) {
                    for(int s = 0; s < suntimes.length(); s++) {
                        JSONObject jsonObject = suntimes.getJSONObject(s);
                        SunriseSunsetObject sunriseSunsetData = new SunriseSunsetObject();
                        // getString throws if either time is missing. The whole result is then
                        // dropped in the catch, and mda gets no lists.
                        sunriseSunsetData.sunrise_local = jsonObject.getString("sunrise_local");
                        sunriseSunsetData.sunset_local = jsonObject.getString("sunset_local");
                        sunriseSunsets.add(sunriseSunsetData);
                    }
                }
                ForecastWidgetModelDataObject result = new ForecastWidgetModelDataObject();
                // Without model_data none of the setters run, so the stored object has no lists
                // and no model name, which buildWidget's run-time check treats as no data.
                if (data != null) {
                    for(int i = 0; i < maxTime; i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        // Missing fields get defaults that later code treats as no data: -1 for
                        // cloud cover, precipitation, waves, gusts and speed; -100 for
                        // temperature; 0 for direction; and empty strings for text.
                        cloudCovers.add(jsonObject.optDouble("cloud_cover", -1));
                        modelRunTimeLocals.add(jsonObject.optString("model_time_local", ""));
                        precipTypes.add(jsonObject.optString("precip_type", ""));
                        temperatures.add(jsonObject.optDouble("temp", -100));
                        totalPrecips.add(jsonObject.optDouble("total_precip", -1));
                        waveHeights.add(jsonObject.optDouble("wave_height", -1));
                        windDirs.add(jsonObject.optInt("wind_dir", 0));
                        windDirTxts.add(jsonObject.optString("wind_dir_txt", ""));
                        windGusts.add(jsonObject.optDouble("wind_gust", -1));
                        windSpeeds.add(jsonObject.optDouble("wind_speed", -1));
                    }

                    result.setTemperature(temperatures);
                    result.setCloud_cover(cloudCovers);
                    result.setModel_run_time_local(modelRunTimeLocals);
                    result.setPrecip_type(precipTypes);
                    result.setTotal_precip(totalPrecips);
                    result.setWave_height(waveHeights);
                    result.setWind_dir(windDirs);
                    result.setWind_dir_text(windDirTxts);
                    result.setWind_speed(windSpeeds);
                    result.setWind_gust(windGusts);
                    result.setModel_short_name(modelName);
                    result.setSun_times(sunriseSunsets);
                }
                // Written on the background thread; onPostExecute then rebuilds the widget from
                // it.
                mda = result;
            } catch (JSONException e) {
                e.printStackTrace();
                // An answer that can't be read leaves no lists set, so the rebuild shows the
                // no-data message instead of asking again.
                mda = new ForecastWidgetModelDataObject();
            }
            return null;
        }
    }

    /**
     * Receives the spots found at the stored coordinates. The first spot is kept and buildWidget
     * runs again; its views are not pushed, but with mSpot set and no data it starts the model
     * request whose completion updates the widget. An empty list or a failed load leads to nothing
     * further.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            Log.d("Forecast", "Dataset has changed! " + spots);
            if (spots.size() > 0) {
                mSpot = spots.get(0);
                buildWidget(thisWidgetId, thisSpotId);
            }
        }

        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] bbox) {

        }
    };

}
