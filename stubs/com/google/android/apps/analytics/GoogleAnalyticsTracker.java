package com.google.android.apps.analytics;

/** Stand-in for Google Analytics v1's tracker, written from AboutActivity's calls: it sends nothing. */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setCustomVar(int index, String name, String value, int scope) {
    }

    /**
     * Sends no page view, unlike the real tracker.
     */
    public void trackPageView(String page) {
    }
}
