/*
 * Holds the adapter class names that ad request lists use, which BaseAd turns back into adapters
 * by reflection, and starts the Mobile Ads SDK once per process.
 */
package com.obrobex.admob;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * AdMob's adapter names, as used in ad request lists, and the SDK start-up.
 */
public class AdmobNetwork {
    public static final String BANNER = AdmobBannerAd.class.getName();
    public static final String NATIVE = AdmobNativeAd.class.getName();
    public static final String NATIVE_SECONDARY = AdmobNativeAd.Card.class.getName();
    public static final String INTERSTITIAL = AdmobInterstitialAd.class.getName();
    public static final String VIDEO = AdmobVideoAd.class.getName();

    private static boolean initialized;

    public static synchronized void init(Context context) {
        // A null context leaves the flag unset, so a later call that has a context can still start
        // the SDK.
        if (initialized || context == null) {
            return;
        }
        MobileAds.initialize(context.getApplicationContext());
        initialized = true;
    }
}
