/*
 * Adds nothing to ScrollView beyond its two constructors, so it scrolls and lays out exactly as a
 * plain ScrollView.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView that holds a scrolling forecast table.
 */
public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
