/*
 * Declares a Button subclass whose only constructor, the two-argument one layout inflation calls,
 * hands straight to Button.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The Button that the layouts name; it keeps the theme's font. */
public class TypefacedButton extends Button {

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
