/*
 * Decodes the map arrow resource and returns it turned by the spot's wind direction, as a drawable
 * for a list row.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.calvarix.android.data.Spot;

/**
 * A spot's wind marker: the map arrow turned to the direction the spot's wind comes from.
 */
public class MarkerDrawable {

    /** The marker for a list row; a spot without observations (or none) gets the arrow unturned. */
    public BitmapDrawable getDrawableForList(Context context, Spot spot) {
        Bitmap arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_arrow);
        // A null spot gives 0 degrees, the arrow as drawn. A new bitmap is decoded on every call.
        float degrees = spot != null ? spot.getWindDirectionDeg() : 0;
        return new BitmapDrawable(context.getResources(), ForecastTableView.rotate(arrow, degrees));
    }
}
