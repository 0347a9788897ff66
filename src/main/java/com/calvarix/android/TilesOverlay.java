package com.calvarix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.MyMath;
import org.osmdroid.views.util.Mercator;

/**
 * Map overlay that draws tiles from an osmdroid tile provider on top of a MapView.
 */
public class TilesOverlay extends Overlay {
    private static final boolean DEBUGMODE = false;

    protected final Paint mPaint = new Paint();

    protected final MapTileProviderBase mTileProvider;

    public TilesOverlay(final MapTileProviderBase aTileProvider, final ResourceProxy pResourceProxy) {
        // A null provider is rejected here, because every other method calls into it.
        if (aTileProvider == null) {
            throw new IllegalArgumentException("You must pass a valid tile provider to the "
                    + "tiles overlay.");
        }
        mTileProvider = aTileProvider;
    }

    public TilesOverlay(final MapTileProviderBase aTileProvider, final Context ctx) {
        this(aTileProvider, new DefaultResourceProxyImpl(ctx));
    }

    /*
     * Sets the alpha of the overlay's paint.
     */
    public void setAlpha(final int a) {
        mPaint.setAlpha(a);
    }

    /**
     * Gets the minimum zoom level this tile provider can provide
     *
     * @return the minimum zoom level
     */
    public int getMinimumZoomLevel() {
        return mTileProvider.getMinimumZoomLevel();
    }

    /**
     * Gets the maximum zoom level this tile provider can provide
     *
     * @return the maximum zoom level
     */
    public int getMaximumZoomLevel() {
        return mTileProvider.getMaximumZoomLevel();
    }

    /**
     * Whether to use the network connection if it's available.
     */
    public boolean useDataConnection() {
        return mTileProvider.useDataConnection();
    }

    /**
     * Set whether to use the network connection if it's available.
     *
     * @param aMode if true use the network connection if it's available. if false don't use the
     *              network connection even if it's available.
     */
    public void setUseDataConnection(final boolean aMode) {
        mTileProvider.setUseDataConnection(aMode);
    }

    private final Rect mTileRect = new Rect();
    private final Point mTilePos = new Point();

    /**
     * Draws a 5x5 block of tiles around the map center, one zoom level below the map's,
     * with a fixed reduced alpha.
     *
     * @param canvas the canvas to draw on
     * @param osmv   the map view the overlay belongs to
     * @param shadow whether this is the shadow pass
     */
    public void draw(final Canvas canvas, final MapView osmv, final boolean shadow) {
        final Projection pj = osmv.getProjection();

        // One level coarser than the map, so each tile covers twice the map-tile width. At map
        // zoom 1 this is 0, a single world tile.
        int zoomLevel = (osmv.getZoomLevel()) - 1;

        // Draw the tiles!

        final int tileSizePx = mTileProvider.getTileSource().getTileSizePixels();

        // Calculate the amount of tiles needed for each side around the center one.

        final Point centerTile = Mercator.projectGeoPoint(osmv.getMapCenter().getLatitudeE6() / 1000000.,
                osmv.getMapCenter().getLongitudeE6() / 1000000., zoomLevel, new Point(0, 0));

        // Two tiles on each side of the centre tile gives a 5×5 block of 25 tiles.
        final int tileNeededToLeftOfCenter = centerTile.x - 2;
        final int tileNeededToRightOfCenter = centerTile.x + 2;
        final int tileNeededToTopOfCenter = centerTile.y - 2;
        final int tileNeededToBottomOfCenter = centerTile.y + 2;
        // Tiles per axis at this zoom, e.g. 8 at zoom 3.
        final int mapTileUpperBound = 1 << zoomLevel;

        final int numNeeded = (tileNeededToBottomOfCenter - tileNeededToTopOfCenter + 1)
                * (tileNeededToRightOfCenter - tileNeededToLeftOfCenter + 1);
        // Lets the provider's cache hold all 25 tiles for one pass.
        mTileProvider.ensureCapacity(numNeeded);

        // Draw all the MapTiles (from the upper left to the lower right).
        for (int y = tileNeededToTopOfCenter; y <= tileNeededToBottomOfCenter; y++) {
            for (int x = tileNeededToLeftOfCenter; x <= tileNeededToRightOfCenter; x++) {
                // Construct the MapTile to draw.
                // Handle the case where we have a input coordinate that exceeds the world bounds.
                final int tileY = MyMath.mod(y, mapTileUpperBound);
                final int tileX = MyMath.mod(x, mapTileUpperBound);

                final MapTile tile = new MapTile(zoomLevel, tileX, tileY);
                final Drawable currentMapTile = mTileProvider.getMapTile(tile);
                if (currentMapTile != null) {

                    // Translate the MapTile to a pixel position.
                    final GeoPoint gp = new GeoPoint((int) (Mercator.tile2lat(y, zoomLevel) * 1E6),
                            (int) (Mercator.tile2lon(x, zoomLevel) * 1E6));
                    pj.toPixels(gp, mTilePos);
                    // Drawn at the source's native pixel size, not scaled to the map zoom.
                    mTileRect.set(mTilePos.x, mTilePos.y, mTilePos.x + tileSizePx, mTilePos.y
                            + tileSizePx);
                    currentMapTile.setBounds(mTileRect);
                    // Fixed alpha of 99 of 255 on the tile drawable itself. It is independent of
                    // mPaint.
                    currentMapTile.setAlpha(99);
                    currentMapTile.draw(canvas);
                    osmv.invalidate();
                }
            }
        }
    }

    public void clearHash() {
        mTileProvider.clearTileCache();
    }
}
