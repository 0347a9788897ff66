package com.calvarix.android.alerts

import androidx.fragment.app.Fragment

/** The alerts configuration screen of the menu. */
// TODO("Alerts: the Kotlin alerts package, the alerts screens, active alerts and alert setup"): placeholder, replaced by that issue.
class TopLevelAlertsConfigurationFragment : Fragment()
