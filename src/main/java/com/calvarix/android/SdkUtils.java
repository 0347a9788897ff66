/*
 * Parses the stored user JSON with Gson and decides from the member level name whether an upgrade
 * should be offered.
 */
package com.calvarix.android;

import android.content.Context;

import com.calvarix.android.data.User;
import com.google.gson.Gson;

/** Checks on the signed-in member that several screens share. */
public class SdkUtils {

    /**
     * Whether the member must upgrade for the paid content (the pro forecasts): true without a
     * stored user or below the pro levels (pro, gold, enterprise). The user is the one stored
     * as JSON under "currentUser" in the "wfPrefs" preferences.
     */
    public static boolean shouldShowUpgrade(Context context) {
        String json = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE).getString("currentUser", "");
        // An absent or empty entry means there is no user, so the answer is true. The level
        // compare ignores case, so "Gold" and "PRO" both count as paid levels.
        User user = json.isEmpty() ? null : new Gson().fromJson(json, User.class);
        String level = user == null ? null : user.getMemberLevelName();
        return level == null || !(level.equalsIgnoreCase("pro") || level.equalsIgnoreCase("gold")
                || level.equalsIgnoreCase("enterprise"));
    }
}
