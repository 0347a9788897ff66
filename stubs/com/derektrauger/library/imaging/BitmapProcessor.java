package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Stand-in for the BitmapProcessor of an imaging library, written from SlidingMenuFragment's
 * calls: it rounds the corners of a picture (the menu's avatar).
 */
public class BitmapProcessor {

    private final Context context;

    public BitmapProcessor(Context context) {
        this.context = context;
    }

    /** A copy of the drawable's bitmap whose corners are cut to the radius (pixels), left clear. */
    public BitmapDrawable getRoundedCorners(BitmapDrawable drawable, int radius) {
        Bitmap source = drawable.getBitmap();
        Bitmap rounded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return new BitmapDrawable(context.getResources(), rounded);
    }
}
