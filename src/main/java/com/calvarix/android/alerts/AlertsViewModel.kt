/*
 * Keeps this device's alert identity and place in the default shared preferences, so every
 * instance of the model reads and writes the same values, and they outlive the process. The uuid
 * is made on its first read and stored, while the alert-device id is a plain stored int.
 * location() asks the system for a fix before falling back to the stored coordinates.
 */
package com.calvarix.android.alerts

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import androidx.lifecycle.AndroidViewModel
import java.util.UUID

/**
 * What the alerts backend knows this device by: its uuid (made once and kept), its alert-device
 * id (the hello's answer, kept) and its place.
 */
class AlertsViewModel(application: Application) : AndroidViewModel(application) {

    private val app: Context = getApplication<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /** The id this installation says hello with. */
    val deviceUuid: String
        get() = prefs.getString("alerts_device_uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("alerts_device_uuid", it).apply() }

    /** The alert device the backend answered for this device, 0 before its first answer. */
    var alertDeviceId: Int
        get() = prefs.getInt("alert_device_id", 0)
        set(id) = prefs.edit().putInt("alert_device_id", id).apply()

    /**
     * The newest last known location of the device's providers; without one, the place stored
     * last (last_lat/last_lon), or null when there is none either.
     */
    fun location(): DoubleArray? {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var newest: Location? = null
        // Only enabled providers are asked. A SecurityException is caught per provider, so a
        // refused permission skips that provider and the loop goes on.
        for (provider in manager.getProviders(true)) {
            try {
                val location = manager.getLastKnownLocation(provider)
                // Keeps the fix with the largest time: gps at 1000 and network at 1500 gives
                // network.
                if (location != null && (newest == null || location.time > newest.time)) {
                    newest = location
                }
            } catch (notAllowed: SecurityException) {
                // the user has not let the app read the location
            }
        }
        if (newest != null) {
            return doubleArrayOf(newest.latitude, newest.longitude)
        }
        val lat = prefs.getFloat("last_lat", 0f)
        val lon = prefs.getFloat("last_lon", 0f)
        // A stored place of exactly 0,0 counts as none. Lat 0 and lon 0 returns null, while lat 0
        // and lon 5 returns [0.0, 5.0].
        return if (lat != 0f || lon != 0f) doubleArrayOf(lat.toDouble(), lon.toDouble()) else null
    }
}
