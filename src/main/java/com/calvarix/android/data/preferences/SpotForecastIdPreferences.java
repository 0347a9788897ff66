/*
 * Keeps one int per spot in its own preferences file, keyed by the spot id as text.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The forecast model the user last chose on each spot's report.
 */
public class SpotForecastIdPreferences {
    private final SharedPreferences preferences;

    public SpotForecastIdPreferences(Context context) {
        preferences = context.getSharedPreferences("spot_forecast_ids", Context.MODE_PRIVATE);
    }

    /** The saved model id, or null when none was saved for the spot. */
    public Integer getModelId(int spotId) {
        String key = String.valueOf(spotId);
        // contains is checked first because getInt needs a default. A stored model 0 gives 0,
        // while a spot never saved gives null.
        return preferences.contains(key) ? preferences.getInt(key, 0) : null;
    }

    public void saveModelId(int spotId, int modelId) {
        preferences.edit().putInt(String.valueOf(spotId), modelId).apply();
    }
}
