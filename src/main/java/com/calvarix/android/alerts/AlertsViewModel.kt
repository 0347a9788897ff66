package com.calvarix.android.alerts

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** The alerts state shared by the alerts screens. */
// TODO("Alerts: the Kotlin alerts package, the alerts screens, active alerts and alert setup"): placeholder, replaced by that issue.
class AlertsViewModel(application: Application) : AndroidViewModel(application)
