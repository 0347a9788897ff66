package com.calvarix.android;

import android.content.Context;
import android.widget.RemoteViews;

/** Builds the views of a home-screen widget for its spot. */
// TODO("Home-screen widgets ..."): placeholder so StartActivity's build can link
// CalvaRixWidgetProvider and WidgetUpdateService; replaced by that issue.
public class WidgetBuilder {
    public WidgetBuilder(Context context) {
    }

    public RemoteViews buildWidget(int widgetId, int spotId) {
        return null;
    }
}
