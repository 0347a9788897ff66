/*
 * Holds a local sunrise and sunset time as strings; the fields are package-private, so classes in
 * the same package can also read them directly.
 */
package com.calvarix.android;

public class SunriseSunsetObject {

    String sunrise_local;
    String sunset_local;

    public String getSunrise_local() {
        return sunrise_local;
    }

    public void setSunrise_local(String sunrise_local) {
        this.sunrise_local = sunrise_local;
    }

    public String getSunset_local() {
        return sunset_local;
    }

    public void setSunset_local(String sunset_local) {
        this.sunset_local = sunset_local;
    }
}
