package com.calvarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the widget alarm's refresh broadcast. */
// TODO("Home-screen widgets ..."): placeholder so StartActivity's build can link
// CalvaRixWidgetProvider; replaced by that issue.
public class WidgetUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
