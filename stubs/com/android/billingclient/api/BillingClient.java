package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Play Billing's BillingClient (7.x names), written from SignUpActivityIAP's
 * calls. It answers unpaid: it connects, supports subscriptions and offers the subscription
 * android_memberships with a monthly and an annual base plan for each member level, but a launched
 * purchase ends with no purchase (USER_CANCELED), unless a test has called
 * {@link #payNextPurchase()}. Answers come on the main thread.
 */
public class BillingClient {

    /**
     * OK, USER_CANCELED and BILLING_UNAVAILABLE keep the library's numbers, but the others differ:
     * the library has ITEM_ALREADY_OWNED 7, SERVICE_DISCONNECTED -1 and FEATURE_NOT_SUPPORTED -2.
     * So compare codes by these names, never by a number that was stored or logged.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 4;
        public static final int FEATURE_NOT_SUPPORTED = 5;
        public static final int ITEM_NOT_OWNED = 6;
        public static final int ITEM_UNAVAILABLE = 7;
        public static final int NETWORK_ERROR = 8;
        public static final int SERVICE_DISCONNECTED = 9;
        public static final int SERVICE_UNAVAILABLE = 10;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private static final String MEMBERSHIPS = "android_memberships";
    /** The memberships' base plans and their prices in micros of a US dollar. */
    private static final String[] BASE_PLANS = {
            "android-plus-monthly", "android-plus-annual", "android-pro-monthly",
            "android-pro-annual", "android-gold-monthly", "android-gold-annual"};
    private static final long[] PRICES = {2990000, 29990000, 5990000, 59990000, 9990000, 99990000};

    private static boolean payNext;

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For a test's own use only: the next purchase launched is paid, and then owned. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds without any check, whereas the library's build throws IllegalArgumentException
         * when no listener is set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK on a later turn of the main loop and never calls
     * onBillingServiceDisconnected, whereas the library binds to the Play Store service, which can
     * fail or drop.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** Answers the asked products that are on sale: only android_memberships, a subscription. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (MEMBERSHIPS.equals(product.productId) && ProductType.SUBS.equals(product.productType)) {
                found.add(memberships());
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** Answers the subscriptions bought through this client. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = ProductType.SUBS.equals(params.productType)
                ? new ArrayList<>(owned) : new ArrayList<Purchase>();
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /** The purchase ends unpaid (USER_CANCELED, no purchase), unless a test paid it beforehand. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (payNext) {
            payNext = false;
            final Purchase purchase = new Purchase(Purchase.PurchaseState.PURCHASED);
            owned.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    private static ProductDetails memberships() {
        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        for (int i = 0; i < BASE_PLANS.length; i++) {
            String price = String.format(Locale.US, "$%.2f", PRICES[i] / 1e6);
            offers.add(new ProductDetails.SubscriptionOfferDetails(BASE_PLANS[i], BASE_PLANS[i] + ":base",
                    new ProductDetails.PricingPhase(PRICES[i], price)));
        }
        return new ProductDetails(offers);
    }
}
