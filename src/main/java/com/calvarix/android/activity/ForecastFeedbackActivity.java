package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Feedback on a pro forecast. */
// TODO("The menu's content screens: favourites, wind list, nearby, search, pro forecasts, storms, community page"): placeholder, replaced by that issue.
public class ForecastFeedbackActivity extends AppCompatActivity {
}
