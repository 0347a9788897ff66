/*
 * Extends the alert list so that a row's switch writes the new state to the server and then
 * reloads the list. It also shows an Add button to signed-in users, which picks a favourite spot
 * for a new alert. Every reload goes through load(), which the parent also calls on resume and
 * after a sign-in, so the button check runs on each reload. Server answers come back on the main
 * looper, and each callback first checks that the fragment is still added.
 */
package com.calvarix.android.alerts

import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import com.calvarix.android.R
import com.calvarix.android.activity.AlertSetupActivity
import com.calvarix.android.data.Alert
import com.calvarix.android.data.Spot
import com.calvarix.android.fragment.AllAlertsFragment
import com.calvarix.android.request.RequestManager
import com.calvarix.android.request.SpotSetRequest
import com.calvarix.android.request.UrlBuilder

/**
 * The alerts setup of the menu: the account's alerts, each switched on or off in its row (saved
 * on the server). A tap edits an alert, and Add sets one up for a favourite spot, both in
 * AlertSetupActivity.
 */
class TopLevelAlertsConfigurationFragment : AllAlertsFragment() {

    /** Signed in, Add shows too: on opening, or once a sign-in from the menu loads the list again. */
    override fun load() {
        super.load()
        // The parent's load has already shown the signed-out text. The button is only made visible
        // here, never hidden again.
        if (RequestManager.getInstance(requireContext()).isSignedIn) {
            val add = requireView().findViewById<View>(R.id.addAlert)!!
            add.visibility = View.VISIBLE
            add.setOnClickListener { chooseSpot() }
        }
    }

    /** The switch saves the alert's new state; the list then shows the server's. */
    override fun bindSwitch(onOff: CompoundButton, alert: Alert) {
        onOff.setOnCheckedChangeListener { _, on ->
            val url = UrlBuilder(requireContext(), "/wxengine/rest/alert/setAlertEnabled")
                .addParameter("alert_id", alert.alertId)
                .addParameter("enabled", on.toString())
            // The parent clears the switch's old listener before setting its checked state, so
            // putting in the alert's stored state sends no request.
            sendAlertChange(requireContext(), url, object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(message: Message) {
                    if (isAdded) {
                        // what 0 carries a message text in obj, shown as a toast. Either way the
                        // list reloads, so the switch ends at the server's state.
                        if (message.what == 0) {
                            Toast.makeText(requireContext(), message.obj as String, Toast.LENGTH_SHORT).show()
                        }
                        load()
                    }
                }
            })
        }
    }

    /** Offers the favourite spots; the chosen one's alert setup opens as the spot's right menu opens it. */
    private fun chooseSpot() {
        RequestManager.getInstance(requireContext()).getFavorites(object : SpotSetRequest.IOnSpotSetRequestListener {
            override fun onSpotsLoaded(spots: List<Spot>) {
                if (!isAdded) {
                    return
                }
                val builder = AlertDialog.Builder(requireContext()).setTitle(R.string.alert_choose_spot)
                // With no favourites, the dialog only says so and offers no items.
                if (spots.isEmpty()) {
                    builder.setMessage(R.string.alert_no_favorites)
                } else {
                    // which indexes the same list the names came from. Only the spot id and name
                    // go along, none of the alert extras that the parent's setupIntent adds.
                    builder.setItems(spots.map { it.name }.toTypedArray()) { _, which ->
                        startActivity(Intent(requireContext(), AlertSetupActivity::class.java)
                            .putExtra("_id", spots[which].spotId)
                            .putExtra("alertStationName", spots[which].name))
                    }
                }
                builder.show()
            }

            override fun onSpotLoadFailed() {
                if (isAdded) {
                    Toast.makeText(requireContext(), R.string.alert_favorites_unavailable, Toast.LENGTH_SHORT).show()
                }
            }

            // Info and markers play no part in choosing a spot.
            override fun onInfoLoaded(info: DoubleArray) {
            }

            override fun onSpotMarkerLoaded(spot: Spot) {
            }
        })
    }
}
