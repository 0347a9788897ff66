package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Where a spot's data comes from. */
// TODO("Spot detail: the complete report, the page commands, the right menu and its screens, tides"): placeholder, replaced by that issue.
public class MetadataActivity extends AppCompatActivity {
}
