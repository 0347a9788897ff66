package com.calvarix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button drawn in the font its layout names with app:fontAsset, like TypefacedTextView. */
public class TypefacedButton extends Button {

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedTextView.applyTypeface(this, attrs);
    }
}
