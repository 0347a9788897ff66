/*
 * Opens the map through the side menu of a started StartActivity and checks it by drawing the
 * MapView into an ARGB bitmap with Robolectric's native graphics, so tiles and markers are judged
 * by pixel colour, not by state alone. start stores a position near four known spots before the
 * app starts, so the map asks for and shows exactly those. awaitSpots waits until the marker
 * overlay holds all four before any test reads markers. onScreen turns a spot's position into view
 * pixels, and share counts what fraction of pixels in a box pass a colour test; together they
 * check that a marker is drawn where its spot is.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.calvarix.android.PreferenceUtils;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.UserSteps;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.function.IntPredicate;

/** The map as the menu opens it, against the stand-in server, drawn into real bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class UniversalMapFragmentTest {
    /** The stand-in server's spots within its search radius of Calva Bay: id, latitude, longitude. */
    private static final double[][] NEAR_CALVA_BAY = {{101, 38.6952, -9.4215}, {102, 38.7105, -9.4870},
            {103, 38.6402, -9.2310}, {104, 38.7801, -9.4988}};

    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void start() throws ReflectiveOperationException {
        // A device sets up its native graphics' JNI tables at start; Robolectric's native runtime
        // does it at the first use, which must not be on an osmdroid tile thread.
        BitmapFactory.decodeFile("src/main/res/drawable/marker_default.png");
        UserSteps.newRun();
        // External storage is reported as mounted before the app starts and the map is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stores spot 101's own coordinates as the saved position, so the map centres there and
        // asks for spots around it.
        PreferenceUtils.saveLatLonPreference(RuntimeEnvironment.getApplication(), 38.6952, -9.4215, 10);
        controller = UserSteps.startApp();
        activity = controller.get();
    }

    private Object root() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    private MapView mapView() {
        // The fragment's own view is expected to be the MapView; another fragment in root fails
        // with a ClassCastException.
        return (MapView) ((UniversalMapFragment) root()).getView();
    }

    @SuppressWarnings("unchecked")
    private ItemizedIconOverlay<OverlayItem> markers() {
        // The first ItemizedIconOverlay found is taken as the spot markers.
        for (Overlay overlay : mapView().getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                return (ItemizedIconOverlay<OverlayItem>) overlay;
            }
        }
        throw new AssertionError("no markers");
    }

    /** The map as the screen shows it. */
    private Bitmap picture() {
        MapView map = mapView();
        Bitmap picture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // A parent view applies a child's scroll offset when it draws that child; calling draw
        // directly skips that, so the canvas is shifted by the negative scroll to show what the
        // screen shows.
        canvas.translate(-map.getScrollX(), -map.getScrollY());
        map.draw(canvas);
        return picture;
    }

    /** Where a point shows on the screen. */
    private Point onScreen(GeoPoint point) {
        Point p = mapView().getProjection().toMapPixels(point, null);
        // Subtracting the scroll and adding half the view size turns map pixels into view pixels;
        // for example a point whose map x equals the scroll x lands at x = 411dp-wide view's
        // middle, width / 2.
        return new Point(p.x - mapView().getScrollX() + mapView().getWidth() / 2, p.y - mapView().getScrollY() + mapView().getHeight() / 2);
    }

    /** The share of the picture's pixels in that colour, within 6 per channel. */
    private static double share(Bitmap picture, int colour) {
        // A pixel matches when each of red, green and blue is within 6 of the colour's; for
        // example red 0x30 against 0x2E differs by 2 and passes that channel.
        return share(picture, 0, 0, picture.getWidth(), picture.getHeight(), pixel ->
                Math.abs(Color.red(pixel) - Color.red(colour)) <= 6 && Math.abs(Color.green(pixel) - Color.green(colour)) <= 6
                        && Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 6);
    }

    private static double share(Bitmap picture, int left, int top, int right, int bottom, IntPredicate test) {
        // The box is half-open, right and bottom excluded, so its width is right - left; a box
        // reaching past the bitmap's edge makes getPixels throw.
        int[] pixels = new int[(right - left) * (bottom - top)];
        picture.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
        // Dividing by a double keeps the fraction; integer division would give 0 for anything
        // under all pixels.
        return Arrays.stream(pixels).filter(test).count() / (double) pixels.length;
    }

    private void awaitSpots() throws InterruptedException {
        assertTrue(root() instanceof UniversalMapFragment);
        // Ready only once the overlay holds as many markers as expected spots, four here.
        await(() -> markers().size() == NEAR_CALVA_BAY.length);
    }

    @Test
    public void windObservationsShowTheSpotsNearTheStoredPositionOverTheServersTiles() throws Exception {
        // Row index 2 opens the wind observations map.
        UserSteps.tapMenuRow(activity, 2);
        awaitSpots();

        // Tiles: the default map type's (satellite) base map fills the screen once it is in.
        await(() -> share(picture(), 0xFF2E4A3A) > 0.8);
        Bitmap picture = picture();
        for (double[] spot : NEAR_CALVA_BAY) {
            OverlayItem item = null;
            for (int i = 0; i < markers().size(); i++) {
                // Matches the marker whose uid is the spot id as an integer string, for example
                // 101.0 gives "101"; with no match item stays null and the next line fails.
                item = markers().getItem(i).getUid().equals(String.valueOf((int) spot[0])) ? markers().getItem(i) : item;
            }
            assertEquals(new GeoPoint(spot[1], spot[2]), item.getPoint());
            // The marker painter's blue arrow shows where the spot is.
            Point p = onScreen(item.getPoint());
            // In a 12 by 12 pixel box around the spot, more than 10% of pixels must be strong blue
            // with little red.
            assertTrue("marker " + item.getUid(), share(picture, p.x - 6, p.y - 6, p.x + 6, p.y + 6,
                    pixel -> Color.blue(pixel) > 140 && Color.red(pixel) < 40) > 0.1);
        }
    }

    @Test
    public void tappingAMarkerOpensThatSpotsDetail() throws Exception {
        UserSteps.tapMenuRow(activity, 2);
        awaitSpots();
        // The map is drawn once before positions are read, as the screen would have been before a
        // user tapped it.
        picture();
        OverlayItem item = markers().getItem(2);
        Point p = onScreen(item.getPoint());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a single tap on marker item 2.
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The started detail screen must carry the tapped spot, matched by its id.
        assertEquals(item.getUid(), String.valueOf(((Spot) detail.getParcelableExtra("key_spot_bundle")).getSpotId()));
    }

    @Test
    public void radarRowShowsTheRadarTilesAndHighlightsItsRow() throws Exception {
        SlidingMenuFragment menu = (SlidingMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sliding_root);
        // Clicks through the menu adapter with the radar item's id instead of tapping a row by
        // index.
        menu.getAdapter().doClick(new SideMenuItem().setId(SideMenuItem.RADAR_PRECIPITATION_ID), false);
        shadowOf(Looper.getMainLooper()).idle();
        awaitSpots();

        assertEquals(5, UniversalMapFragment.getMode());
        // The selected menu item is saved in preferences, which is how its row stays highlighted.
        assertEquals(SideMenuItem.RADAR_PRECIPITATION_ID,
                PreferenceManager.getDefaultSharedPreferences(activity).getInt("currentSelectedMenuItem", -1));
        // Half-transparent radar green over the satellite base map.
        await(() -> share(picture(), 0xFF178946) > 0.8);
    }

    @Test
    public void returningToTheMapCentresOnTheLastSearchedSpotIfThereIsOne() throws Exception {
        UserSteps.tapMenuRow(activity, 2);
        awaitSpots();
        Intent back = new Intent(activity, StartActivity.class).putExtra("change_fragment_key", "UniversalMapFragment");

        // The searched spot id is stored as a string and read when the map is shown again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("search_parameter_spotid", "103").commit();
        // newIntent delivers the intent to the running activity; change_fragment_key names the
        // fragment to show.
        controller.newIntent(back);
        assertCentre(38.6402, -9.2310);

        // No searched spot ("null", as the other screens leave it): the map stays where it is.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("search_parameter_spotid", "null").commit();
        controller.newIntent(back);
        assertCentre(38.6402, -9.2310);
    }

    private void assertCentre(double lat, double lon) {
        // The centre comes in millionths of a degree, so dividing by 1E6 gives degrees, compared
        // within 0.01 degree.
        assertEquals(lat, mapView().getMapCenter().getLatitudeE6() / 1E6, 0.01);
        assertEquals(lon, mapView().getMapCenter().getLongitudeE6() / 1E6, 0.01);
    }
}
