/*
 * Base of the app's server calls. doInBackground renders the first UrlBuilder, fetches it with the
 * static get helper and parses the body. Subclasses override doInBackground for worker-thread side
 * effects and onPostExecute to report back on the main thread. isSuccess and statusMessage read
 * the answer's "status" object and are shared by every subclass and by RequestManager.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL of a UrlBuilder and returns the JSON object the server answered, a refusal's too
 * (its "status" tells). It never returns null: when the server can't be reached it sends the
 * "lostConnection" broadcast and returns an empty object, as it does for an answer that is no
 * JSON object.
 */
public class Request extends AsyncTask<UrlBuilder, Void, JSONObject> {
    /**
     * The broadcast action; the setPackage call below keeps it inside this app.
     */
    public static final String LOST_CONNECTION = "lostConnection";

    protected Context context;

    public Request(Context context) {
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        String url = builders[0].getURI().toString();
        try {
            // Passing true lets refusals be parsed too, so their "status" reaches the caller.
            return new JSONObject(new String(get(url, true), "UTF-8"));
        } catch (IOException e) {
            Log.w("Request", url + ": " + e);
            context.sendBroadcast(new Intent(LOST_CONNECTION).setPackage(context.getPackageName()));
        } catch (JSONException e) {
            Log.w("Request", url + ": " + e);
        }
        return new JSONObject();
    }

    /**
     * The body of the answer to a GET. A refusal (HTTP 400 and up) gives its body when
     * refusalBody is set and it has one, else an IOException.
     */
    static byte[] get(String url, boolean refusalBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both times are in milliseconds: 10 seconds to connect and 30 between reads. Running out
        // of either raises an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // At 400 and up, getErrorStream can be null when there is no body, which joins the
            // refusalBody false case in the check below.
            InputStream in = code < 400 ? connection.getInputStream() : refusalBody ? connection.getErrorStream() : null;
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** True when the answer's status says the server did what was asked. */
    public static boolean isSuccess(JSONObject answer) {
        JSONObject status = answer.optJSONObject("status");
        // A missing status_code defaults to -1, so only an explicit 0 passes. The empty
        // lost-connection answer has no status and fails.
        return status != null && status.optInt("status_code", -1) == 0;
    }

    /** The server's message of an answer, or a note that it could not be reached. */
    public static String statusMessage(JSONObject answer) {
        JSONObject status = answer.optJSONObject("status");
        return status != null ? status.optString("status_message") : "Unable to connect";
    }
}
