/*
 * Caches a picker row's name TextView so it does not have to be looked up again.
 */
package com.calvarix.android;

import android.widget.TextView;

/**
 * The views of one row of the widgets' spot and model pickers, kept as the row's tag.
 */
public class SpotViewHolder {
    public TextView name;
}
