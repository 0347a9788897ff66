/*
 * Presents a membership sign-up screen that lists plus, pro and gold subscription plans with
 * prices and trial labels from Google Play Billing, and starts a purchase when a plan button is
 * tapped. onCreate loads cached membership and feature lists from shared preferences, or fetches
 * them with GetMembershipTask, and either path ends in setUpOffers. setUpOffers connects the
 * BillingClient, queries the single subscription product and fills the buttons on the main thread.
 * A tap calls purchaseProduct, which launches the billing flow directly for a real member, or
 * first creates a generated free account and lets mHandler launch the flow once the account
 * exists. Completed purchases reach purchasesUpdatedListener, which re-queries owned subscriptions
 * so that purchasesResponseListener can keep the account, ask for a real email if needed, and
 * finish; otherwise onDestroy deletes the current account when its username has exactly one @.
 */
package com.calvarix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.DeleteAccountRequest;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the IAuthentificationListener, but its login and logout callbacks below are empty;
 * the real work is driven by view clicks, the billing callbacks and the two Handlers.
 */
public class SignUpActivityIAP extends CalvaRixActivity
        implements IAuthentificationListener {

    /**
     * Static cache of membership levels shared by every instance; onCreate replaces it with an
     * empty list or the cached JSON, and GetMembershipTask refills it on a background thread.
     */
    public static ArrayList<Membership> membershipItems;
    /**
     * Static list of features, loaded the same way as membershipItems: from cached JSON in
     * onCreate or by GetMembershipTask.
     */
    public static ArrayList<Features> featureItems;

    /**
     * Six plan buttons, one per tier and billing period; their click listeners are attached only
     * once product details arrive, so taps before that do nothing.
     */
    private RelativeLayout buyPlusMonthly, buyPlusAnnually, buyProMonthly, buyProAnnually, buyGoldMonthly, buyGoldAnnually, createFreeAccount, restoreBtn;
    /**
     * Price and trial labels matching the six buttons; setUpOffers writes a formatted price with a
     * /month or /year suffix and shows or hides each trial label.
     */
    private TextView buyPlusMonthlyPrice, buyPlusMonthlyTrial, buyPlusAnnualPrice, buyPlusAnnualTrial,
            buyProMonthlyPrice, buyProMonthlyTrial, buyProAnnualPrice, buyProAnnualTrial, buyGoldMonthlyPrice, buyGoldMonthlyTrial, buyGoldAnnualPrice, buyGoldAnnualTrial;
    private RelativeLayout freeLearnMore, plusLearnMore, proLearnMore, goldLearnMore;
    private CardView trialBanner;
    /**
     * Levels matched by case-insensitive name (plus, pro, gold) from membershipItems, both in
     * onCreate and in GetMembershipTask; each stays null when no entry has that name.
     */
    private Membership plusMembership, proMembership, goldMembership;
    /**
     * Kept so onDestroy can cancel the fetch, which makes onPostExecute skip setUpOffers.
     */
    private GetMembershipTask task;
    private Context context;
    private ProgressBar spinner;
    private String userId;
    private Animation moveToTop;
    private ImageView halfScreen;
    private ScrollView viewWrapper;
    /**
     * Offers grouped by tier according to whether the base plan id contains plus, pro or gold;
     * rebuilt on every product-details response and read later by the button listeners.
     */
    private List<ProductDetails.SubscriptionOfferDetails> plusProducts, proProducts, goldProducts;
    private List<ProductDetails> allProducts;
    /**
     * Member-level ids, stored as strings, that GetMembershipTask collects for three particular
     * feature ids and saves as comma-joined strings.
     */
    private ArrayList<String> sstArrayList, chartsArrayList, adsArrayList;
    /**
     * Product and offer chosen by the last tap; purchaseProduct sets it, and mHandler reuses it
     * after a free account is created, so it must be set before that account request returns.
     */
    private ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;

    /**
     * Trial flags per plan, set true when any offer for that exact base plan id has a pricing
     * phase costing zero micros; only code setting them to true is present, so a trial seen once
     * stays flagged while the Activity lives.
     */
    Boolean plusMonthlyHasOffer = false,
            plusAnnualHasOffer = false,
            proMonthlyHasOffer = false,
            proAnnualHasOffer = false,
            goldMonthlyHasOffer = false,
            goldAnnualHasOffer = false;

    /**
     * Built in onCreate with purchasesUpdatedListener; setUpOffers opens the connection, and every
     * query and purchase launch goes through this instance.
     */
    private BillingClient billingClient;
    /**
     * Guards onDestroy: it stays false until purchasesResponseListener sees a PURCHASED
     * subscription, and while it is false the current account is deleted when the screen is
     * destroyed.
     */
    private Boolean doNotCancel;

    /**
     * Builds the billing client, binds views, hides the content until prices load, and chooses
     * between cached and fetched membership data; every path that has membership data ends in
     * setUpOffers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_iap);
        // Pending purchases are enabled for one-time products only, while this screen queries and
        // launches subscriptions.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // mTitle and mLogo come from CalvaRixActivity; the logo hidden here is made visible again
        // in onDestroy.
        mTitle.setText("Membership");
        mLogo.setVisibility(View.GONE);
        context = this;
        // Reset for each instance, so a new screen starts with account deletion armed until a
        // purchase completes.
        doNotCancel = false;
        // Fresh empty lists, replaced just below by checkMemberships and checkFeatures when the
        // preferences hold cached JSON.
        membershipItems = new ArrayList<>();
        featureItems = new ArrayList<>();
        buyPlusMonthly = findViewById(R.id.iap_plus_monthly_button);
        buyPlusAnnually = findViewById(R.id.iap_plus_annual_button);
        buyProMonthly = findViewById(R.id.iap_pro_monthly_button);
        buyProAnnually = findViewById(R.id.iap_pro_annual_button);
        buyGoldMonthly = findViewById(R.id.iap_gold_monthly_button);
        buyGoldAnnually = findViewById(R.id.iap_gold_annual_button);

        buyPlusMonthlyPrice = findViewById(R.id.iap_plus_monthly_button_price_text);
        buyPlusMonthlyTrial = findViewById(R.id.iap_plus_monthly_button_free_trial);
        buyPlusAnnualPrice = findViewById(R.id.iap_plus_annual_button_price_text);
        buyPlusAnnualTrial = findViewById(R.id.iap_plus_annual_button_free_trial);
        buyProMonthlyPrice = findViewById(R.id.iap_pro_monthly_button_price_text);
        buyProMonthlyTrial = findViewById(R.id.iap_pro_monthly_button_free_trial);
        buyProAnnualPrice = findViewById(R.id.iap_pro_annual_button_price_text);
        buyProAnnualTrial = findViewById(R.id.iap_pro_annual_button_free_trial);
        buyGoldMonthlyPrice = findViewById(R.id.iap_gold_monthly_button_price_text);
        buyGoldMonthlyTrial = findViewById(R.id.iap_gold_monthly_button_free_trial);
        buyGoldAnnualPrice = findViewById(R.id.iap_gold_annual_button_price_text);
        buyGoldAnnualTrial = findViewById(R.id.iap_gold_annual_button_free_trial);

        freeLearnMore = findViewById(R.id.iap_free_learn_more);
        plusLearnMore = findViewById(R.id.iap_plus_learn_more);
        proLearnMore = findViewById(R.id.iap_pro_learn_more);
        goldLearnMore = findViewById(R.id.iap_gold_learn_more);

        createFreeAccount = findViewById(R.id.iap_free_button);
        // Opens the free sign-up screen without finishing this one, so pressing back returns to
        // the plans.
        createFreeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FreeSignUpActivity.class);
                startActivity(i);

            }
        });

        restoreBtn = findViewById(R.id.iap_restore_button);
        // Sends the user through ACTION_VIEW to the store's subscription management page for this
        // app; this listener does not query existing purchases itself.
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = "https://play.google.com/store/account/subscriptions?sku=android_memberships&package=com.calvarix.android";
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });

        // The trial banner, hero image and scroll wrapper stay hidden until setUpOffers has prices
        // to show, and then appear together with the fade-in animation.
        trialBanner = findViewById(R.id.iap_trial_banner);
        trialBanner.setVisibility(View.GONE);
        halfScreen = findViewById(R.id.iap_hero_image);
        halfScreen.setVisibility(View.GONE);
        spinner = findViewById(R.id.DetailSpinningWheel);
        viewWrapper = findViewById(R.id.iap_view_wrapper);
        viewWrapper.setVisibility(View.GONE);
        // Loaded once and started on viewWrapper when the prices are shown.
        moveToTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);

        // Created once per Activity and appended to by GetMembershipTask as it walks the features.
        sstArrayList = new ArrayList<>();
        chartsArrayList = new ArrayList<>();
        adsArrayList = new ArrayList<>();

        // Created empty here and cleared again in each product-details response before regrouping.
        plusProducts = new ArrayList<>();
        proProducts = new ArrayList<>();
        goldProducts = new ArrayList<>();

        // Cached JSON from preferences takes priority over the empty defaults above; the network
        // fetch below runs only when the cache gives no memberships.
        checkMemberships();
        checkFeatures();

        // Cached path: the tiers are resolved by name here because GetMembershipTask, which
        // otherwise does this, does not run.
        if (membershipItems != null && !membershipItems.isEmpty()) {
            for (int i = 0; i < membershipItems.size(); i++) {
                Membership membership = membershipItems.get(i);
                if (membership.getName().equalsIgnoreCase("plus")) {
                    plusMembership = membership;
                } else if (membership.getName().equalsIgnoreCase("pro")) {
                    proMembership = membership;
                } else if (membership.getName().equalsIgnoreCase("gold")) {
                    goldMembership = membership;
                }
            }
            // Called on the main thread straight from onCreate, since no fetch is needed.
            setUpOffers();
        } else {
            // Fetch path: the task runs on the shared thread pool and calls setUpOffers from
            // onPostExecute; its result value goes unused, because the task fills the static lists
            // and tier fields directly.
            UrlBuilder url = new UrlBuilder(this, "/wxengine/rest/member/getProducts");
            task = new GetMembershipTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        // Logged on both paths, before any price has loaded.
        AnalyticsHelper.getInstance().logScreenEvent("Membership", "Membership", null, null, this);
        AnalyticsHelper.getInstance().logScreenView("Membership", this);
    }


    /**
     * Handles the answer to the query started in handlePurchase; it may run off the main thread,
     * so dialog and toast work is posted to the main looper, while doNotCancel and the preference
     * flag are written directly.
     */
    private PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            // A failed query or an empty list does nothing, and the screen stays open.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null
                    && !purchases.isEmpty()) {
                // Only the first completed purchase is handled
                for (Purchase purchase : purchases) {
                    // Pending or unspecified purchases are skipped, so a purchase still awaiting
                    // payment neither keeps the account nor closes the screen.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    // Set first so that onDestroy, triggered by the finish calls below, no longer
                    // deletes the account that now owns the subscription.
                    doNotCancel = true;
                    // commit writes synchronously, so the flag is stored before the screen can
                    // finish; within this class refresh_settings is written only here and in
                    // cancelFreeAccount.
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                            .edit()
                            .putBoolean("refresh_settings", true)
                            .commit();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // temp_email holds the generated username saved by mHandler after an
                            // on-the-fly free account; that username is built by purchaseProduct
                            // around a fixed domain containing the text tested next, so these
                            // buyers are asked for a real address.
                            String tempUser = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temp_email", "");
                            // Members who signed up with their own address do not match and go to
                            // the thank-you toast instead.
                            if (tempUser.contains("android")) {
                                // Pop up
                                final Dialog newEmailDialog = new Dialog(SignUpActivityIAP.this);
                                // Every way out of this dialog ends in finish: the two buttons
                                // call it directly, and the dismiss and cancel listeners below
                                // call it for back presses and outside taps.
                                newEmailDialog.setContentView(R.layout.update_email_dialog);
                                newEmailDialog.setCancelable(true);
                                newEmailDialog.setTitle("Enter Email");
                                // POSITIVE BUTTON
                                View mutePosBtn = newEmailDialog.findViewById(R.id.UpdateDialogPositiveButton);
                                mutePosBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only emptiness is checked; any non-empty text is sent as
                                        // the new email.
                                        if (((EditText) newEmailDialog.findViewById(R.id.UpdateDialogNewEmail)).getText()
                                                .length() < 1) {
                                            Toast.makeText(SignUpActivityIAP.this, "Invalid email, " +
                                                    "please try again.", Toast.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            newEmailDialog.dismiss();
                                            // Sends the typed email with the generated username as
                                            // the account to change; aHandler finishes the
                                            // Activity on either result code.
                                            RequestManager.getInstance(SignUpActivityIAP.this)
                                                    .updateUserAccount(((EditText) newEmailDialog
                                                    .findViewById(R.id.UpdateDialogNewEmail))
                                                    .getText()
                                                    .toString(), tempUser, "calvarix", aHandler);
                                            // Cleared straight away, before the update result
                                            // arrives, so a later check of temp_email no longer
                                            // finds the generated username.
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SignUpActivityIAP.this)
                                                    .edit();
                                            editor.putString("temp_email", "");
                                            editor.apply();
                                            // finish leads to onDestroy, which leaves the account
                                            // alone because doNotCancel is already true.
                                            SignUpActivityIAP.this.finish();
                                        }
                                    }
                                });

                                // NEGATIVE BUTTON
                                View muteNegBtn = newEmailDialog.findViewById(R.id.UpdateDialogNegativeButton);
                                // Declining leaves temp_email set and the account under its
                                // generated username.
                                muteNegBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((EditText) newEmailDialog.findViewById(R.id.UpdateDialogNewEmail)).setText("");
                                        newEmailDialog.dismiss();
                                        SignUpActivityIAP.this.finish();
                                    }
                                });
                                // Also runs after the buttons call dismiss, so finish can be
                                // reached more than once per close.
                                newEmailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        hideKeyboard(newEmailDialog.findViewById(R.id.UpdateDialogNewEmail));
                                        SignUpActivityIAP.this.finish();
                                    }
                                });
                                newEmailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        hideKeyboard(newEmailDialog.findViewById(R.id.UpdateDialogNewEmail));
                                        SignUpActivityIAP.this.finish();
                                    }
                                });
                                // Keeps the soft keyboard open while the dialog shows, which is
                                // why each close path hides it again.
                                newEmailDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                newEmailDialog.show();
                            } else {
                                // Members who already had an account just get a confirmation, and
                                // the screen closes.
                                Toast.makeText(SignUpActivityIAP.this, "You're in! Thanks for " +
                                        "upgrading to premium membership.", Toast.LENGTH_SHORT)
                                        .show();
                                SignUpActivityIAP.this.finish();
                            }
                        }
                    });
                    // Stops after the first PURCHASED entry, so only one dialog or toast is posted
                    // per query.
                    break;
                }
            }
        }
    };


    /**
     * Receives the result of launchBillingFlow; it does not act on the returned purchases itself
     * but, for each one, starts a fresh query of owned subscriptions through handlePurchase and
     * leaves the decision to purchasesResponseListener.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            Log.d("BILLINGS ", "result " + billingResult + " purchases " + purchases);
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // With several purchases, one query is started per purchase, and each answer
                    // is handled separately by purchasesResponseListener.
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                    break;
                // Cancellation and the error codes below are only logged; the screen stays open
                // and doNotCancel stays false, so the account is still deleted when the screen is
                // destroyed.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.d("billings ", "user canceled");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.d("billings ", "user already owns");
                    break;
                // All the listed codes and any unknown code fall through to the same log line.
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.NETWORK_ERROR:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                default:
                    Log.d("billing ", "purchase error");
                    break;
            }
        }
    };

    /**
     * Cancels a running fetch so that onPostExecute skips setUpOffers, restores the shared logo,
     * and deletes the current account unless a purchase was confirmed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
        mLogo.setVisibility(View.VISIBLE);
        // Comparing the boxed Boolean with false unboxes it; onCreate assigns it before any path
        // can reach here.
        if (doNotCancel == false) {
            // cancelFreeAccount decides for itself whether the user qualifies, so logged-in
            // members reach it too.
            cancelFreeAccount(RequestManager.getInstance(context).getUser());
        }
    }

    /**
     * Adds nothing beyond the superclass; the billing connection is neither paused nor ended here.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stores the three comma-joined level lists under keys matching the parameter names; commit
     * writes synchronously, and callers run it on the task's background thread.
     */
    private void saveFeatureAvailability(String sstArrayList, String adsArrayList, String chartsArrayList) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("sstArrayList", sstArrayList);
        editor.putString("adsArrayList", adsArrayList);
        editor.putString("chartsArrayList", chartsArrayList);
        editor.commit();
    }

    /**
     * Ignores the purchase it is given and asks Billing for all current subscriptions instead, so
     * the decision rests on the full list of owned subscriptions; the answer goes to
     * purchasesResponseListener.
     */
    void handlePurchase(Purchase purchase) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);

    }

    /**
     * Loads membership levels and features from the getProducts endpoint in the background, fills
     * the static lists and tier fields, saves feature availability, and then lets onPostExecute
     * show the offers.
     */
    private class GetMembershipTask extends Request {

        public GetMembershipTask(Context ctx) {
            super(ctx);
        }


        /**
         * A JSONException stops only the section it occurs in: a bad membership array still lets
         * the feature section run, and the reverse also holds. The method always returns null.
         */
        @Override
        protected JSONObject doInBackground(UrlBuilder... builders) {

            // MEMBERS

            try {
                Log.d("MembershipTask", builders[0].getURI().toString());
                // Performs the HTTP request through Request; this response is parsed only for
                // member_level_kits.
                JSONObject jsonObject = super.doInBackground(builders);
                // A missing key throws JSONException before the clear below, so a failed fetch
                // leaves membershipItems as it was.
                JSONArray membershipArray = jsonObject.getJSONArray("member_level_kits");
                Log.d("Membership", membershipArray.toString(4));

                // Delete all if not empty and not null
                try {
                    // Cleared only after the array has parsed; any exception from clear is
                    // swallowed.
                    membershipItems.clear();
                } catch (Exception e) {

                }

                // Each entry needs every listed string field and both arrays; one missing key
                // throws and ends the loop, keeping the memberships added so far.
                for (int i = 0; i < membershipArray.length(); i++) {
                    JSONObject jsonMembership = membershipArray.getJSONObject(i);
                    Membership membership = new Membership();
                    membership.setId(jsonMembership.getString("member_level"));
                    membership.setName(jsonMembership.getString("name"));
                    membership.setShortDescription(jsonMembership.getString("short_desc"));
                    membership.setLongDescription(jsonMembership.getString("long_desc"));
                    membership.setPriceMonth(jsonMembership.getString("price_month"));
                    membership.setPriceMonthFormatted(jsonMembership.getString("price_month_mod"));
                    // The bridge key takes the name, the same value used for tier matching below.
                    membership.setBridgeKey(jsonMembership.getString("name"));

                    JSONArray jsonArrayBullets = jsonMembership.getJSONArray("desc_bullets");

                    // setBullet_points is called once per bullet, in array order.
                    for (int j = 0; j < jsonArrayBullets.length(); j++) {
                        membership.setBullet_points(jsonArrayBullets.getString(j));
                    }

                    JSONArray jsonArrayFeatures = jsonMembership.getJSONArray("feature_ids");
                    for (int j = 0; j < jsonArrayFeatures.length(); j++) {
                        Log.d("CalvaRix", "FeatureID: " + String.valueOf(jsonArrayFeatures.getInt(j)));
                        membership.setFeatureIds(jsonArrayFeatures.getInt(j));
                    }

                    membershipItems.add(membership);
                    // Same name matching as onCreate's cached path; when two entries share a name,
                    // the later one wins.
                    if (membership.getName().equalsIgnoreCase("plus")) {
                        plusMembership = membership;
                    } else if (membership.getName().equalsIgnoreCase("pro")) {
                        proMembership = membership;
                    } else if (membership.getName().equalsIgnoreCase("gold")) {
                        goldMembership = membership;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // FEATURES

            try {
                // A second request to the same URL supplies the features array.
                JSONObject jsonObject = super.doInBackground(builders);
                JSONArray featuresArray = jsonObject.getJSONArray("features");
                Log.d("Features", featuresArray.toString(4));

                // Delete all if not empty and not null
                try {
                    featureItems.clear();
                } catch (Exception e) {

                }

                // For each feature, id, title and description are required, while memberships_str,
                // member_levels and exceptions are optional and each handled in its own try.
                for (int i = 0; i < featuresArray.length(); i++) {
                    JSONObject jsonFeature = featuresArray.getJSONObject(i);
                    Features feature = new Features();
                    feature.setId(jsonFeature.getString("feature_id"));
                    feature.setName(jsonFeature.getString("title"));
                    feature.setDescription(jsonFeature.getString("description"));

                    try {
                        feature.setMembershipsString(jsonFeature.getString("memberships_str"));
                    } catch (Exception e) {

                    }

                    // Each member level listed for feature id 6, 16 or 18 is appended as a string
                    // to the charts, ads or sst list respectively; other features add nothing
                    // here. Example: feature 6 with member_levels [2, 3] adds "2" and "3" to
                    // chartsArrayList.
                    try {
                        for (int j = 0; j < jsonFeature.getJSONArray("member_levels").length(); j++) {
                            Log.d("CalvaRix", jsonFeature.getString("feature_id") + " - " + jsonFeature.getJSONArray("member_levels").getInt(j));
                            if (jsonFeature.getString("feature_id").equalsIgnoreCase("6")) {
                                chartsArrayList.add(String.valueOf(jsonFeature.getJSONArray("member_levels").getInt(j)));
                            } else if (jsonFeature.getString("feature_id").equalsIgnoreCase("16")) {
                                adsArrayList.add(String.valueOf(jsonFeature.getJSONArray("member_levels").getInt(j)));
                            } else if (jsonFeature.getString("feature_id").equalsIgnoreCase("18")) {
                                sstArrayList.add(String.valueOf(jsonFeature.getJSONArray("member_levels").getInt(j)));
                            }
                        }
                    } catch (Exception e) {

                    }

                    // Save Feature Availability
                    String sstCommaString = convertArrayToString(sstArrayList);
                    String adsCommaString = convertArrayToString(adsArrayList);
                    String chartsCommaString = convertArrayToString(chartsArrayList);
                    // Runs after every feature rather than once at the end, so the stored strings
                    // are rewritten on each pass and the last write holds the complete lists.
                    saveFeatureAvailability(sstCommaString, adsCommaString, chartsCommaString);

                    // When exceptions or either of its fields is missing, the feature gets the
                    // text "null" and an empty member level instead of failing.
                    try {
                        JSONObject jsonException = jsonFeature.getJSONObject("exceptions");
                        feature.setExceptionStr(jsonException.getString("exception_str"));
                        feature.setExceptionMemberLevel(jsonException.getString("member_level"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        feature.setExceptionStr("null");
                        feature.setExceptionMemberLevel("");
                    }

                    // Added even when its optional parts failed.
                    featureItems.add(feature);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The return value goes unused; results travel through the static lists and fields.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Skips setUpOffers once onDestroy has cancelled the task, so no billing connection is
            // opened for a destroyed screen.
            if (!isCancelled()) {
                setUpOffers();
            }
        }
    }

    /**
     * Joins the strings with commas by appending a comma after each and then cutting at the last
     * one. Example: ["2", "3"] builds "2,3," and returns "2,3". For an empty list lastIndexOf
     * gives -1, substring throws, the catch prints it, and the unchanged result is returned.
     */
    private String convertArrayToString(ArrayList<String> array) {
        String commaString = "";
        for (int i = 0; i < array.size(); i++) {
            Log.d("CalvaRix", array.get(i).toString());
            commaString += array.get(i).toString() + ",";
        }
        try {
            int lastCommaIndex = commaString.lastIndexOf(",");
            commaString = commaString.substring(0, lastCommaIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return commaString;
    }

    /**
     * Prepares the purchase of one offer, then either launches billing at once for a real member
     * or first creates a generated free account and leaves the launch to mHandler.
     */
    private void purchaseProduct(ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails, String basePlan) {

        String offerToken = subscriptionOfferDetails.getOfferToken();

        // Stored in a field because the deferred launch in mHandler needs the same product and
        // offer token after the account request returns.
        productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
        );

        // No signed-in user is treated as member id -1.
        User user = RequestManager.getInstance(this).getUser();
        if (user != null) {
            userId = user.getMemberId();
        } else {
            userId = "-1";
        }

        Log.d("Billings Member ", "ID "+userId);

        // Both -1 and 0 count as having no real member account.
        if (userId.equals("-1") || userId.equals("0")) {

            // FREE ACCOUNT

            String uniqueID = UUID.randomUUID().toString();
            // The username is a random UUID at a fixed domain, so each attempt creates a new
            // account; mHandler receives the result and, on what 0, launches billing with
            // productDetailsParamsList.
            RequestManager.getInstance(this).createFreeAccount(String.format("%s@android.example", uniqueID), "calvarix", false, mHandler);
        }
        else
        {
            // FULL ACCOUNT

            String uuid = Adjust.getAdid();
            // The member id is Base64-encoded without line breaks for the account id, for example
            // "123" becomes "MTIz"; the Adjust id read on the line above becomes the profile id.
            String obfuscatedAccountId = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .setObfuscatedProfileId(uuid)
                    .build();

            // The outcome arrives later in purchasesUpdatedListener.
            billingClient.launchBillingFlow(this, billingFlowParams);
        }

    }

    /**
     * Deletes the signed-in account when its username splits on @ into exactly two parts, such as
     * name@host; a username with no @ or with several is kept. On success it commits
     * refresh_settings, clears temp_email and finishes; on failure it only logs.
     */
    private void cancelFreeAccount(User user) {
        if(user != null && user.getUsername().split("@").length == 2) {
            RequestManager.getInstance(this).deleteAccount("calvarix", new DeleteAccountRequest.IOnDeleteAccountListener() {
                @Override
                public void onSuccess() {
                    // refresh_settings is committed synchronously while temp_email is written with
                    // apply, matching the purchase path.
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                            .edit()
                            .putBoolean("refresh_settings", true)
                            .commit();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SignUpActivityIAP.this)
                            .edit();
                    editor.putString("temp_email", "");
                    editor.apply();
                    SignUpActivityIAP.this.finish();
                }

                @Override
                public void onFailed() {
                    Log.d("BILLINGS DELETE ", "ERROR ");
                }
            });
        }
    }

    // HANDLERS
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Handles the result of createFreeAccount from purchaseProduct; created during
            // construction on the main thread, so messages arrive there. On what 0 the new user is
            // read, its username is saved as temp_email for the email prompt after purchase, and
            // billing is launched with the offer chosen before the request.
            switch (msg.what) {
                case 0:
                    User user = RequestManager.getInstance(context).getUser();
                    if (user != null) {
                        userId = user.getMemberId();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SignUpActivityIAP.this)
                                .edit();
                        editor.putString("temp_email", user.getUsername());
                        editor.apply();
                    } else {
                        userId = "-1";
                    }

                    // Only -1 blocks the launch here, while purchaseProduct also treats 0 as no
                    // account.
                    if (!userId.equals("-1")) {
                        String uuid = Adjust.getAdid();
                        String obfuscatedAccountId = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(obfuscatedAccountId)
                                .setObfuscatedProfileId(uuid)
                                .build();

                        billingClient.launchBillingFlow(SignUpActivityIAP.this, billingFlowParams);
                    }
                    break;
                case 1:
                    String message = (String) msg.obj;
            }
        }
    };

    /**
     * Handles the result of updateUserAccount from the email dialog; both result codes simply
     * finish the Activity.
     */
    private Handler aHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    SignUpActivityIAP.this.finish();
                    break;

                case 1:
                    SignUpActivityIAP.this.finish();
                    break;
            }
        }
    };

    /**
     * Replaces membershipItems with the list cached as JSON under membershipsArrayList when it
     * exists; without a cached value, the empty list from onCreate stays. No code in this class
     * writes that key.
     */
    private void checkMemberships() {
        Gson gson = new Gson();
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString("membershipsArrayList", null);
        if (json != null) {
            membershipItems = gson.fromJson(json, new TypeToken<ArrayList<Membership>>() {
                    }.getType()
            );
        }
    }

    /**
     * Does the same for featureItems, using featuresArrayList.
     */
    private void checkFeatures() {
        Gson gson = new Gson();
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString("featuresArrayList", null);
        if (json != null) {
            featureItems = gson.fromJson(json, new TypeToken<ArrayList<Features>>() {
                    }.getType()
            );
        }
    }

    /**
     * Shows the not-available layout when there are no memberships; otherwise wires the learn-more
     * buttons, connects billing, queries the subscription product, and fills prices, trial labels
     * and purchase buttons once details arrive.
     */
    private void setUpOffers() {

        if (membershipItems.isEmpty()) {
            Toast.makeText(this, R.string.not_available_now, Toast.LENGTH_LONG).show();
            // No billing connection is opened on this path.
            setContentView(R.layout.empty_layout);
        } else {
            // The four learn-more buttons open MembershipMatrixActivity with the id of entries 0
            // to 3 of membershipItems, so the free, plus, pro and gold buttons follow the order of
            // the server's list, not the name matching used for the tier fields.
            freeLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(SignUpActivityIAP.this, MembershipMatrixActivity.class);
                    i.putExtra("membership_level", membershipItems.get(0).getId());
                    startActivity(i);
                }
            });

            plusLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(SignUpActivityIAP.this, MembershipMatrixActivity.class);
                    i.putExtra("membership_level", membershipItems.get(1).getId());
                    startActivity(i);
                }
            });

            proLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(SignUpActivityIAP.this, MembershipMatrixActivity.class);
                    i.putExtra("membership_level", membershipItems.get(2).getId());
                    startActivity(i);
                }
            });

            goldLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(SignUpActivityIAP.this, MembershipMatrixActivity.class);
                    i.putExtra("membership_level", membershipItems.get(3).getId());
                    startActivity(i);
                }
            });

            // A single subscription product carries every tier; the response's base plan ids tell
            // the tiers apart.
            List<String> subscriptionIds = Arrays.asList("android_memberships");

            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String item : subscriptionIds) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(item)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );
            }

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            // All querying happens inside the setup callback; with any response other than OK
            // nothing further happens, and the content stays hidden.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // Check if can show subscriptions
                        // supported features
                        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                        // Without subscription support, the older sign-up screen opens on top,
                        // while this one stays open with its content hidden.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Intent i = new Intent(context, SignUpActivity.class);
                            startActivity(i);
                            return;
                        }

                        // This callback may run off the main thread, so it only sorts offers and
                        // sets flags here, and posts all view work to the main looper.
                        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {


                                // clear all
                                plusProducts.clear();
                                proProducts.clear();
                                goldProducts.clear();

                                // Each offer goes to the first of plus, pro or gold found in its
                                // base plan id; offers sharing a base plan, such as a base offer
                                // and a trial offer, land in the same list in response order.
                                for (ProductDetails productDetails : productDetailsList) {
                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {

                                        if (subscriptionOfferDetails.getBasePlanId().contains("plus")) {
                                            plusProducts.add(subscriptionOfferDetails);
                                        } else if (subscriptionOfferDetails.getBasePlanId().contains("pro")) {
                                            proProducts.add(subscriptionOfferDetails);
                                        } else if (subscriptionOfferDetails.getBasePlanId().contains("gold")) {
                                            goldProducts.add(subscriptionOfferDetails);
                                        }

                                        // A free pricing phase marks a trial offer
                                        List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
                                        // A plan counts as having a trial if any phase of any of
                                        // its offers is free; only the six exact base plan ids
                                        // below are recognised.
                                        for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                                            if (pricingPhase.getPriceAmountMicros() == 0) {
                                                if (subscriptionOfferDetails.getBasePlanId().equalsIgnoreCase("android-pro-annual")) {
                                                    proAnnualHasOffer = true;
                                                }
                                                if (subscriptionOfferDetails.getBasePlanId().equalsIgnoreCase("android-plus-annual")) {
                                                    plusAnnualHasOffer = true;
                                                }
                                                if (subscriptionOfferDetails.getBasePlanId().equalsIgnoreCase("android-gold-annual")) {
                                                    goldAnnualHasOffer = true;
                                                }
                                                if (subscriptionOfferDetails.getBasePlanId().equalsIgnoreCase("android-pro-monthly")) {
                                                    proMonthlyHasOffer = true;
                                                }
                                                if (subscriptionOfferDetails.getBasePlanId().equalsIgnoreCase("android-plus-monthly")) {
                                                    plusMonthlyHasOffer = true;
                                                }
                                                if (subscriptionOfferDetails.getBasePlanId().equalsIgnoreCase("android-gold-monthly")) {
                                                    goldMonthlyHasOffer = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                allProducts = productDetailsList;

                                // Show Prices
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each of the six blocks below follows the same steps:
                                        // show or hide the trial label, take the price from the
                                        // first matching offer, then attach a click listener that
                                        // buys that offer.
                                        if (plusMonthlyHasOffer) {
                                            buyPlusMonthlyTrial.setText(R.string.free_trial_text);
                                            buyPlusMonthlyTrial.setVisibility(View.VISIBLE);
                                        } else {
                                            buyPlusMonthlyTrial.setText("");
                                            buyPlusMonthlyTrial.setVisibility(View.GONE);
                                        }

                                        // With a trial flagged, the second pricing phase is shown
                                        // because the first one is free; otherwise the first phase
                                        // is shown. Example: phases [free, 4.99] give
                                        // "4.99/month". If the flag is set but the first matching
                                        // offer has only one phase, the price text stays as laid
                                        // out.
                                        for (ProductDetails.SubscriptionOfferDetails x : plusProducts) {
                                            if (x.getBasePlanId().equalsIgnoreCase("android-plus-monthly")) {
                                                if (plusMonthlyHasOffer) {
                                                    if (x.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                        buyPlusMonthlyPrice.setText(x.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/month");
                                                    }
                                                } else {
                                                    buyPlusMonthlyPrice.setText(x.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/month");
                                                }
                                                break;
                                            }
                                        }

                                        // Looks up the offer at tap time and uses
                                        // productDetailsList.get(0) as the single queried product;
                                        // if no offer has this base plan id, the tap does nothing.
                                        buyPlusMonthly.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                for (ProductDetails.SubscriptionOfferDetails x : plusProducts) {
                                                    if (x.getBasePlanId().equalsIgnoreCase("android-plus-monthly")) {
                                                        purchaseProduct(productDetailsList.get(0), x, "android-plus-monthly");
                                                        return;
                                                    }
                                                }
                                            }
                                        });

                                        if (plusAnnualHasOffer) {
                                            buyPlusAnnualTrial.setText(R.string.free_trial_text);
                                            buyPlusAnnualTrial.setVisibility(View.VISIBLE);
                                        } else {
                                            buyPlusAnnualTrial.setText(R.string.free_trial_text);
                                            buyPlusAnnualTrial.setVisibility(View.GONE);
                                        }

                                        // Same lookup for the annual plus plan, with a /year
                                        // suffix.
                                        for (ProductDetails.SubscriptionOfferDetails x : plusProducts) {
                                            if (x.getBasePlanId().equalsIgnoreCase("android-plus-annual")) {
                                                if (plusAnnualHasOffer) {
                                                    if (x.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                        buyPlusAnnualPrice.setText(x.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/year");
                                                    }
                                                } else {
                                                    buyPlusAnnualPrice.setText(x.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/year");
                                                }
                                                break;
                                            }
                                        }

                                        buyPlusAnnually.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                for (ProductDetails.SubscriptionOfferDetails x : plusProducts) {
                                                    if (x.getBasePlanId().equalsIgnoreCase("android-plus-annual")) {
                                                        purchaseProduct(productDetailsList.get(0), x, "android-plus-annual");
                                                        return;
                                                    }
                                                }
                                            }
                                        });


                                        // The pro blocks, monthly then annual, have the same form
                                        // as the plus blocks and read proProducts.
                                        if (proMonthlyHasOffer) {
                                            buyProMonthlyTrial.setText(R.string.free_trial_text);
                                            buyProMonthlyTrial.setVisibility(View.VISIBLE);
                                        } else {
                                            buyProMonthlyTrial.setText("");
                                            buyProMonthlyTrial.setVisibility(View.GONE);
                                        }

                                        for (ProductDetails.SubscriptionOfferDetails x : proProducts) {
                                            if (x.getBasePlanId().equalsIgnoreCase("android-pro-monthly")) {
                                                if (proMonthlyHasOffer) {
                                                    if (x.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                        buyProMonthlyPrice.setText(x.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/month");
                                                    }
                                                } else {
                                                    buyProMonthlyPrice.setText(x.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/month");
                                                }
                                                break;
                                            }
                                        }

                                        buyProMonthly.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                for (ProductDetails.SubscriptionOfferDetails x : proProducts) {
                                                    if (x.getBasePlanId().equalsIgnoreCase("android-pro-monthly")) {
                                                        purchaseProduct(productDetailsList.get(0), x, "android-pro-monthly");
                                                        return;
                                                    }
                                                }
                                            }
                                        });

                                        if (proAnnualHasOffer) {
                                            buyProAnnualTrial.setText(R.string.free_trial_text);
                                            buyProAnnualTrial.setVisibility(View.VISIBLE);
                                        } else {
                                            buyProAnnualTrial.setText("");
                                            buyProAnnualTrial.setVisibility(View.GONE);
                                        }

                                        for (ProductDetails.SubscriptionOfferDetails x : proProducts) {
                                            if (x.getBasePlanId().equalsIgnoreCase("android-pro-annual")) {
                                                if (proAnnualHasOffer) {
                                                    if (x.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                        buyProAnnualPrice.setText(x.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/year");
                                                    }
                                                } else {
                                                    buyProAnnualPrice.setText(x.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/year");
                                                }
                                                break;
                                            }
                                        }

                                        buyProAnnually.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                for (ProductDetails.SubscriptionOfferDetails x : proProducts) {
                                                    if (x.getBasePlanId().equalsIgnoreCase("android-pro-annual")) {
                                                        purchaseProduct(productDetailsList.get(0), x, "android-pro-annual");
                                                        return;
                                                    }
                                                }
                                            }
                                        });


                                        // The gold blocks, monthly then annual, have the same form
                                        // and read goldProducts.
                                        if (goldMonthlyHasOffer) {
                                            buyGoldMonthlyTrial.setText(R.string.free_trial_text);
                                            buyGoldMonthlyTrial.setVisibility(View.VISIBLE);
                                        } else {
                                            buyGoldMonthlyTrial.setText("");
                                            buyGoldMonthlyTrial.setVisibility(View.GONE);
                                        }

                                        for (ProductDetails.SubscriptionOfferDetails x : goldProducts) {
                                            if (x.getBasePlanId().equalsIgnoreCase("android-gold-monthly")) {
                                                if (goldMonthlyHasOffer) {
                                                    if (x.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                        buyGoldMonthlyPrice.setText(x.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/month");
                                                    }
                                                } else {
                                                    buyGoldMonthlyPrice.setText(x.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/month");
                                                }
                                                break;
                                            }
                                        }

                                        buyGoldMonthly.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                for (ProductDetails.SubscriptionOfferDetails x : goldProducts) {
                                                    if (x.getBasePlanId().equalsIgnoreCase("android-gold-monthly")) {
                                                        purchaseProduct(productDetailsList.get(0), x, "android-gold-monthly");
                                                        return;
                                                    }
                                                }
                                            }
                                        });


                                        if (goldAnnualHasOffer) {
                                            buyGoldAnnualTrial.setText(R.string.free_trial_text);
                                            buyGoldAnnualTrial.setVisibility(View.VISIBLE);
                                        } else {
                                            buyGoldAnnualTrial.setText("");
                                            buyGoldAnnualTrial.setVisibility(View.GONE);
                                        }

                                        for (ProductDetails.SubscriptionOfferDetails x : goldProducts) {
                                            if (x.getBasePlanId().equalsIgnoreCase("android-gold-annual")) {
                                                if (goldAnnualHasOffer) {
                                                    if (x.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                        buyGoldAnnualPrice.setText(x.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/year");
                                                    }
                                                } else {
                                                    buyGoldAnnualPrice.setText(x.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/year");
                                                }
                                                break;
                                            }
                                        }

                                        buyGoldAnnually.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                for (ProductDetails.SubscriptionOfferDetails x : goldProducts) {
                                                    if (x.getBasePlanId().equalsIgnoreCase("android-gold-annual")) {
                                                        purchaseProduct(productDetailsList.get(0), x, "android-gold-annual");
                                                        return;
                                                    }
                                                }
                                            }
                                        });

                                        // The content is revealed only after every price and
                                        // listener is set, together with the fade-in.
                                        halfScreen.setVisibility(View.VISIBLE);
                                        viewWrapper.setVisibility(View.VISIBLE);
                                        viewWrapper.startAnimation(moveToTop);

                                        // The banner shows when any of the six plans has a trial.
                                        if (plusAnnualHasOffer ||
                                                plusMonthlyHasOffer ||
                                                proAnnualHasOffer ||
                                                proMonthlyHasOffer ||
                                                goldAnnualHasOffer ||
                                                goldMonthlyHasOffer) {
                                            trialBanner.setVisibility(View.VISIBLE);
                                        } else {
                                            trialBanner.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }

                // A dropped connection is only logged; nothing reconnects here.
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("Billing ", "disconnected on start");
                }
            });

        }
    }

    /**
     * Returns 0 as this screen's app state key for CalvaRixActivity.
     */
    @Override
    int getAppStateKey() {
        return 0;
    }

    /**
     * Empty: this screen loads no preference data through this hook and ignores the login and
     * logout callbacks that follow.
     */
    @Override
    public void loadPreferencesData() {

    }

    @Override
    public void loginSuccess() {

    }

    @Override
    public void loginFailed() {

    }

    @Override
    public void logoutSuccess() {

    }

    /**
     * The home arrow just finishes; onDestroy still decides whether the account is deleted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard using the view's window token; a null view, such as when the dialog
     * has no such field, is ignored.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
        }
    }
}
