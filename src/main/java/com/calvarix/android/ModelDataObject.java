/*
 * Reads one forecast time step from a JSON object, using a default for every missing key, and then
 * only exposes the values. The defaults mark absence: -1 for most numbers, -100 for temperature, 0
 * for wind direction and the empty string for texts. Callers therefore test for those values
 * rather than for null.
 */
package com.calvarix.android;

import org.json.JSONObject;

/**
 * One time step of a model forecast, as the forecast table shows it. A value the model does not
 * give is -1 (-100 for the temperature, "" for texts), as the forecast widget reads them.
 */
public class ModelDataObject {
    /**
     * Has no initializer, unlike the other fields, so an object not built by fromJson holds null
     * here.
     */
    private String model_run_name;
    private String model_time_local = "";
    private double wind_speed = -1;
    private double wind_gust = -1;
    /**
     * Defaults to 0 rather than -1, so a missing direction reads as 0 degrees and cannot be told
     * apart from a real wind from 0 degrees.
     */
    private int wind_dir;
    private double temp = -100;
    private double cloud_cover = -1;
    private String precip_type = "";
    private double total_precip = -1;
    private double wave_height = -1;
    private double wave_period = -1;
    private int wave_dir = -1;
    private double pressure = -1;

    /** A time step of the model_data array of getModelDataBySpot/ByLatLon. */
    public static ModelDataObject fromJson(JSONObject o) {
        ModelDataObject m = new ModelDataObject();
        m.model_run_name = o.optString("model_run_name", "");
        m.model_time_local = o.optString("model_time_local", "");
        m.wind_speed = o.optDouble("wind_speed", -1);
        m.wind_gust = o.optDouble("wind_gust", -1);
        m.wind_dir = o.optInt("wind_dir", 0);
        // -100 instead of -1 because -1 can be a real temperature.
        m.temp = o.optDouble("temp", -100);
        m.cloud_cover = o.optDouble("cloud_cover", -1);
        m.precip_type = o.optString("precip_type", "");
        m.total_precip = o.optDouble("total_precip", -1);
        m.wave_height = o.optDouble("wave_height", -1);
        m.wave_period = o.optDouble("wave_period", -1);
        // Unlike wind_dir, a missing wave direction becomes -1, so a 0 here is a real direction.
        m.wave_dir = o.optInt("wave_dir", -1);
        m.pressure = o.optDouble("pressure", -1);
        return m;
    }

    public String getModel_run_name() {
        return model_run_name;
    }

    /** "yyyy-MM-dd HH:mm:ss", the spot's local time. */
    public String getModel_time_local() {
        return model_time_local;
    }

    public double getWind_speed() {
        return wind_speed;
    }

    public double getWind_gust() {
        return wind_gust;
    }

    /** Degrees the wind comes from. */
    public int getWind_dir() {
        return wind_dir;
    }

    public double getTemp() {
        return temp;
    }

    /** Percent. */
    public double getCloud_cover() {
        return cloud_cover;
    }

    /** "none", "rain", "snow", "freezing rain" or "ice pellets". */
    public String getPrecip_type() {
        return precip_type;
    }

    public double getTotal_precip() {
        return total_precip;
    }

    public double getWave_height() {
        return wave_height;
    }

    public double getWave_period() {
        return wave_period;
    }

    public int getWave_dir() {
        return wave_dir;
    }

    public double getPressure() {
        return pressure;
    }
}
