package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;

/**
 * A TextView drawn in the font its layout names with app:fontAsset (a path under assets/);
 * without one it keeps the theme's font.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this, attrs);
    }

    /** Sets the font named by the view's fontAsset attribute; the application loads each font once. */
    static void applyTypeface(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.TypefacedView);
        String path = a.getString(R.styleable.TypefacedView_fontAsset);
        a.recycle();
        if (path == null) {
            return;
        }
        view.setTypeface(CalvaRixApplication.getTypeface(view.getContext(), path));
    }
}
