package com.adjust.sdk;

import java.util.UUID;

/**
 * Stand-in for the Adjust attribution SDK, written from its callers (CalvaRixApplication,
 * StartActivity, SignUpActivityIAP): it tracks nothing, and once {@link #onCreate} has run it
 * answers an install id made on this run, so that the install-id post goes out.
 */
public class Adjust {

    private static String adid;

    public static void onCreate(AdjustConfig config) {
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Tracks nothing, whereas the SDK starts a session here.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }

    /** The install id, or null before onCreate. */
    public static String getAdid() {
        return adid;
    }
}
