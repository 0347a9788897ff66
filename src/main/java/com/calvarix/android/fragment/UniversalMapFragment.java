/*
 * Runs the spot map screen. onCreateView reads the map settings, builds the osmdroid MapView with
 * the base tiles, the markers and the imagery, and searches once. After that, each scroll or zoom
 * (delayed 500 ms) stores the new centre and loads the spots around it, and every answer replaces
 * all markers together with the parallel spots list that marker taps index into. The mode is
 * static, so instance() and setMode change it for every instance. The host drives reloads and the
 * save dialog through the static flags. Views are dropped in onDestroyView, and every callback
 * checks mapView first.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.PreferenceUtils;
import com.calvarix.android.R;
import com.calvarix.android.ResourceProxyImpl;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of spots on osmdroid: the base map of the map type (pref map_type), over it the imagery
 * of the mode (radar, satellite clouds, sea-surface temperature) or else the chosen overlay (pref
 * map_overlay), tiles from the tile_source server, and the spots around its centre as markers; a
 * tap on a marker opens the spot's detail. The mode (observations, forecast, radar...) is shared
 * by every instance.
 */
public class UniversalMapFragment extends Fragment {
    /** Set by the host when the map is to read map_type, map_overlay and map_location again. */
    public static boolean sLoadNewSettings;
    /** Set while the map shows settings changed on it and not yet kept; the menu then asks first. */
    public static boolean sSettingsChanged;
    public static String activeProfileName;
    /**
     * Shared by all instances: in showLayers, 5, 6 and 7 pick the radar, clouds and sst imagery,
     * and any other mode shows mapOverlay.
     */
    private static int sMode;

    private static final int DEFAULT_ZOOM = 10;

    private MapView mapView;
    private TilesOverlay imagery;
    private ItemizedIconOverlay<OverlayItem> markers;
    /** The spots of the markers, in the markers' order. */
    private final List<Spot> spots = new ArrayList<>();
    private String mapType;
    private String mapOverlay;
    private String mapLocation;
    /**
     * Cleared by the host to stop moved() from saving the centre and searching.
     */
    private boolean shouldUpdateOnScroll = true;
    /**
     * When true, a new view centres on the stored position rather than lastSearch, and
     * refreshLastSearch recentres.
     */
    private boolean shouldCenter = true;
    /** The spot of the last search (searchNearby), centred on when the map shows. */
    private Spot searchedSpot;
    /** Where the spots were last searched, and the zoom then. */
    private GeoPoint lastSearch;
    /**
     * The zoom applied whenever search centres: storedPosition sets it from last_zoom, and moved()
     * sets it from the map.
     */
    private int zoom = DEFAULT_ZOOM;

    public static UniversalMapFragment instance(int mode) {
        // Set before the fragment exists and shared, so this also changes the mode of any instance
        // already shown.
        sMode = mode;
        return new UniversalMapFragment();
    }

    public static int getMode() {
        return sMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        loadSettings();
        mapView = new MapView(context, 256, new ResourceProxyImpl(context), new MapTileProviderBasic(context, layer(mapType)));
        mapView.setMultiTouchControls(true);
        markers = new ItemizedIconOverlay<>(new ArrayList<OverlayItem>(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
                // The tap index matches spots because showSpots adds markers and spots in the same
                // loop and order.
                intent.putExtra("key_spot_bundle", spots.get(index));
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        }, mapView.getResourceProxy());
        // Markers go in before showLayers, which inserts the imagery at index 0, so the markers
        // are drawn above it.
        mapView.getOverlays().add(markers);
        showLayers();

        // For the first centring, a searched spot wins. Otherwise the map uses the stored position
        // when told to centre or when there is no earlier search, as on first show. Otherwise a
        // view rebuilt for this same instance returns to lastSearch.
        if (searchedSpot != null) {
            search(new GeoPoint(searchedSpot.getLatitude(), searchedSpot.getLongitude()), true);
        } else if (shouldCenter || lastSearch == null) {
            search(storedPosition(), true);
        } else {
            search(lastSearch, true);
        }
        // Moving the map searches again around its new centre, which becomes the stored position.
        mapView.setMapListener(new DelayedMapListener(new MapAdapter() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return moved();
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return moved();
            }
        }, 500));
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks still pending, such as a spot answer or the delayed map listener, find mapView
        // null and stop; markers are rebuilt with the next view.
        mapView = null;
        imagery = null;
    }

    /** Switches the shown map to the mode's imagery, with the settings read again if the host asks. */
    public void setMode(int mode) {
        sMode = mode;
        // Settings are read again only when the host set the flag, and loadSettings clears it, so
        // later mode changes reuse them.
        if (sLoadNewSettings) {
            loadSettings();
        }
        if (mapView != null) {
            showLayers();
        }
    }

    /**
     * Centres on the spot of the last search (pref search_parameter_spotid, which the spot
     * screens keep and the others set to "null") when it is stored, and answers whether it did.
     */
    public boolean searchNearby(Intent intent) {
        Context context = CalvaRixApplication.getInstance();
        // The "null" default, or any text that is not a number, makes parseInt throw
        // NumberFormatException, which ends as no spot and false.
        String spotId = PreferenceManager.getDefaultSharedPreferences(context).getString("search_parameter_spotid", "null");
        try {
            searchedSpot = RequestManager.getInstance(context).getSpotById(Integer.parseInt(spotId));
        } catch (NumberFormatException e) {
            searchedSpot = null;
        }
        // searchedSpot is replaced on every call, so a failed lookup forgets an earlier spot.
        // Without a view, onCreateView centres on the spot later.
        if (searchedSpot == null) {
            return false;
        }
        if (mapView != null) {
            search(new GeoPoint(searchedSpot.getLatitude(), searchedSpot.getLongitude()), true);
        }
        return true;
    }

    public void setShouldUpdateOnScroll(boolean shouldUpdateOnScroll) {
        this.shouldUpdateOnScroll = shouldUpdateOnScroll;
    }

    public void setShouldCenter(boolean shouldCenter) {
        this.shouldCenter = shouldCenter;
    }

    /** Loads the spots of the last search again, and centres there if the map should centre. */
    public void refreshLastSearch() {
        if (mapView != null && lastSearch != null) {
            search(lastSearch, shouldCenter);
        }
    }

    /**
     * Asks whether to keep the map settings changed on the map: kept, they become the settings;
     * discarded, the map shows the settings again. Opened from the menu, the host then goes on
     * with the held-back menu tap.
     */
    public void showSaveMapDialog(final boolean fromMenu) {
        // The dialog can't be cancelled, so the user must keep or drop, and choiceMade always
        // runs.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_map_title)
                .setMessage(R.string.save_map_message)
                .setCancelable(false)
                .setPositiveButton(R.string.save_map_keep, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously; only type and overlay are written, not
                        // map_location.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putString("map_type", mapType).putString("map_overlay", mapOverlay).commit();
                        choiceMade(fromMenu);
                    }
                })
                .setNegativeButton(R.string.save_map_drop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the stored type and overlay again and redraws, undoing the unsaved
                        // ones.
                        loadSettings();
                        showLayers();
                        choiceMade(fromMenu);
                    }
                })
                .show();
    }

    private void choiceMade(boolean fromMenu) {
        // Cleared on both answers. The host is told only when the dialog came from the menu and
        // the host implements ISaveMapDialogListener.
        sSettingsChanged = false;
        if (fromMenu && getActivity() instanceof ISaveMapDialogListener) {
            ((ISaveMapDialogListener) getActivity()).onChoiceMade();
        }
    }

    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        // With nothing stored, the defaults are a satellite base, no overlay and map_location "1",
        // which makes storedPosition use the last location.
        mapType = prefs.getString("map_type", "satellite");
        mapOverlay = prefs.getString("map_overlay", "none");
        mapLocation = prefs.getString("map_location", "1");
        sLoadNewSettings = false;
    }

    /** The last location (prefs last_lat, last_lon, last_zoom) when the map shows it, else 0,0. */
    private GeoPoint storedPosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        // Any other map_location starts at 0,0 and leaves zoom as it was.
        if (!"1".equals(mapLocation)) {
            return new GeoPoint(0, 0);
        }
        zoom = prefs.getInt("last_zoom", DEFAULT_ZOOM);
        return new GeoPoint(prefs.getFloat("last_lat", 0), prefs.getFloat("last_lon", 0));
    }

    /** Shows the base map of the map type and over it the mode's imagery, or else the chosen overlay. */
    private void showLayers() {
        mapView.setTileSource(layer(mapType));
        // For example, sMode 6 gives "clouds" whatever mapOverlay is, while sMode 2 with
        // map_overlay "none" gives no imagery.
        String overlay = sMode == 5 ? "radar" : sMode == 6 ? "clouds" : sMode == 7 ? "sst" : mapOverlay;
        // The old imagery is detached first, so switching modes back and forth never stacks
        // layers.
        if (imagery != null) {
            mapView.getOverlays().remove(imagery);
            imagery.onDetach(mapView);
            imagery = null;
        }
        if (!"none".equals(overlay)) {
            MapTileProviderBasic provider = new MapTileProviderBasic(getActivity(), layer(overlay));
            // Lets tiles from this separate provider trigger the map's redraw when they arrive.
            provider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
            imagery = new TilesOverlay(provider, mapView.getResourceProxy());
            imagery.setLoadingBackgroundColor(Color.TRANSPARENT);
            imagery.setLoadingLineColor(Color.TRANSPARENT);
            mapView.getOverlays().add(0, imagery);
        }
        mapView.invalidate();
    }

    /** The server's tile layer of that name (res/values/server.xml). */
    private ITileSource layer(String name) {
        // Each layer has its own source name, zoom 0 to 18 and 256-pixel PNG tiles. For example,
        // "radar" loads from the tile_source string followed by "radar/".
        return new XYTileSource("calvarix-" + name, ResourceProxy.string.unknown, 0, 18, 256, ".png",
                getString(R.string.tile_source) + name + "/");
    }

    private boolean moved() {
        // Returning false leaves the event unhandled and skips saving and searching, either once
        // the view is gone or while the host has turned updates off.
        if (mapView == null || !shouldUpdateOnScroll) {
            return false;
        }
        // Positions are in microdegrees; dividing by 1E6 gives degrees, so 52500000 becomes 52.5.
        GeoPoint centre = new GeoPoint(mapView.getMapCenter().getLatitudeE6(), mapView.getMapCenter().getLongitudeE6());
        zoom = mapView.getZoomLevel();
        PreferenceUtils.saveLatLonPreference(getActivity(), centre.getLatitudeE6() / 1E6, centre.getLongitudeE6() / 1E6, zoom);
        // false here: the map is already at this point, so only the spots are loaded.
        search(centre, false);
        return true;
    }

    /** Asks for the spots around a point and shows them as markers, centring there first if asked. */
    private void search(GeoPoint point, boolean centre) {
        // Recorded before the request is sent, so refreshLastSearch and a rebuilt view reuse this
        // point even if no answer comes.
        lastSearch = point;
        if (centre) {
            // When the point came from storedPosition, that argument was evaluated first, so zoom
            // already holds last_zoom here.
            mapView.getController().setZoom(zoom);
            mapView.getController().setCenter(point);
        }
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6,
                new SpotSetRequest.IOnSpotSetRequestListener() {
                    @Override
                    public void onSpotsLoaded(List<Spot> loaded) {
                        // The answer can arrive after onDestroyView; it is then dropped.
                        if (mapView != null) {
                            showSpots(loaded);
                        }
                    }

                    @Override
                    public void onSpotLoadFailed() {
                    }

                    @Override
                    public void onInfoLoaded(double[] info) {
                    }

                    @Override
                    public void onSpotMarkerLoaded(Spot spot) {
                    }
                });
    }

    private void showSpots(List<Spot> loaded) {
        // Markers and spots are cleared and refilled together to keep their indexes matched.
        markers.removeAllItems();
        spots.clear();
        MarkerDrawable painter = new MarkerDrawable();
        for (Spot spot : loaded) {
            OverlayItem item = new OverlayItem(String.valueOf(spot.getSpotId()), spot.getName(), spot.getWindDesc(),
                    new GeoPoint(spot.getLatitude(), spot.getLongitude()));
            item.setMarker(painter.getDrawableForList(getActivity(), spot));
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            markers.addItem(item);
            spots.add(spot);
        }
        mapView.invalidate();
    }
}
