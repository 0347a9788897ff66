/*
 * Holds the app's configuration in three nested groups: link URLs, four calibration coefficients
 * with a type and a version, and three text lines for the not-connected state. The outer object
 * hands out each group through a getter, and each group exposes its private fields only through
 * getters. Nothing shown assigns any instance field, so every getter returns null or zero until
 * values are put into them from outside.
 */
package com.calvarix.android.sensor_recieve_data;

public class SensorConfigData {
    /**
     * Public and not final, so any code can switch it at runtime.
     */
    public static boolean DEBUG = false;
    private Urls urls;
    private Calibration calibration;
    private Text text;
    /**
     * Each string constant below equals the name of a field in one of the nested classes, so these
     * can serve as keys for those fields.
     */
    public static String VERSION = "version";
    public static String TYPE = "type";
    public static String A = "a";
    public static String B = "b";
    public static String C = "c";
    public static String D = "d";


    public static String GET_WIND_METER = "getWindMeter";
    public static String BECOME_RETAILER = "becomeRetailer";
    public static String DEVELOPER_INQUIRY = "developerInquiry";
    public static String PREMIUM_PARTNERS = "premiumPartners";
    public static String SUPPORT = "support";

    public static String NOT_CONNECTED_STRING_1 = "notConnectedLine1";
    public static String NOT_CONNECTED_STRING_2 = "notConnectedLine2";
    public static String NOT_CONNECTED_STRING_3 = "notConnectedLine3";

    // audio recording
    public static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Set equal to the sample rate, so the cap is one second of audio: 44100 frames at 44100
     * frames per second.
     */
    public static final int MAX_FRAMES = DEFAULT_SAMPLE_RATE;



    public Urls getUrls() {
        return urls;
    }

    public Calibration getCalibration() {
        return calibration;
    }

    public Text getText() {
        return text;
    }

    public static class Urls {


        /**
         * These names match the URL key constants above, such as getWindMeter.
         */
        private String getWindMeter, premiumPartners, becomeRetailer, developerInquiry, support;

        public String getGetWindMeter() {
            return getWindMeter;
        }

        public String getPremiumPartners() {
            return premiumPartners;
        }

        public String getDeveloperInquiry() {
            return developerInquiry;
        }

        public String getBecomeRetailer() {
            return becomeRetailer;
        }

        public String getSupport() {
            return support;
        }
    }


    public static class Calibration {

        /**
         * These default to 0.0, and type and version to 0, when nothing has set them.
         */
        private double a, b, c, d;
        private int type, version;

        public int getVersion() {
            return version;
        }

        public int getType() {
            return type;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }

        public double getC() {
            return c;
        }

        public double getD() {
            return d;
        }
    }

    public static class Text {

        /**
         * These stay null until set, so callers must handle a missing line.
         */
        private String notConnectedLine1;
        private String notConnectedLine2;
        private String notConnectedLine3;

        public String getNotConnectedLine1() {
            return notConnectedLine1;
        }

        public String getNotConnectedLine2() {
            return notConnectedLine2;
        }

        public String getNotConnectedLine3() {
            return notConnectedLine3;
        }
    }
}
