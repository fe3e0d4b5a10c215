/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served here): no store
 * is reached. Its catalogue holds only the products a test adds, and every purchase flow ends as
 * cancelled, so the user stays unpaid, unless a test calls setStandInPaying(true) to make the
 * user pay. Answers come on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Play Billing's client comes from newBuilder and needs startConnection before use; this one works
 * right after new, and all its instances share one static catalogue and owned set.
 */
public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Set<String> owned = new HashSet<>();
    private static boolean paying;

    /** Test control: the store offers this product. */
    public static synchronized void addStandInProduct(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    /** Test control: while true, a started purchase flow ends with the user having paid. */
    public static synchronized void setStandInPaying(boolean pay) {
        paying = pay;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void querySkuDetailsAsync(String type, List<String> skus, SkuDetailsResponseListener listener) {
        final List<SkuDetails> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : skus) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(type)) {
                    result.add(details);
                }
            }
        }
        post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, result));
    }

    /** Runs the purchase flow for sku and answers with its response code. */
    public void launchBillingFlow(Activity activity, String sku, PurchaseResponseListener listener) {
        final int response;
        synchronized (BillingClient.class) {
            // While paying is set, even a product that was never added counts as bought.
            if (!catalogue.containsKey(sku) && !paying) {
                response = BillingResponse.ITEM_UNAVAILABLE;
            } else if (paying) {
                owned.add(sku);
                response = BillingResponse.OK;
            } else {
                response = BillingResponse.USER_CANCELED;
            }
        }
        post(() -> listener.onPurchaseResponse(response));
    }

    public boolean isPurchased(String sku) {
        synchronized (BillingClient.class) {
            return owned.contains(sku);
        }
    }

    public interface PurchaseResponseListener {
        void onPurchaseResponse(int responseCode);
    }
}
