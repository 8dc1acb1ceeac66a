/*
 * Wraps a Play Billing client for subscriptions. The constructor connects and, on a successful
 * setup, asks for the user's existing subscription purchases, while new purchases arrive through
 * this class as the client's listener. Both paths end in onPurchasesUpdated, which hands
 * successful, non-null lists to the owner's BillingUpdatesListener. Callers query plan details
 * with querySkuDetailsAsync and buy a plan with startPurchaseFlow.
 */
package com.bradatro.app.presentation.ui.screens.subscription.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Play billing: connects, queries the subscription plans, starts a purchase, and tells its
 * owner about the user's purchases, the existing ones once connected and new ones as they come.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Product ids of the two plans; getSubs lists these, and MainActivity counts only purchases
     * made up of them.
     */
    public static final String MONTHLY_SUBSCRIPTION = "monthly_subscription";
    public static final String YEARLY_SUBSCRIPTION = "yearly_subscription";

    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        // The client is built with pending purchases enabled for one-time products, and with this
        // object as the receiver of every purchase update.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                }
            }

            // A lost connection is not re-established here, and existing purchases are queried
            // only after a setup that answers OK.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Each call returns a new fixed-size list of the two ids.
     */
    public static List<String> getSubs() {
        return Arrays.asList(MONTHLY_SUBSCRIPTION, YEARLY_SUBSCRIPTION);
    }

    public void querySkuDetailsAsync(List<QueryProductDetailsParams.Product> products,
                                     ProductDetailsResponseListener listener) {
        mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * Buys the product's first offer.
     */
    public void startPurchaseFlow(ProductDetails productDetails) {
        // The product must be a subscription with at least one offer; only the offer at index 0 is
        // bought, and the outcome comes back later through onPurchasesUpdated.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()))
                .build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows and null lists are dropped, so the owner hears only successful
        // results.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchases);
        }
    }

    private void queryPurchases() {
        // The query's reply goes through onPurchasesUpdated too, so existing and new purchases
        // pass the same response-code and null check.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                this::onPurchasesUpdated);
    }
}
