/*
 * Two stateless helpers: a network check through ConnectivityManager and a bitmap rotation that
 * returns a new drawable.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small static helpers shared by screens and widgets.
 */
public class Util {

    /** True when the device has a connected network. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A copy of the bitmap turned clockwise by the given degrees about its centre. */
    public static BitmapDrawable rotateBitmap(Bitmap src, int degrees) {
        Matrix matrix = new Matrix();
        // Turning about the centre keeps the image centred. At angles that are not multiples of
        // 90, createBitmap returns a larger bitmap, and a 45-degree turn of a square makes each
        // side about 1.41 times as long.
        matrix.postRotate(degrees, src.getWidth() / 2f, src.getHeight() / 2f);
        return new BitmapDrawable(null, Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true));
    }
}
