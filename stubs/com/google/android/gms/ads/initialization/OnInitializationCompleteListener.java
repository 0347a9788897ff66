package com.google.android.gms.ads.initialization;

/** Stand-in for the Mobile Ads SDK's OnInitializationCompleteListener, as StartActivity implements it. */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
