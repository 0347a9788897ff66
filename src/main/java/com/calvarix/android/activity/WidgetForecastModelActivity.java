/*
 * Lets the user pick the forecast model for the widget whose spot
 * WidgetForecastConfigurationActivity stored. onCreate reads that spot from the shared preference
 * keys and starts GetAvailableModelsTask, asking by spot id or by stored coordinates. The task
 * fills availableModels in the background, and onPostExecute shows the models in the list and
 * hides the spinner. A click stores the model id and short name under widget-specific keys and
 * finishes with RESULT_MODEL, while any other exit reports RESULT_CANCELED.
 */
package com.calvarix.android.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.weatherflow.library.data.Models;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixForecastWidgetProvider;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetForecastModelActivity extends CalvaRixActivity {

    private Context mContext;

    // preference keys
    public static final String PREFERENCE_KEY= "calvarix_widget";
    /**
     * These keys hold the same strings as the configuration activity's coordinate keys and are
     * read from the default preferences, where that activity writes them.
     */
    public static final String PREFERENCE_KEY_SPOT_LAT = "calvarix_forecast_widget_spot_lat";
    public static final String PREFERENCE_KEY_SPOT_LON = "calvarix_forecast_widget_spot_lon";

    /**
     * This custom code is returned in place of RESULT_OK when a model is chosen.
     */
    public static final int RESULT_MODEL = 12;


    // widget id
    int mAppWidgetId;

    // preferences
    private SharedPreferences mPreferences;

    // for model list
    private ListView mModelListView;

    // spinner wheel
    private ProgressBar mDetailSpinningWheel;

    /**
     * These match the configuration activity's spot keys and are read from the same widget
     * preferences file.
     */
    public static final String FORECAST_SPOT_ID_PREFERENCE_KEY = "calvarix_forecast_widget_spot_id";
    public static final String FORECAST_SPOT_NAME_PREFERENCE_KEY = "calvarix_forecast_widget_spot_name";

    public static final String FORECAST_MODEL_ID_PREFERENCE_KEY = "calvarix_forecast_widget_model_id";
    public static final String FORECAST_MODEL_NAME_PREFERENCE_KEY = "calvarix_forecast_widget_model_name";

    /**
     * The task clears and fills this list on a worker thread, and onPostExecute later hands the
     * same instance to the adapter.
     */
    private ArrayList<Models> availableModels;

    /** {@inheritDoc} */
    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_forecast_model_configuration);
        setTitle("Choose a model");
        mBtnLeft.setVisibility(View.GONE);
        mContext = this;

        mDetailSpinningWheel = (ProgressBar) findViewById(R.id.DetailSpinningWheel);
        mDetailSpinningWheel.setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, mAppWidgetId stays 0.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Result stays canceled until a model is chosen
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // This stays the result unless a model is clicked.
        setResult(RESULT_CANCELED, intent);

        availableModels = new ArrayList<Models>();

        // get the model list
        mModelListView = (ListView) findViewById(R.id.WidgetConfigureModelList);
        mModelListView.setOnItemClickListener(mOnItemClickListener);

        mPreferences = getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);

        // A missing entry gives -1 and a coordinate spot stores 0, so only positive ids query by
        // spot. Everything else falls back to the latitude and longitude saved for this widget.
        int spotId = mPreferences.getInt(FORECAST_SPOT_ID_PREFERENCE_KEY+mAppWidgetId, -1);
        if (spotId > 0) {
            UrlBuilder builder = new UrlBuilder(mContext, "/wxengine/rest/model/getAvailableModelsBySpot");
            builder.addParameter("spot_id", spotId);
            GetAvailableModelsTask getAvailableModelsTask = new GetAvailableModelsTask(mContext);
            getAvailableModelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
        } else {
            String latitude = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFERENCE_KEY_SPOT_LAT+mAppWidgetId, "");
            String longitude = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFERENCE_KEY_SPOT_LON+mAppWidgetId, "");
            // With neither a spot id nor both coordinates, no task starts and the spinner keeps
            // showing.
            if (!latitude.equals("") && !longitude.equals("")) {
                UrlBuilder builder = new UrlBuilder(mContext, "/wxengine/rest/model/getAvailableModelsByLatLon");
                builder.addParameter("lat", latitude);
                builder.addParameter("lon", longitude);
                GetAvailableModelsTask getAvailableModelsTask = new GetAvailableModelsTask(mContext);
                getAvailableModelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
            }
        }

    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Models selectedModel = (Models) parent.getItemAtPosition(position);
            Log.d("MODEL ", "SHORT NAME " + selectedModel.getModelShortName());
            Log.d("MODEL ", "ID " + selectedModel.getModelID());

            SharedPreferences.Editor editor = mPreferences.edit();
            // parseInt cannot fail here because the task built the id with String.valueOf of an
            // int; a model without "model_id" is stored as -1.
            editor.putInt(FORECAST_MODEL_ID_PREFERENCE_KEY + mAppWidgetId, Integer.parseInt(selectedModel.getModelID()));
            editor.putString(FORECAST_MODEL_NAME_PREFERENCE_KEY + mAppWidgetId, selectedModel.getModelShortName());
            editor.commit();

            Intent intent = new Intent();
            setResult(RESULT_MODEL, intent);
            finish();
        }

    };

    /** Loads the forecast models available for the chosen spot or location */
    private class  GetAvailableModelsTask extends Request {

        public GetAvailableModelsTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... urlBuilder) {
            // Parses the "model_summary" array into availableModels. Any exception, including a
            // missing array, is caught and printed, leaving whatever the list held, so the screen
            // can show an empty or partial list.
            try {
                // convert to json
                JSONObject jsonResponse = super.doInBackground(urlBuilder);
                JSONArray models = jsonResponse.getJSONArray("model_summary");
                try {
                    // Clearing before the loop keeps a rerun from appending duplicates.
                    availableModels.clear();
                } catch (Exception e) {
                }
                for (int forecastIndex = 0; forecastIndex < models.length(); forecastIndex++) {
                    JSONObject modelJsonObject = models.getJSONObject(forecastIndex);
                    Models model = new Models();
                    // A missing "model_id" becomes -1 and a missing "model_short_name" becomes an
                    // empty string.
                    int modelID = modelJsonObject.optInt("model_id",-1);
                    String modelIdText = String.valueOf(modelID);
                    Log.d("CalvaRix",modelIdText);
                    model.setModelID(String.valueOf(modelJsonObject.optInt("model_id",-1)));
                    model.setModelShortName(modelJsonObject.optString("model_short_name",""));
                    availableModels.add(model);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Results travel through availableModels, not the return value, so onPostExecute
            // ignores its parameter.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject param) {
            final WidgetModelsAdapter modelAdapter = new WidgetModelsAdapter(WidgetForecastModelActivity.this, R.layout.widget_spot_list_item, availableModels);
            // onPostExecute already runs on the UI thread, so runOnUiThread executes this at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mModelListView.setAdapter(modelAdapter);
                    mDetailSpinningWheel.setVisibility(View.GONE);
                }
            });
        }
    }
}
