/*
 * Keeps one account as a JSON string in private preferences and reads it back through Gson into a
 * User. getToken builds on getUser, so both see whatever saveUser last committed, and null after
 * clearUser. The single instance holds no state of its own; the preferences do.
 * getErrorCodeMessage turns the status codes that RequestManager puts in Message.what into text.
 */
package com.weatherflow.library;

import android.content.Context;

import com.google.gson.Gson;
import com.weatherflow.library.data.User;

import org.json.JSONObject;

/**
 * The library's account store and messages. The account is the member object of the server's
 * last account answer, kept in the preferences "wfPrefs"/"wfUser".
 */
public class WFHelper {
    private static final String PREFS = "wfPrefs";
    private static final String USER = "wfUser";

    private static WFHelper instance;

    /**
     * Makes the one instance on first use; synchronized so two threads arriving first cannot each
     * make one.
     */
    public static synchronized WFHelper getInstance() {
        if (instance == null) {
            instance = new WFHelper();
        }
        return instance;
    }

    /** The signed-in account, or null. */
    public User getUser(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(USER, null);
        // A missing key gives null, so a signed-out store never reaches Gson; fields of the saved
        // member object that User does not map are ignored by Gson.
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    /** The signed-in account's session token, or null. */
    public String getToken(Context context) {
        User user = getUser(context);
        return user == null ? null : user.getToken();
    }

    public void saveUser(Context context, JSONObject member) {
        // commit writes synchronously, so a getUser or getToken right after this call already sees
        // the new account.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(USER, member.toString()).commit();
    }

    public void clearUser(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(USER).commit();
    }

    /** The meaning of a status code of the server's answers; -1 is an unreachable server. */
    public String getErrorCodeMessage(int code) {
        // Any code not in the table falls to default, e.g. 9 gives "Unknown error 9".
        switch (code) {
            case 0: return "Success";
            case 1: return "A parameter is missing or invalid";
            case 2: return "Not signed in, or the session has expired";
            case 3: return "Wrong username or password";
            case 4: return "Already exists";
            case 5: return "Not found";
            case 6: return "Not allowed";
            case 7: return "Invalid API key";
            case -1: return "Unable to connect";
            default: return "Unknown error " + code;
        }
    }
}
