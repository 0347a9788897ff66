/*
 * Declares a TextView subclass whose only constructor, the two-argument one layout inflation
 * calls, hands straight to TextView.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The TextView that the layouts name; it keeps the theme's font. */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
