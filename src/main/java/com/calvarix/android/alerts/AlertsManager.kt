package com.calvarix.android.alerts

import android.app.Activity

// TODO("Alerts: the Kotlin alerts package, the alerts screens, active alerts and alert setup"): placeholder, replaced by that issue.

/** Gets the device location and says hello to the alerts service. */
fun getLocationAndSendHello(activity: Activity, viewModel: AlertsViewModel) {
}

/** Gets the device location and signs the user in to the alerts service. */
fun getLocationAndSignIn(activity: Activity, viewModel: AlertsViewModel) {
}
