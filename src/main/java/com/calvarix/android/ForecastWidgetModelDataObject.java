/*
 * Holds one model's forecast as parallel lists in which the same index in each list is the same
 * hour, plus the model's short name and its sun times. The setters keep the caller's list objects,
 * so later changes to those lists show through the getters. Nothing checks that the lists have
 * equal lengths, and a list that was never set stays null.
 */
package com.calvarix.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The hours of one model forecast that the forecast widget draws, one list entry per hour, plus
 * the model's short name and the sunrise and sunset times of the days covered.
 */
public class ForecastWidgetModelDataObject {
    /**
     * The local time of each hour; index i here labels index i of every other hourly list.
     */
    private ArrayList<String> model_run_time_local;
    /**
     * Numeric degrees for each hour; wind_dir_text holds the text form of the same hours.
     */
    private ArrayList<Integer> wind_dir;
    private ArrayList<String> wind_dir_text;
    private ArrayList<Double> wind_speed;
    private ArrayList<Double> wind_gust;
    private ArrayList<Double> temperature;
    private ArrayList<Double> cloud_cover;
    private ArrayList<String> precip_type;
    private ArrayList<Double> total_precip;
    private ArrayList<Double> wave_height;
    private String model_short_name;
    private ArrayList<SunriseSunsetObject> sun_times;

    public ArrayList<String> getModel_run_time_local() {
        return model_run_time_local;
    }

    public void setModel_run_time_local(ArrayList<String> model_run_time_local) {
        this.model_run_time_local = model_run_time_local;
    }

    public ArrayList<Integer> getWind_dir() {
        return wind_dir;
    }

    public void setWind_dir(ArrayList<Integer> wind_dir) {
        this.wind_dir = wind_dir;
    }

    public void setWind_dir_text(ArrayList<String> wind_dir_text) {
        this.wind_dir_text = wind_dir_text;
    }

    public ArrayList<Double> getWind_speed() {
        return wind_speed;
    }

    public void setWind_speed(ArrayList<Double> wind_speed) {
        this.wind_speed = wind_speed;
    }

    public ArrayList<Double> getWind_gust() {
        return wind_gust;
    }

    public void setWind_gust(ArrayList<Double> wind_gust) {
        this.wind_gust = wind_gust;
    }

    public ArrayList<Double> getTemperature() {
        return temperature;
    }

    public void setTemperature(ArrayList<Double> temperature) {
        this.temperature = temperature;
    }

    /**
     * Returned as a List although stored as an ArrayList, so callers get only the List interface;
     * the getters below do the same.
     */
    public List<Double> getCloud_cover() {
        return cloud_cover;
    }

    public void setCloud_cover(ArrayList<Double> cloud_cover) {
        this.cloud_cover = cloud_cover;
    }

    public List<String> getPrecip_type() {
        return precip_type;
    }

    public void setPrecip_type(ArrayList<String> precip_type) {
        this.precip_type = precip_type;
    }

    public List<Double> getTotal_precip() {
        return total_precip;
    }

    public void setTotal_precip(ArrayList<Double> total_precip) {
        this.total_precip = total_precip;
    }

    public List<Double> getWave_height() {
        return wave_height;
    }

    public void setWave_height(ArrayList<Double> wave_height) {
        this.wave_height = wave_height;
    }

    public String getModel_short_name() {
        return model_short_name;
    }

    public void setModel_short_name(String model_short_name) {
        this.model_short_name = model_short_name;
    }

    /**
     * One entry per covered day rather than per hour, so its indexes do not line up with the
     * hourly lists.
     */
    public List<SunriseSunsetObject> getSun_times() {
        return sun_times;
    }

    public void setSun_times(ArrayList<SunriseSunsetObject> sun_times) {
        this.sun_times = sun_times;
    }
}
