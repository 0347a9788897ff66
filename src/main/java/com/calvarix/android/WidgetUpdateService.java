/*
 * Refreshes the plain spot widgets as queued background work. onHandleWork reads each widget's
 * spot ID from CalvaRixWidgetProvider's preferences, builds and pushes the widget, and sends one
 * SpotSetRequest for all non-zero spot IDs. The listener then rebuilds every widget with the same
 * spot IDs and stops the service, whether the request loaded or failed. The appWidgetIds, spotIds
 * and manager fields carry state from onHandleWork to those callbacks.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.Date;
import java.util.List;

public class WidgetUpdateService  extends JobIntentService {

	public static final String EXTRA_WIDGET_IDS = "widget_ids";
	private int[] appWidgetIds;
	private AppWidgetManager manager;

	/**
	 * Parallel to appWidgetIds; an entry is 0 when no spot is stored or when building that widget
	 * threw.
	 */
	private int[] spotIds;

	/**
	 * Unique job ID for this service.
	 */
	private static final int SERVICE_JOB_ID = 1;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static public void enqueueWork(Context context, Intent work) {
		// Job ID 1 keeps this service's queue apart from WidgetForecastUpdateService, which uses
		// 2.
		enqueueWork(context, WidgetUpdateService.class, SERVICE_JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		SharedPreferences preferences = getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);
		
		appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
		// A missing extra gives null, and reading its length would then throw, so callers must
		// always supply the array.
		spotIds = new int[appWidgetIds.length];
		
		manager = AppWidgetManager.getInstance(getBaseContext());

		// One builder is reused for every widget in this run.
		WidgetBuilder builder = new WidgetBuilder(getBaseContext());
		for(int i = 0; i < spotIds.length; i++)
		{
			try
			{
				int widgetId = appWidgetIds[i];
				// For widget 42 the key is "calvarix_widget42". 0 means unset, and that entry is
				// skipped in the request.
				int spotId = preferences.getInt("calvarix_widget" + widgetId, 0);
			
				RemoteViews views = builder.buildWidget(widgetId, spotId);
				// Here showProgress only pushes the built views; no spinner or button is changed.
				showProgress(views, widgetId);
				spotIds[i] = spotId;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(spotIds.length > 0)
		{
			// Spots 12, 0 and 7 give "12,7,"; zeros are dropped, and the trailing comma is kept.
			String idList = "";
			for(int spotId : spotIds)
			{
				if(spotId != 0)
					idList += spotId + ",";
			}
			UrlBuilder url = new UrlBuilder(getBaseContext(), "/wxengine/rest/spot/getSpotSetByList");
			url.addParameter("spot_list", idList);
			Log.d("Widget", "WIDGET Updating Spots: " + idList);
			new SpotSetRequest(getBaseContext(), SpotSetRequest.MODE_LIST, onSpotSetRequestListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	private void showProgress(RemoteViews views, int widgetId)
	{
		manager.updateAppWidget(widgetId, views);
	}

	/**
	 * Has no body, so the callbacks push the rebuilt views unchanged.
	 */
	private void stopShowingProgress(RemoteViews views)
	{
	}

	private SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {

		@Override
		public void onSpotsLoaded(List<Spot> spots)
		{
			WidgetBuilder builder = new WidgetBuilder(getBaseContext());
			int i = 0;
			for(int widgetId : appWidgetIds)
			{
				if(i < spotIds.length)
				{
					
					{
						// Widgets are matched to spots by position, so appWidgetIds and spotIds
						// must share one order.
						RemoteViews views = builder.buildWidget(widgetId, spotIds[i++]);
						stopShowingProgress(views);
						Date cDate = new Date(System.currentTimeMillis());
						int hours = cDate.getHours();
						int minutes = cDate.getMinutes();
						// Gives a 12-hour time: 13:05 becomes "1:05", 12:30 stays "12:30".
						String tdefault = String.format("%d:%02d", hours > 12?hours-12:hours, minutes);
						manager.updateAppWidget(widgetId, views);
					}
				}
			}
			stopSelf();
		}
		
		@Override
		public void onSpotLoadFailed()
		{
			WidgetBuilder builder = new WidgetBuilder(getBaseContext());
			int i = 0;
			for(int widgetId : appWidgetIds)
			{
				// On failure every widget is still rebuilt from its stored spot ID before the
				// service stops.
				RemoteViews views = builder.buildWidget(widgetId, spotIds[i++]);
				stopShowingProgress(views);
				manager.updateAppWidget(widgetId, views);
			}
			stopSelf();
		}

		// Required by the listener interface; nothing is done here.
		@Override
		public void onInfoLoaded(double[] conditions)
		{
		}

		@Override
		public void onSpotMarkerLoaded(Spot spots)
		{
		}
	};
	
}
