/*
 * One button press builds the feedback URL from two int extras and the typed text, and sends it on
 * the thread pool. The answer arrives on the main thread and either closes the screen with a toast
 * or leaves it open with the server's message.
 */
package com.calvarix.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONObject;

/**
 * Feedback on a pro forecast: the text the reader types is sent to the server for the forecast
 * (mForecastId) and the issue (mPublishedForecastId) it was opened with.
 */
public class ForecastFeedbackActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast_feedback);
        // setTitle(int) resolves the string and calls the setTitle(CharSequence) override, so the
        // title bar shows it.
        setTitle(R.string.feedback);
        final EditText text = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing extras send 0. The text goes as typed, including when it is empty.
                UrlBuilder url = new UrlBuilder(ForecastFeedbackActivity.this, "/wxengine/rest/forecast/sendFeedback")
                        .addParameter("forecast_id", getIntent().getIntExtra("mForecastId", 0))
                        .addParameter("published_forecast_id", getIntent().getIntExtra("mPublishedForecastId", 0))
                        .addParameter("feedback", text.getText().toString());
                new Request(ForecastFeedbackActivity.this) {
                    @Override
                    protected void onPostExecute(JSONObject answer) {
                        if (isSuccess(answer)) {
                            Toast.makeText(ForecastFeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // On failure the screen stays open with the text kept, so another
                            // press sends it again as a new request.
                            Toast.makeText(ForecastFeedbackActivity.this, statusMessage(answer), Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}
