package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingClientStateListener, as SignUpActivityIAP implements it. */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
