/*
 * Stand-in for the in-app billing helper library (com.commons.inappbilling, not served here): one
 * product over the Google Play Billing stand-in (BillingClient), which answers unpaid unless a
 * test makes the user pay.
 */
package com.commons.inappbilling;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class BillingHelper {

    private Activity activity;
    private final String sku;
    private PurchaseCallback callback;
    private final BillingClient billingClient = new BillingClient();

    public BillingHelper(Activity activity, String sku, String type, PurchaseCallback callback) {
        this.activity = activity;
        this.sku = sku;
        this.callback = callback;
    }

    public void querySkuDetails(String type, List<String> skus, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(type, skus, listener);
    }

    public void purchase() {
        if (activity == null) {
            return;
        }
        billingClient.launchBillingFlow(activity, sku, responseCode -> {
            if (callback != null && responseCode == BillingClient.BillingResponse.OK) {
                callback.onPurchaseSucceeded();
            }
        });
    }

    /** Tells the callback whether the product is owned. */
    public void queryPurchases() {
        if (callback == null) {
            return;
        }
        if (billingClient.isPurchased(sku)) {
            callback.onPurchased();
        } else {
            callback.onNotPurchased();
        }
    }

    public void destroy() {
        callback = null;
        activity = null;
    }

    public interface PurchaseCallback {
        /** The product is already owned. */
        void onPurchased();

        void onNotPurchased();

        /** A purchase flow just ended with the product bought. */
        void onPurchaseSucceeded();
    }
}
