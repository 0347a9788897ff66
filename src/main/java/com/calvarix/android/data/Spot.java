/*
 * Carries one spot between three forms: the server's JSON (fromJson), a spots-table row
 * (fromCursor and toContentValues) and a Parcel. The parcel form reuses the other two.
 * writeToParcel writes the row values and then the product ids, and the creator turns the row back
 * into JSON, with _id renamed to spot_id, before running fromJson. The column names and JSON keys
 * must therefore stay alike. Only productIds lives outside the row. getComparator sorts lists of
 * SpotListItem by casting each item to Spot.
 */
package com.calvarix.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A spot with its latest observation. It is stored in the provider's spots table, whose column
 * names are also the keys of a spot in the server's answers ("spot_id" stands for "_id"), and the
 * values are in the units the request asked for. Id 0 is a location rather than a spot: its name
 * is "lat,lon".
 */
public class Spot implements SpotListItem, Parcelable {

    /** The spots table of CalvaRixProvider. One spot's row is at "spot/<id>", not under "spots". */
    public static final class Spots {
        private Spots() {}

        /**
         * Built once when the class loads, from the provider's authority at that moment.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/spots");

        /**
         * The id goes into the path as it is: 42 gives a path ending in /spot/42.
         */
        public static Uri spotUri(int spotId) {
            return Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/spot/" + spotId);
        }
    }

    private int spotId;
    private String name;
    private double latitude;
    private double longitude;
    private double distance;
    private int spotType;
    private int provider;
    private int regionId;
    private double rank;
    private int statusId;
    private String statusMessage;
    private String spotMessage;
    private String sourceMessage;
    private boolean upgradeAvailable;
    private boolean favorite;
    private int favoriteSortOrder;
    private boolean alertExists;
    private boolean alertActive;
    private long timestamp;
    private double lastWindObUtc;
    private double windSpeedAverage;
    private double windSpeedGust;
    private double windSpeedLull;
    private int windDirectionDeg;
    private String windDirectionText;
    private String windDesc;
    private double airTemperature;
    private double waterTemperature;
    private double pressure;
    private double waveHeight;
    private double wavePeriod;
    /**
     * Made empty with the object, so it is never null. fromCursor leaves it empty, and the parcel
     * creator fills it with readList.
     */
    private ArrayList<Integer> productIds = new ArrayList<>();

    /**
     * Private, so spots only come from fromJson, fromCursor or a Parcel.
     */
    private Spot() {
    }

    /** A spot from the server's answer. */
    public static Spot fromJson(JSONObject o) {
        Spot s = new Spot();
        s.spotId = o.optInt("spot_id");
        s.name = o.optString("name");
        // Without a default, optDouble gives NaN for a missing latitude or longitude. The other
        // numbers here default to 0.
        s.latitude = o.optDouble("latitude");
        s.longitude = o.optDouble("longitude");
        s.distance = o.optDouble("distance", 0);
        s.spotType = o.optInt("spot_type");
        s.provider = o.optInt("provider");
        s.regionId = o.optInt("region_id");
        s.rank = o.optDouble("rank", 0);
        s.statusId = o.optInt("status_id");
        // optString gives an empty string for a missing key, so these texts are never null after
        // fromJson.
        s.statusMessage = o.optString("status_message");
        s.spotMessage = o.optString("spot_message");
        s.sourceMessage = o.optString("source_message");
        s.upgradeAvailable = o.optBoolean("upgrade_available");
        s.favorite = o.optBoolean("is_favorite");
        s.favoriteSortOrder = o.optInt("favorite_sort_order");
        s.alertExists = o.optBoolean("alert_exists");
        s.alertActive = o.optBoolean("alert_active");
        // A missing timestamp reads as 0, which getTimestamp turns into the epoch.
        s.timestamp = o.optLong("timestamp");
        s.lastWindObUtc = o.optDouble("last_wind_ob_utc", 0);
        s.windSpeedAverage = o.optDouble("wind_speed_average", 0);
        s.windSpeedGust = o.optDouble("wind_speed_gust", 0);
        s.windSpeedLull = o.optDouble("wind_speed_lull", 0);
        s.windDirectionDeg = o.optInt("wind_direction_deg");
        s.windDirectionText = o.optString("wind_direction_text");
        s.windDesc = o.optString("wind_desc");
        s.airTemperature = o.optDouble("air_temperature", 0);
        s.waterTemperature = o.optDouble("water_temperature", 0);
        s.pressure = o.optDouble("pressure", 0);
        s.waveHeight = o.optDouble("wave_height", 0);
        s.wavePeriod = o.optDouble("wave_period", 0);
        JSONArray products = o.optJSONArray("product_ids");
        // A missing product_ids key leaves the list empty. An entry that is no number adds 0.
        for (int i = 0; products != null && i < products.length(); i++) {
            s.productIds.add(products.optInt(i));
        }
        return s;
    }

    /** A spot from a row of the spots table; product ids are not stored there. */
    public static Spot fromCursor(Cursor c) {
        Spot s = new Spot();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must carry every one of these columns. The id comes from _id.
        s.spotId = c.getInt(c.getColumnIndexOrThrow("_id"));
        s.name = c.getString(c.getColumnIndexOrThrow("name"));
        s.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        s.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        s.distance = c.getDouble(c.getColumnIndexOrThrow("distance"));
        s.spotType = c.getInt(c.getColumnIndexOrThrow("spot_type"));
        s.provider = c.getInt(c.getColumnIndexOrThrow("provider"));
        s.regionId = c.getInt(c.getColumnIndexOrThrow("region_id"));
        s.rank = c.getDouble(c.getColumnIndexOrThrow("rank"));
        s.statusId = c.getInt(c.getColumnIndexOrThrow("status_id"));
        // getString returns null for a null cell, unlike fromJson's empty strings.
        s.statusMessage = c.getString(c.getColumnIndexOrThrow("status_message"));
        s.spotMessage = c.getString(c.getColumnIndexOrThrow("spot_message"));
        s.sourceMessage = c.getString(c.getColumnIndexOrThrow("source_message"));
        // Booleans are stored as ints, and any nonzero value reads as true.
        s.upgradeAvailable = c.getInt(c.getColumnIndexOrThrow("upgrade_available")) != 0;
        s.favorite = c.getInt(c.getColumnIndexOrThrow("is_favorite")) != 0;
        s.favoriteSortOrder = c.getInt(c.getColumnIndexOrThrow("favorite_sort_order"));
        s.alertExists = c.getInt(c.getColumnIndexOrThrow("alert_exists")) != 0;
        s.alertActive = c.getInt(c.getColumnIndexOrThrow("alert_active")) != 0;
        s.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
        s.lastWindObUtc = c.getDouble(c.getColumnIndexOrThrow("last_wind_ob_utc"));
        s.windSpeedAverage = c.getDouble(c.getColumnIndexOrThrow("wind_speed_average"));
        s.windSpeedGust = c.getDouble(c.getColumnIndexOrThrow("wind_speed_gust"));
        s.windSpeedLull = c.getDouble(c.getColumnIndexOrThrow("wind_speed_lull"));
        s.windDirectionDeg = c.getInt(c.getColumnIndexOrThrow("wind_direction_deg"));
        s.windDirectionText = c.getString(c.getColumnIndexOrThrow("wind_direction_text"));
        s.windDesc = c.getString(c.getColumnIndexOrThrow("wind_desc"));
        s.airTemperature = c.getDouble(c.getColumnIndexOrThrow("air_temperature"));
        s.waterTemperature = c.getDouble(c.getColumnIndexOrThrow("water_temperature"));
        s.pressure = c.getDouble(c.getColumnIndexOrThrow("pressure"));
        s.waveHeight = c.getDouble(c.getColumnIndexOrThrow("wave_height"));
        s.wavePeriod = c.getDouble(c.getColumnIndexOrThrow("wave_period"));
        return s;
    }

    /** The spot as a row of the spots table. */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        // The key is _id here while the JSON uses spot_id. The parcel creator maps it back.
        v.put("_id", spotId);
        v.put("name", name);
        v.put("latitude", latitude);
        v.put("longitude", longitude);
        v.put("distance", distance);
        v.put("spot_type", spotType);
        v.put("provider", provider);
        v.put("region_id", regionId);
        v.put("rank", rank);
        v.put("status_id", statusId);
        v.put("status_message", statusMessage);
        v.put("spot_message", spotMessage);
        v.put("source_message", sourceMessage);
        // Booleans go in as Boolean objects, and fromCursor reads the stored value as an int
        // compared with 0.
        v.put("upgrade_available", upgradeAvailable);
        v.put("is_favorite", favorite);
        v.put("favorite_sort_order", favoriteSortOrder);
        v.put("alert_exists", alertExists);
        v.put("alert_active", alertActive);
        v.put("timestamp", timestamp);
        v.put("last_wind_ob_utc", lastWindObUtc);
        v.put("wind_speed_average", windSpeedAverage);
        v.put("wind_speed_gust", windSpeedGust);
        v.put("wind_speed_lull", windSpeedLull);
        v.put("wind_direction_deg", windDirectionDeg);
        v.put("wind_direction_text", windDirectionText);
        v.put("wind_desc", windDesc);
        v.put("air_temperature", airTemperature);
        v.put("water_temperature", waterTemperature);
        v.put("pressure", pressure);
        v.put("wave_height", waveHeight);
        v.put("wave_period", wavePeriod);
        // productIds is not part of the row, so writeToParcel sends it separately.
        return v;
    }

    /**
     * Orders spots by the choice stored under prefKey in the default preferences: "1" by name,
     * "2" strongest wind first, "3" nearest first, "4" highest rank first, anything else ("5", the
     * default) in the user's own favourites order.
     */
    public static Comparator<SpotListItem> getComparator(Context context, String prefKey) {
        // The order is read once, here. A comparator made before the preference changes keeps the
        // old order. A missing key gives "5".
        final String order = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey, "5");
        return new Comparator<SpotListItem>() {
            @Override
            public int compare(SpotListItem left, SpotListItem right) {
                // Every item must be a Spot, or the cast throws ClassCastException.
                Spot a = (Spot) left;
                Spot b = (Spot) right;
                switch (order) {
                    case "1":
                        // String.valueOf turns a null name into the text "null", so it sorts among
                        // the n's instead of throwing.
                        return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
                    case "2":
                        // The arguments are swapped for a descending order. Averages of 12 for a
                        // and 20 for b give a positive result, so b comes first.
                        return Double.compare(b.windSpeedAverage, a.windSpeedAverage);
                    case "3":
                        return Double.compare(a.distance, b.distance);
                    case "4":
                        return Double.compare(b.rank, a.rank);
                    default:
                        // Ascending by favourite order: sort orders 2 and 5 put the 2 first. Equal
                        // orders compare as 0, so a stable sort such as Collections.sort keeps
                        // their list order.
                        return Integer.compare(a.favoriteSortOrder, b.favoriteSortOrder);
                }
            }
        };
    }

    public int getSpotId() {
        return spotId;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Distance from the point of a location search, in the requested distance unit. */
    public double getDistance() {
        return distance;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getFavoriteSortOrder() {
        return favoriteSortOrder;
    }

    public void setFavoriteSortOrder(int favoriteSortOrder) {
        this.favoriteSortOrder = favoriteSortOrder;
    }

    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public List<Integer> getProductIds() {
        return productIds;
    }

    public String getSourceMessage() {
        return sourceMessage;
    }

    /** Time of the latest observation. */
    public Date getTimestamp() {
        // Treats the stored value as milliseconds since the epoch. A new Date is made on each
        // call, so changing the returned Date leaves the spot unchanged.
        return new Date(timestamp);
    }

    public double getWindSpeedAverage() {
        return windSpeedAverage;
    }

    public double getWindSpeedGust() {
        return windSpeedGust;
    }

    public int getWindDirectionDeg() {
        return windDirectionDeg;
    }

    public String getWindDirectionText() {
        return windDirectionText;
    }

    public String getWindDesc() {
        return windDesc;
    }

    public double getAirTemp() {
        return airTemperature;
    }

    public double getWaterTemp() {
        return waterTemperature;
    }

    public double getPressure() {
        return pressure;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order matters: row values first, then product ids, the same order createFromParcel
        // reads them in.
        out.writeParcelable(toContentValues(), flags);
        out.writeList(productIds);
    }

    public static final Parcelable.Creator<Spot> CREATOR = new Parcelable.Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel in) {
            // These are the values toContentValues made, so they hold every column key.
            ContentValues v = in.readParcelable(ContentValues.class.getClassLoader());
            JSONObject o = new JSONObject();
            try {
                for (String key : v.keySet()) {
                    // Renames _id to spot_id so fromJson finds the id. put drops a key whose value
                    // is null, so a null text comes back as an empty string.
                    o.put(key.equals("_id") ? "spot_id" : key, v.get(key));
                }
            } catch (org.json.JSONException e) {
                // put rejects a NaN or infinite number with JSONException. It is rethrown
                // unchecked here because createFromParcel cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
            Spot s = fromJson(o);
            // fromJson found no product_ids key, so the list is empty and readList adds only the
            // ids that were written.
            in.readList(s.productIds, Integer.class.getClassLoader());
            return s;
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };
}
