package com.adjust.sdk;

import android.content.Context;

/** Stand-in for the Adjust SDK's AdjustConfig, written from CalvaRixApplication's calls. */
public class AdjustConfig {

    /**
     * Keeps none of its arguments, unlike the SDK's config.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setLogLevel(LogLevel logLevel) {
    }
}
