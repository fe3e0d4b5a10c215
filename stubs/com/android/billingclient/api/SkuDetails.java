/*
 * Stand-in for Google Play Billing's product details (com.android.billingclient:billing, not
 * served here): see BillingClient.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * Play Billing builds SkuDetails from the store's JSON string; this one takes the four fields
     * directly.
     */
    public SkuDetails(String sku, String type, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + ", " + price + " " + priceCurrencyCode + "}";
    }
}
