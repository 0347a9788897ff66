package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** A spot's forecast table. */
// TODO("Spot detail: the complete report, the page commands, the right menu and its screens, tides"): placeholder, replaced by that issue.
public class ScrollingForecastTableViewActivity extends AppCompatActivity {
}
