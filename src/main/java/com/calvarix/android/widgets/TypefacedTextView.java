package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvarix.android.R;

import java.util.HashMap;

/**
 * A TextView drawn in the font its layout names with app:fontAsset (a path under assets/);
 * without one it keeps the theme's font.
 */
public class TypefacedTextView extends TextView {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this, attrs);
    }

    /** Sets the font named by the view's fontAsset attribute; each font is loaded once. */
    static void applyTypeface(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.TypefacedView);
        String path = a.getString(R.styleable.TypefacedView_fontAsset);
        a.recycle();
        if (path == null) {
            return;
        }
        // TODO("The whole app compiles and starts"): CalvaRixApplication.getTypeface(context, path)
        // holds the same cache; use it once that class is in the build.
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(view.getContext().getAssets(), path);
            typefaces.put(path, typeface);
        }
        view.setTypeface(typeface);
    }
}
