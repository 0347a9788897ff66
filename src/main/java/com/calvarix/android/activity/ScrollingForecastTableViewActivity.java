/*
 * onCreate builds the model-data URL, adding the spot's chosen model when one is stored, and runs
 * it on the thread pool. The answer's model_data entries become ModelDataObjects, which showTable
 * puts in a ForecastTableView. showTable works out each column's pixel start once, then relabels
 * the header and footer from the scroll position on every scroll change.
 */
package com.calvarix.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.calvarix.android.ForecastTableView;
import com.calvarix.android.ModelDataObject;
import com.calvarix.android.R;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A spot's model forecast (extras _id and spotName) in a ForecastTableView that scrolls sideways;
 * the header and footer name the day of the column at the left edge.
 */
public class ScrollingForecastTableViewActivity extends CalvaRixActivity {

    private TextView header;
    private TextView footer;
    private HorizontalScrollView scroll;

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrolling_forecast_table);
        setTitle(getIntent().getStringExtra("spotName"));
        header = (TextView) findViewById(R.id.forecastTableHeader);
        footer = (TextView) findViewById(R.id.forecastTableFooter);
        scroll = (HorizontalScrollView) findViewById(R.id.forecastTableScroll);

        UrlBuilder url = new UrlBuilder(this, "/wxengine/rest/model/getModelDataBySpot")
                .addParameter("spot_id", getIntent().getIntExtra("_id", 0));
        // The model chosen on the spot's report, else the server's default.
        Integer modelId = new SpotForecastIdPreferences(this).getModelId(getIntent().getIntExtra("_id", 0));
        if (modelId != null) {
            url.addParameter("model_id", modelId);
        }
        new Request(this) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                // The progress view is hidden whatever the answer, so it never keeps spinning
                // after a failure.
                findViewById(R.id.forecastTableProgress).setVisibility(View.GONE);
                JSONArray data = answer.optJSONArray("model_data");
                // A failed answer, a missing model_data or an empty array each show the empty view
                // and no table.
                if (!isSuccess(answer) || data == null || data.length() == 0) {
                    findViewById(R.id.forecastTableEmpty).setVisibility(View.VISIBLE);
                    return;
                }
                ArrayList<ModelDataObject> dataObjects = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    dataObjects.add(ModelDataObject.fromJson(data.optJSONObject(i)));
                }
                // The column count is the number of data objects, one per entry.
                showTable(new ForecastTableView(ScrollingForecastTableViewActivity.this, dataObjects), dataObjects.size());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void showTable(final ForecastTableView table, int columns) {
        ((ViewGroup) findViewById(R.id.forecastTable)).addView(table);
        // The table's columns start every 32dp (a 30dp column and its 2dp divider).
        final ArrayList<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            // The pixel step is cut to an int before multiplying. At density 1.5 it is 48, giving
            // 0, 48, 96; at 1.33 it is 42, not 42.56.
            offsets.add(i * (int) (32.0f * getResources().getDisplayMetrics().density));
        }
        // Labels for scroll position 0 show before any scroll happens.
        header.setText(table.topHeaderValue(0, offsets));
        footer.setText(table.bottomFooterValue(0, offsets));
        // The listener sits on the whole view tree, so it runs on any scroll there and reads the
        // horizontal view's scrollX each time.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                header.setText(table.topHeaderValue(scroll.getScrollX(), offsets));
                footer.setText(table.bottomFooterValue(scroll.getScrollX(), offsets));
            }
        });
    }
}
