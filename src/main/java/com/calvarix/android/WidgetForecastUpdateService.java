/*
 * Refreshes forecast home-screen widgets as queued background work. onHandleWork takes widget IDs
 * from the intent and looks up each widget's stored spot ID. It pushes a first build of each
 * widget with the refresh button hidden and a spinner shown, then sends one SpotSetRequest for all
 * non-zero spot IDs. When that request loads or fails, the listener rebuilds every widget from the
 * same spot IDs, restores the refresh button and stops the service. appWidgetIds, spotIds and
 * manager are set in onHandleWork and read by the listener, so the callbacks depend on
 * onHandleWork having run first; GetModelDataTask fills the forecast-table fields and then
 * refreshes the widgets the same way.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.calvarix.android.activity.ObservableScrollView;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetForecastUpdateService  extends JobIntentService {

	/**
	 * Key of the int-array extra holding the widget IDs to refresh; it is the same string as
	 * WidgetUpdateService.EXTRA_WIDGET_IDS.
	 */
	public static final String EXTRA_WIDGET_IDS_FORECAST = "widget_ids";
	/**
	 * Parallel to spotIds: spotIds[i] is the spot for appWidgetIds[i], so both arrays must keep
	 * the same order.
	 */
	private int[] appWidgetIds;
	/**
	 * Set in onHandleWork and used by showProgress and by every listener callback to push
	 * RemoteViews.
	 */
	private AppWidgetManager manager;
	private TextView textViewHeader;
	private TextView textViewFooter;
	private ArrayList<ArrayList<String>> availableModels;

	private ArrayList<String> forecastHeaderLabels;
	private ArrayList<String> forecastFooterLabels;
	private ArrayList<Integer> forecastHeaders;

	private ForecastTableView ftd;

	private TextView mForecastTableAxisHeaderLabel1;
	private TextView mForecastTableAxisHour1Label;
	private TextView mForecastTableAxisHour2Label;
	private TextView mForecastTableAxisWindLabel;
	private TextView mForecastTableAxisWindGustLabel;
	private TextView mForecastTableAxisSkyLabel;
	private TextView mForecastTableAxisTempLabel;
	private TextView mForecastTableAxisWaveHeightLabel;
	private TextView mForecastTableAxisWavePeriodLabel;
	private TextView mForecastTableAxisRunLabel;
	private TextView mForecastTableAxisPrecLabel;
	private TextView mForecastTableAxisPresLabel;
	private TextView mForecastTableAxisCloudLabel;
	
	/**
	 * These flags decide which axis label rows onPostExecute shows; doInBackground resets only the
	 * first five, so hasPrec, hasCloud and hasPres keep whatever value they last had.
	 */
	private boolean hasWind = false;
	private boolean hasGust = false;
	private boolean hasSky = false;
	private boolean hasTemp = false;
	private boolean hasWaves = false;
	private boolean hasPrec = false;
	private boolean hasCloud = false;
	private boolean hasPres = false;
	

	/**
	 * Model data list handed to ForecastTableView; doInBackground replaces it with a new list on
	 * each run.
	 */
	private ArrayList<ModelDataObject> mda;
	// Layout
	private LinearLayout mScrollingForecastTable;
	private ObservableScrollView mForecastTableScrollView;
	
	/**
	 * Entry i stays 0 when no spot is stored or when building that widget threw, and 0 entries are
	 * left out of the request.
	 */
	private int[] spotIds;
	private static SimpleDateFormat sdfToString = new SimpleDateFormat("EEEE, d MMMM");
	private static SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	/**
	 * Unique job ID for this service.
	 */
	private static final int SERVICE_JOB_ID = 2;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static public void enqueueWork(Context context, Intent work) {
		// JobIntentService needs one fixed job ID per service class; this service uses 2 and
		// WidgetUpdateService uses 1.
		enqueueWork(context, WidgetForecastUpdateService.class, SERVICE_JOB_ID, work);
	}
	@Override
	protected void onHandleWork(Intent intent)
	{
		SharedPreferences preferences = getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);
		
		// A missing extra gives null here, and the next line would then throw, so callers must
		// always supply the array.
		appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS_FORECAST);
		spotIds = new int[appWidgetIds.length];

		manager = AppWidgetManager.getInstance(getBaseContext());

		for(int i = 0; i < spotIds.length; i++)
		{
			// Each widget is tried on its own, so one failing widget only logs and leaves its
			// spotIds entry at 0 while the rest still update.
			try
			{
				WidgetForecastBuilder builder = new WidgetForecastBuilder(getBaseContext());
				int widgetId = appWidgetIds[i];
				// 0 means no spot is stored. For widget 42 the key read is
				// "calvarix_forecast_widget_spot_id42".
				int spotId = preferences.getInt("calvarix_forecast_widget_spot_id" + widgetId, 0);
				Log.d("FORECAST UPDATE ","SPOT ID " + spotId);
				RemoteViews views = builder.buildWidget(widgetId, spotId);
				// Pushes the widget right away with the spinner showing, before the network
				// request is even started.
				showProgress(views, widgetId);
				spotIds[i] = spotId;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d("FORECAST UPDATE ","SPOT ID FAIL");
			}
		}
		Log.d("FORECAST ","SPOTIDS " + spotIds.length);
		if(spotIds.length > 0)
		{
			// Builds a comma list with a trailing comma: spots 12, 0 and 7 give "12,7,". If every
			// entry is 0 the list is empty but the request is still sent.
			String idList = "";
			for(int spotId : spotIds)
			{
				if(spotId != 0)
					idList += spotId + ",";
			}
			UrlBuilder url = new UrlBuilder(getBaseContext(), "/wxengine/rest/spot/getSpotSetByList");
			url.addParameter("spot_list", idList);
			Log.d("Forecast", "WIDGET Updating Spots: " + idList);
			// The request runs on the AsyncTask thread pool, so onHandleWork returns at once and
			// the results arrive through onSpotSetRequestListener.
			new SpotSetRequest(getBaseContext(), SpotSetRequest.MODE_LIST, onSpotSetRequestListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	/**
	 * Hides the refresh button, shows the spinner and pushes the views at once.
	 */
	private void showProgress(RemoteViews views, int widgetId)
	{
		views.setViewVisibility(R.id.WidgetRefreshButton, View.INVISIBLE);
		views.setViewVisibility(R.id.WidgetSpinningWheel, View.VISIBLE);

		manager.updateAppWidget(widgetId, views);
	}

	/**
	 * Only changes the views; the caller must still pass them to updateAppWidget for the change to
	 * appear.
	 */
	private void stopShowingProgress(RemoteViews views)
	{
		views.setViewVisibility(R.id.WidgetRefreshButton, View.VISIBLE);
		views.setViewVisibility(R.id.WidgetSpinningWheel, View.GONE);
	}

	/**
	 * Neither callback reads the request's result; each widget is rebuilt from its own spot ID and
	 * pushed with the refresh button back in place.
	 */
	private SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {

		@Override
		public void onSpotsLoaded(List<Spot> spots)
		{
			int i = 0;
			for(int widgetId : appWidgetIds)
			{
				// i walks spotIds in step with appWidgetIds; onHandleWork gives both arrays the
				// same length.
				if(i < spotIds.length)
				{
					
					{
						RemoteViews views = new WidgetForecastBuilder(getBaseContext()).buildWidget(widgetId, spotIds[i++]);
						stopShowingProgress(views);
						manager.updateAppWidget(widgetId, views);
					}
				}
			}
			// Ends the service only after every widget has been pushed.
			stopSelf();
		}
		
		@Override
		public void onSpotLoadFailed()
		{
			int i = 0;
			for(int widgetId : appWidgetIds)
			{
				// The failure path still rebuilds every widget, so the spinner is replaced and the
				// refresh button comes back.
				RemoteViews views = new WidgetForecastBuilder(getBaseContext()).buildWidget(widgetId, spotIds[i++]);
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
		public void onSpotMarkerLoaded(Spot spots) {
		}
	};
	
	/**
	 * Loads model data through Request, resets the forecast-table fields, then shows or hides the
	 * table's axis labels and refreshes all widgets.
	 */
	private class GetModelDataTask extends Request	{
		public GetModelDataTask(Context context)		{
			super(context);
		}
		@Override
		protected void onPreExecute()		{
		}
		
		@Override
		protected JSONObject doInBackground(UrlBuilder... params)		{
			// Fresh empty label lists ensure the size checks in onPostExecute only see labels from
			// this run.
			forecastHeaders = null;
			forecastHeaderLabels = null;
			forecastFooterLabels = null;
			
			forecastHeaders = new ArrayList<Integer>();
			forecastHeaderLabels = new ArrayList<String>();
			forecastFooterLabels = new ArrayList<String>();

			hasWind = false;
			hasGust = false;
			hasSky = false;
			hasTemp = false;
			hasWaves = false;

			ftd = null;

			try {
				JSONObject data = super.doInBackground(params);
				// Fails with a JSONException when the model name is missing
				data.getString("model_name");
				JSONArray modelData = data.getJSONArray("model_data");
				try		{
					// The old list is cleared and dropped before the new one is made, so readers
					// of mda never see earlier entries.
					if ( mda != null)		{
						mda.clear();
						mda = null;
					}
				}		catch ( Exception e )		{
					e.printStackTrace();
				}
				mda = new ArrayList<ModelDataObject>();
				// Only reads each entry; any entry that is not a JSON object throws JSONException
				// and ends the loop.
				for ( int k = 0; k < modelData.length(); k++ )		{
					modelData.getJSONObject(k);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Returns null whenever it returns, so onPostExecute works only from the shared
			// fields, not from its argument.
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result)			{
			try     {
				// Multiplying by density turns dp into pixels: 30 dp at density 2.0 gives 60 px.
				float density = getResources().getDisplayMetrics().density;
				ftd = null;
				ftd = new ForecastTableView(getBaseContext(),mda);
				mForecastTableScrollView.setVisibility(View.VISIBLE);
				mScrollingForecastTable.setVisibility(View.VISIBLE);
				mScrollingForecastTable.removeAllViews();
				mScrollingForecastTable.addView(ftd);
				mForecastTableAxisHeaderLabel1.setVisibility(View.VISIBLE);
				mForecastTableAxisHeaderLabel1.getLayoutParams().height = (int)(30 * density);
				mForecastTableAxisHour1Label.setVisibility(View.VISIBLE);
				mForecastTableAxisHour1Label.getLayoutParams().height = (int)(30 * density);
				mForecastTableAxisHour2Label.setVisibility(View.VISIBLE);
				mForecastTableAxisHour2Label.getLayoutParams().height = (int)(30 * density);
				
				
				if(hasWind) {
					mForecastTableAxisWindLabel.setVisibility(View.VISIBLE);
					// Wind and wave-height rows are 100 dp tall; the hour, gust, sky, temperature
					// and wave-period rows are 30 dp.
					mForecastTableAxisWindLabel.getLayoutParams().height = (int)(100 * density);
				} else {
					mForecastTableAxisWindLabel.setVisibility(View.GONE);
				}
				
				if(hasGust) {
					mForecastTableAxisWindGustLabel.setVisibility(View.VISIBLE);
					mForecastTableAxisWindGustLabel.getLayoutParams().height = (int)(30 * density);
				} else {
					mForecastTableAxisWindGustLabel.setVisibility(View.GONE);
				}
				
				if(hasSky) {
					mForecastTableAxisSkyLabel.setVisibility(View.VISIBLE);
					mForecastTableAxisSkyLabel.getLayoutParams().height = (int)(30 * density);
				} else {
					mForecastTableAxisSkyLabel.setVisibility(View.GONE);
				}
				
				if(hasTemp) {
					mForecastTableAxisTempLabel.setVisibility(View.VISIBLE);
					mForecastTableAxisTempLabel.getLayoutParams().height = (int)(30 * density);
				} else {
					mForecastTableAxisTempLabel.setVisibility(View.GONE);
				}
				
				if(hasWaves) {
					mForecastTableAxisWaveHeightLabel.setVisibility(View.VISIBLE);
					mForecastTableAxisWaveHeightLabel.getLayoutParams().height = (int)(100 * density);
					mForecastTableAxisWavePeriodLabel.setVisibility(View.VISIBLE);
					mForecastTableAxisWavePeriodLabel.getLayoutParams().height = (int)(30 * density);
				} else {
					mForecastTableAxisWaveHeightLabel.setVisibility(View.GONE);
					mForecastTableAxisWavePeriodLabel.setVisibility(View.GONE);
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				Log.d("CalvaRix", "" + prefs.getInt("model_format_pref", 0));
				// A model_format_pref of 1 shows the run row and, by their flags, precipitation
				// (80 dp), cloud (30 dp) and pressure (60 dp); 0, the default when unset, hides
				// all four.
				if(prefs.getInt("model_format_pref", 0) ==  1)
				{
					mForecastTableAxisRunLabel.setVisibility(View.VISIBLE);
					mForecastTableAxisRunLabel.getLayoutParams().height = (int)(30 * density);
					if(hasPrec) {
						mForecastTableAxisPrecLabel.setVisibility(View.VISIBLE);
						mForecastTableAxisPrecLabel.getLayoutParams().height = (int)(80 * density);
					} else {
						mForecastTableAxisPrecLabel.setVisibility(View.GONE);
					}
					
					if(hasCloud) {
						mForecastTableAxisCloudLabel.setVisibility(View.VISIBLE);
						mForecastTableAxisCloudLabel.getLayoutParams().height = (int)(30 * density);
					} else {
						mForecastTableAxisCloudLabel.setVisibility(View.GONE);
					}
					
					if(hasPres) {
						mForecastTableAxisPresLabel.setVisibility(View.VISIBLE);
						mForecastTableAxisPresLabel.getLayoutParams().height = (int)(60 * density);
					} else {
						mForecastTableAxisPresLabel.setVisibility(View.GONE);
					}
				}
				else
				{
					mForecastTableAxisPrecLabel.setVisibility(View.GONE);
					mForecastTableAxisCloudLabel.setVisibility(View.GONE);
					mForecastTableAxisPresLabel.setVisibility(View.GONE);
					mForecastTableAxisRunLabel.setVisibility(View.GONE);	
				}
				
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}		
				
				float density = getResources().getDisplayMetrics().density;
		
				// Header and footer text is set only when both lists hold labels, and only the
				// first label of each is used.
				if(forecastHeaderLabels.size() != 0 && forecastFooterLabels.size() != 0)
				{
					textViewHeader.setText(forecastHeaderLabels.get(0).toString());
					textViewHeader.getLayoutParams().height = (int)(30 * density);
					textViewFooter.setText(forecastFooterLabels.get(0).toString());
					textViewHeader.setVisibility(View.VISIBLE);
					textViewFooter.setVisibility(View.VISIBLE);
				}

						WidgetForecastBuilder builder = new WidgetForecastBuilder(getBaseContext());
						int i = 0;
						for(int widgetId : appWidgetIds)
						{
							RemoteViews views = builder.buildWidget(widgetId, spotIds[i++]);
							stopShowingProgress(views);
							Date cDate = new Date(System.currentTimeMillis());
							int hours = cDate.getHours();
							int minutes = cDate.getMinutes();
							// Gives a 12-hour time: 13:05 becomes "1:05", 12:30 stays "12:30" and
							// 0:07 gives "0:07".
							String tdefault = String.format("%d:%02d", hours > 12?hours-12:hours, minutes);
							manager.updateAppWidget(widgetId, views);
						}
					
					// Stops the service once every widget has been rebuilt and pushed.
					stopSelf();
										
			}

		}

}
