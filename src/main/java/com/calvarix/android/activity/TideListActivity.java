package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The tide stations near a spot. */
// TODO("Spot detail: the complete report, the page commands, the right menu and its screens, tides"): placeholder, replaced by that issue.
public class TideListActivity extends AppCompatActivity {
}
