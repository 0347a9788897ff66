/*
 * Hello and sign-in share sendHello and differ only in the call path. Both send the device uuid,
 * the Android type and, when known, the location, then store the answer's alert device id in the
 * view model. sendAlertChange reports success or failure to a handler.
 */
package com.calvarix.android.alerts

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Message
import com.calvarix.android.data.AlertDevice
import com.calvarix.android.request.Request
import com.calvarix.android.request.UrlBuilder
import org.json.JSONObject

/*
 * The alerts backend: this device's hello, which the backend answers with the device's alert
 * device, and the changes to the account's alerts.
 */

/** Gets the device location and says hello to the alerts service. */
fun getLocationAndSendHello(activity: Activity, viewModel: AlertsViewModel) {
    sendHello(activity, viewModel, "alert/hello")
}

/**
 * Gets the device location and signs the user in to the alerts service: the same hello, which
 * links this device to the signed-in account, so that it gets the account's alerts.
 */
fun getLocationAndSignIn(activity: Activity, viewModel: AlertsViewModel) {
    sendHello(activity, viewModel, "alert/signIn")
}

private fun sendHello(activity: Activity, viewModel: AlertsViewModel, call: String) {
    val url = UrlBuilder(activity, "/wxengine/rest/$call")
        .addParameter("device_uuid", viewModel.deviceUuid)
        .addParameter("device_type_id", AlertDevice.TYPE_ANDROID)
    // With no location the request goes without lat and lon; otherwise index 0 is lat and index 1
    // is lon.
    viewModel.location()?.let {
        url.addParameter("lat", it[0].toString()).addParameter("lon", it[1].toString())
    }
    // Only the application context is handed to the request, so the request holds no reference to
    // the activity.
    object : Request(activity.applicationContext) {
        override fun onPostExecute(answer: JSONObject) {
            // The id is stored whenever alert_device is present, whatever the status; without it
            // the old id stays.
            answer.optJSONObject("alert_device")?.let { viewModel.alertDeviceId = AlertDevice(it).id }
        }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
}

/**
 * Sends one change of the account's alerts (url: its call and parameters); the handler gets
 * what 1, or what 0 with obj the server's message.
 */
fun sendAlertChange(context: Context, url: UrlBuilder, handler: Handler) {
    object : Request(context.applicationContext) {
        override fun onPostExecute(answer: JSONObject) {
            val done = Request.isSuccess(answer)
            // Here 1 means done and 0 means refused, the reverse of the sign-up screen's handler
            // codes.
            handler.sendMessage(Message.obtain(handler, if (done) 1 else 0, if (done) null else Request.statusMessage(answer)))
        }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
}
