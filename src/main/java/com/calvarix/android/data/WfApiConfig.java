/*
 * Guards every getter so that callers can look up keys without null checks. A part missing from
 * the body, which Gson leaves null, comes back as a fresh empty collection.
 */
package com.calvarix.android.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The remote config (Gson body of WfConfigApiService.getConfig): the page versions ("cb ids") of
 * the web pages by environment, and the ids of the tips the complete report shows. A part the
 * answer leaves out reads as empty, never as null.
 */
public class WfApiConfig {
    private Map<String, String> completeReportCB;
    private Map<String, String> liveWindCB;
    private Map<String, String> stormCenterCB;
    private Map<String, String> stormTrackCB;
    private Map<String, String> stormCenterCBDev;
    private Map<String, String> stormTrackCBDev;
    private Map<String, String> proForecast;
    private ArrayList<Integer> userTips;

    /**
     * A missing part gives a new map on each call, so a caller's put into it is lost:
     * getLiveWindCB().put(k, v) followed by getLiveWindCB().get(k) gives null.
     */
    private static Map<String, String> orEmpty(Map<String, String> map) {
        return map != null ? map : new HashMap<String, String>();
    }

    public Map<String, String> getCompleteReportCB() {
        return orEmpty(completeReportCB);
    }

    public Map<String, String> getLiveWindCB() {
        return orEmpty(liveWindCB);
    }

    public Map<String, String> getStormCenterCB() {
        return orEmpty(stormCenterCB);
    }

    public Map<String, String> getStormTrackCB() {
        return orEmpty(stormTrackCB);
    }

    public Map<String, String> getStormCenterCBDev() {
        return orEmpty(stormCenterCBDev);
    }

    public Map<String, String> getStormTrackCBDev() {
        return orEmpty(stormTrackCBDev);
    }

    public Map<String, String> getProForecast() {
        return orEmpty(proForecast);
    }

    public ArrayList<Integer> getUserTips() {
        // The tips follow the same rule. A missing list gives a new empty list on each call, while
        // a present one is returned itself.
        return userTips != null ? userTips : new ArrayList<Integer>();
    }
}
