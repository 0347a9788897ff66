/*
 * Keeps a per-device countdown of uses in the default preferences. Each time the countdown runs
 * out, it asks the Play review library for a review flow and launches that flow on the given
 * activity. The countdown is reset before the asynchronous request, so a review that fails or is
 * not shown still waits another full round.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks for a Play in-app review after a number of uses. StartActivity starts the countdown in
 * "usage_count_until_review" at 12 and calls checkForReview once a launch.
 */
public class InAppReviewHelper {

    private static final String USAGE_COUNT_KEY = "usage_count_until_review";
    private static final int USES_BETWEEN_REVIEWS = 12;
    private static InAppReviewHelper instance;

    public static synchronized InAppReviewHelper getInstance() {
        if (instance == null) {
            instance = new InAppReviewHelper();
        }
        return instance;
    }

    /**
     * Counts one use down. When the count reaches 0 it asks Play for the review flow, shows it
     * if Play offers one, and starts the count again.
     */
    public void checkForReview(final Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as 12, so the first call stores 11. After a call stores 1, the next
        // call computes 0 and goes on to the review.
        int count = prefs.getInt(USAGE_COUNT_KEY, USES_BETWEEN_REVIEWS) - 1;
        if (count > 0) {
            prefs.edit().putInt(USAGE_COUNT_KEY, count).apply();
            return;
        }
        // Reset before asking Play, so launches that come while a request is still pending count
        // down again instead of asking a second time.
        prefs.edit().putInt(USAGE_COUNT_KEY, USES_BETWEEN_REVIEWS).apply();

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                // Play decides whether the review really shows; a failed request is only logged.
                if (task.isSuccessful() && !activity.isFinishing()) {
                    // Skipped when the activity is finishing, so the flow is never started on a
                    // closing screen; that case is neither shown nor logged.
                    manager.launchReviewFlow(activity, task.getResult());
                } else if (!task.isSuccessful()) {
                    Log.d("InAppReviewHelper", "no review flow: " + task.getException());
                }
            }
        });
    }
}
