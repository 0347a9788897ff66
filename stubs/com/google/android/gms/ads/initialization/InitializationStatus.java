package com.google.android.gms.ads.initialization;

/** Stand-in for the Mobile Ads SDK's InitializationStatus: only the type StartActivity names. */
public interface InitializationStatus {
}
