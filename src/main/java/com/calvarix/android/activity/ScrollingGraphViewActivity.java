package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** A spot's wind graph. */
// TODO("Spot detail: the complete report, the page commands, the right menu and its screens, tides"): placeholder, replaced by that issue.
public class ScrollingGraphViewActivity extends AppCompatActivity {
}
