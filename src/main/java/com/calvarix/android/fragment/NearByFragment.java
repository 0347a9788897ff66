/*
 * Lists the spots closest to one place and opens a spot's detail when it is tapped. A factory puts
 * the mode and place in the arguments; onCreate copies them to the default preferences, and load,
 * run from onViewCreated, picks the request that matches the mode. Every answer arrives in
 * onSpotsLoaded. There the searching flag marks a search answer: its first spot supplies the point
 * for a second, location request, whose answer show turns into two-line rows. Failures and a
 * missing location end in showMessage's empty list.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The spots nearest a place, with their distances: the first spot a search term finds, a point,
 * or the device's last known location. Each factory's place is saved as the last wind list
 * ("wind_list_mode" 1 with "searchTerm", 2 with "last_lat"/"last_lon", 0), which StartActivity
 * and the side menu read back. A tap opens the spot's detail.
 */
public class NearByFragment extends ListFragment implements SpotSetRequest.IOnSpotSetRequestListener {

    /**
     * These numbers are what "wind_list_mode" holds in both the arguments and the preferences, so
     * changing them changes what saved preferences mean.
     */
    static final int MODE_LOCATION = 0;
    static final int MODE_SEARCH_TERM = 1;
    static final int MODE_LAT_LON = 2;

    /** Set while the search term's spots are on their way. */
    private boolean searching;

    public static NearByFragment newSearchTermInstance(String searchTerm) {
        return place(new NearByFragment(), MODE_SEARCH_TERM, searchTerm, 0, 0);
    }

    public static NearByFragment newUseLatLonInstance(float lat, float lon) {
        return place(new NearByFragment(), MODE_LAT_LON, null, lat, lon);
    }

    public static NearByFragment newUseLocationInstance() {
        return place(new NearByFragment(), MODE_LOCATION, null, 0, 0);
    }

    /**
     * Generic so that subclasses can reuse it and get their own type back. All four keys are
     * always written; keys the mode does not use hold null or 0.
     */
    static <T extends NearByFragment> T place(T fragment, int mode, String searchTerm, float lat, float lon) {
        Bundle args = new Bundle();
        args.putInt("wind_list_mode", mode);
        args.putString("searchTerm", searchTerm);
        args.putFloat("last_lat", lat);
        args.putFloat("last_lon", lon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment built without a factory has no arguments, and then nothing is saved.
        if (args != null) {
            int mode = args.getInt("wind_list_mode");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putInt("wind_list_mode", mode);
            // Only the chosen mode's place is written, so in mode 0 the earlier searchTerm and
            // coordinates stay in the preferences.
            if (mode == MODE_SEARCH_TERM) {
                editor.putString("searchTerm", args.getString("searchTerm"));
            } else if (mode == MODE_LAT_LON) {
                editor.putFloat("last_lat", args.getFloat("last_lat")).putFloat("last_lon", args.getFloat("last_lon"));
            }
            // apply() writes in the background, so onCreate does not wait for the disk.
            editor.apply();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every new view starts a fresh request, so returning to this screen from the back stack
        // loads the list again.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView title = ((StartActivity) requireActivity()).getActionBarHolder().title;
        // getTitle can be overridden, so a subclass puts its own text in the action bar here.
        title.setText(getTitle());
        title.setVisibility(View.VISIBLE);
    }

    /** The action bar's title while this list shows. */
    int getTitle() {
        return R.string.nearby;
    }

    /** Asks for the spots of this screen's place; they arrive in onSpotsLoaded. */
    void load() {
        Bundle args = requireArguments();
        Context context = requireContext();
        switch (args.getInt("wind_list_mode")) {
            case MODE_SEARCH_TERM:
                // Set before the request so that onSpotsLoaded treats this answer as the search
                // step and not as the final list.
                searching = true;
                UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch")
                        .addParameter("search", args.getString("searchTerm"));
                // MODE_LIST with this fragment as listener sends the answer to onSpotsLoaded or to
                // onSpotLoadFailed.
                new SpotSetRequest(context, SpotSetRequest.MODE_LIST, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                break;
            case MODE_LAT_LON:
                RequestManager.getInstance(context).getSpotSetByLocation(args.getFloat("last_lat"), args.getFloat("last_lon"), this);
                break;
            default:
                // Mode 0 and any unknown mode come here.
                Location location = lastKnownLocation(context);
                if (location == null) {
                    showMessage(R.string.location_unavailable);
                } else {
                    RequestManager.getInstance(context).getSpotSetByLocation(location.getLatitude(), location.getLongitude(), this);
                }
        }
    }

    /** The newest location any enabled provider knows, or null. */
    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // getProviders(true) returns only enabled providers, and each may hold a fix of a
        // different age.
        for (String provider : manager.getProviders(true)) {
            try {
                // Without location permission this throws SecurityException and that provider is
                // skipped; if no provider can be read, the result is null.
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time and skips nulls; for example, fixes with
                // times 1000 and 5000 leave the 5000 one.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException notAllowed) {
                // the user has not let the app read the location
            }
        }
        return newest;
    }

    /** The search term's spots: the first one found is the place whose nearest spots are listed. */
    void onSearchResult(List<Spot> spots) {
        // A search that finds nothing shows the empty list at once, with no second request.
        if (spots.isEmpty()) {
            show(spots);
        } else {
            // Only the first spot found is used. Its coordinates go to a location request, and
            // because searching is now false, that answer goes to show.
            RequestManager.getInstance(requireContext()).getSpotSetByLocation(spots.get(0).getLatitude(), spots.get(0).getLongitude(), this);
        }
    }

    /** The second line of a spot's row. */
    String describe(Spot spot) {
        // Only the unit label comes from the setting, and getDistance is printed as it comes. For
        // example, 3.456 with "km" gives "3.5 km", or "3,5 km" in a locale that uses a decimal
        // comma.
        String unit = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("distance_unit", "km");
        return String.format(Locale.getDefault(), "%.1f %s", spot.getDistance(), unit);
    }

    void show(List<Spot> spots) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Spot spot : spots) {
            Map<String, Object> row = new HashMap<>();
            row.put("name", spot.getName());
            row.put("info", describe(spot));
            // The Spot is stored unseen in the row map so that onListItemClick can take it back.
            row.put("spot", spot);
            rows.add(row);
        }
        // Set every time, because showMessage may have left a different empty text.
        setEmptyText(getString(R.string.no_spots));
        setListAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /** An empty list that says why. */
    void showMessage(int message) {
        setEmptyText(getString(message));
        // A new empty adapter replaces any old rows, so the list shows the empty text.
        setListAdapter(new SimpleAdapter(requireContext(), new ArrayList<Map<String, Object>>(), android.R.layout.simple_list_item_1,
                new String[0], new int[0]));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are the maps built in show, so this cast and the "spot" key must match them.
        Spot spot = (Spot) ((Map<?, ?>) l.getItemAtPosition(position)).get("spot");
        startActivity(new Intent(requireContext(), SpotDetailActivity.class).putExtra("key_spot_bundle", spot));
    }

    @Override
    public void onSpotsLoaded(List<Spot> spots) {
        // An answer can arrive after the fragment has left its activity; requireContext in the
        // steps below would then throw.
        if (!isAdded()) {
            return;
        }
        // The flag is cleared before the search step, so the answer to the second request goes to
        // show.
        if (searching) {
            searching = false;
            onSearchResult(spots);
        } else {
            show(spots);
        }
    }

    @Override
    public void onSpotLoadFailed() {
        if (isAdded()) {
            // Clears the flag so that a later load starts without a pending search.
            searching = false;
            showMessage(R.string.list_unavailable);
        }
    }

    /**
     * Info and marker answers are not used by this list.
     */
    @Override
    public void onInfoLoaded(double[] info) {
    }

    @Override
    public void onSpotMarkerLoaded(Spot spot) {
    }
}
