/*
 * Collects a request's parameters in insertion order, starting with the shared ones, and renders
 * host, path and encoded query into a URI on demand. The static helpers share the units lookup and
 * the encoding. The token is read from RequestManager when the builder is made, so a builder
 * reflects the account signed in at that moment.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvarix.android.BuildConfig;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The URL of a request to the app's REST server: the host of R.string.rest_host, the path, then
 * the parameters every request carries (the API key, the signed-in account's token, the user's
 * units) and the caller's. Adding a name again replaces its value.
 */
public class UrlBuilder {
    private final String host;
    private final String path;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public UrlBuilder(Context context, String path) {
        String host = context.getString(R.string.rest_host);
        // One trailing slash is dropped, so the path, which begins with "/", joins without a
        // double slash.
        this.host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        this.path = path;
        parameters.put("api_key", WFConfig.apiKey);
        String token = RequestManager.getInstance(context).getUser().getToken();
        // The guest has an empty token, so wf_token is left out when signed out.
        if (token != null && !token.isEmpty()) {
            parameters.put("wf_token", token);
        }
        // A caller adding a name already present keeps its position and replaces only its value;
        // for example, adding "units_wind" again changes just that value.
        parameters.putAll(unitParameters(context));
    }

    public UrlBuilder addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public UrlBuilder addParameter(String name, int value) {
        return addParameter(name, String.valueOf(value));
    }

    public URI getURI() {
        StringBuilder url = new StringBuilder(host).append(path);
        // The first pair follows "?" and the rest follow "&", for example
        // "?api_key=k&units_wind=kph".
        char separator = '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Names and values are both form-encoded, so a space becomes "+". URI.create throws
            // IllegalArgumentException for a string it cannot parse.
            url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
            separator = '&';
        }
        return URI.create(url.toString());
    }

    /**
     * The tail the app's web pages append to their URLs: the user's units, the platform, the app
     * version and the language, each as "&name=value".
     */
    public static String getCommonUrlParams(Context context) {
        Map<String, String> common = unitParameters(context);
        common.put("platform", "android");
        common.put("app_version", BuildConfig.VERSION_NAME);
        common.put("lang", Locale.getDefault().getLanguage());
        StringBuilder tail = new StringBuilder();
        for (Map.Entry<String, String> parameter : common.entrySet()) {
            // Unlike getURI, names are not encoded. Every pair begins with "&", so the tail fits a
            // URL that already has a query.
            tail.append('&').append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
        }
        return tail.toString();
    }

    /** The units settings, with the defaults the settings screen shows. */
    private static Map<String, String> unitParameters(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh map on each call, which getCommonUrlParams extends with its own entries.
        Map<String, String> units = new LinkedHashMap<>();
        units.put("units_wind", prefs.getString("wind_speed_unit", "kph"));
        units.put("units_temp", prefs.getString("temperature_unit", "C"));
        units.put("units_distance", prefs.getString("distance_unit", "km"));
        return units;
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty one, giving "name=".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
