package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the Mobile Ads SDK's entry point, written from StartActivity's call: no ads. */
public class MobileAds {

    /** Does nothing: there is no ad service. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
