package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Creates or edits a wind alert for a spot. */
// TODO("Alerts: the Kotlin alerts package, the alerts screens, active alerts and alert setup"): placeholder, replaced by that issue.
public class AlertSetupActivity extends AppCompatActivity {
}
