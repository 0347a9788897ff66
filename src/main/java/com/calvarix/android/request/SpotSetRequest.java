/*
 * Parses the spot set on the worker thread and merges each spot with its stored favourite state
 * through RequestManager.getSpotById before writing it to the provider. The result and any search
 * info are kept in fields that onPostExecute delivers on the main thread. The mode chooses between
 * one list callback and one callback per spot.
 */
package com.calvarix.android.request;

import android.content.ContentResolver;
import android.content.Context;

import com.calvarix.android.data.Spot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * GETs a set of spots (by list, location, search or favourites) and stores every spot it gets in
 * the provider's spots table before the listener hears of them, so that screens and widgets can
 * read them back by id. An answer without the favourite flag (no account signed in) keeps the
 * flag and order the stored spot had.
 */
public class SpotSetRequest extends Request {

    public interface IOnSpotSetRequestListener {
        void onSpotsLoaded(List<Spot> spots);

        void onSpotLoadFailed();

        /** The searched point and radius of a location search: {lat, lon, radius}. */
        void onInfoLoaded(double[] info);

        void onSpotMarkerLoaded(Spot spot);
    }

    /** Hands over all spots at once through onSpotsLoaded; any other mode one by one as markers. */
    public static final int MODE_LIST = 2;

    /**
     * Any value other than MODE_LIST gives per-spot onSpotMarkerLoaded calls.
     */
    private final int mode;
    private final IOnSpotSetRequestListener listener;
    /**
     * Written only in doInBackground and read in onPostExecute; AsyncTask makes that write visible
     * on the main thread. Null means the answer had no "spots" array.
     */
    private List<Spot> spots;
    private double[] info;

    public SpotSetRequest(Context context, int mode, IOnSpotSetRequestListener listener) {
        super(context);
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        JSONObject answer = super.doInBackground(builders);
        JSONArray array = answer.optJSONArray("spots");
        if (array == null) {
            // No array (a refusal or a lost connection) leaves spots null, which onPostExecute
            // reports as a failure.
            return answer;
        }
        ContentResolver resolver = context.getContentResolver();
        RequestManager requestManager = RequestManager.getInstance(context);
        List<Spot> loaded = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            Spot spot = Spot.fromJson(json);
            // A spot that carries the flag keeps the server's value. Otherwise the stored row's
            // flag and order are copied, and a spot never stored stays as fromJson built it.
            if (!json.has("is_favorite")) {
                Spot stored = requestManager.getSpotById(spot.getSpotId());
                if (stored != null) {
                    spot.setFavorite(stored.isFavorite());
                    spot.setFavoriteSortOrder(stored.getFavoriteSortOrder());
                }
            }
            // Every spot is inserted, whether new or already stored, before the listener hears of
            // it.
            resolver.insert(Spot.Spots.CONTENT_URI, spot.toContentValues());
            loaded.add(spot);
        }
        JSONObject search = answer.optJSONObject("search_info");
        if (search != null) {
            // optDouble gives NaN for a missing field.
            info = new double[]{search.optDouble("lat"), search.optDouble("lon"), search.optDouble("radius")};
        }
        spots = loaded;
        return answer;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        if (listener == null) {
            return;
        }
        // An empty array is not a failure: it yields an empty list.
        if (spots == null) {
            listener.onSpotLoadFailed();
            return;
        }
        if (info != null) {
            // The search info, when present, comes before any spot callback.
            listener.onInfoLoaded(info);
        }
        if (mode == MODE_LIST) {
            listener.onSpotsLoaded(spots);
        } else {
            for (Spot spot : spots) {
                listener.onSpotMarkerLoaded(spot);
            }
        }
    }
}
