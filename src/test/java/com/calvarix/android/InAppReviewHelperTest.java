/*
 * Drives InAppReviewHelper through two calls on a plain Robolectric activity and checks, through
 * the default preferences and Robolectric's log, that the stored countdown falls by one per call
 * and that only its end asks Play's review client.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The review countdown StartActivity starts: Play is asked for the review flow at 0. */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewHelperTest {

    @Test
    public void asksPlayForTheReviewWhenTheCountReachesZeroAndStartsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Starting at 2 makes the second call the one that reaches 0.
        prefs.edit().putInt("usage_count_until_review", 2).commit();

        InAppReviewHelper.getInstance().checkForReview(activity);
        assertEquals(1, prefs.getInt("usage_count_until_review", -1));
        // No PlayCore log yet: at 1 nothing is requested.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").isEmpty());

        InAppReviewHelper.getInstance().checkForReview(activity);
        // At 0 the count restarts at 12 instead of going below zero, and the request is made.
        assertEquals(12, prefs.getInt("usage_count_until_review", -1));
        // Play's review client logs each request it gets (it finds no Play Store here).
        assertTrue(ShadowLog.getLogsForTag("PlayCore").get(0).msg.contains("requestInAppReview"));
    }
}
