package com.obrobex.fan;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facebook Audience Network's adapter names, as used in ad request lists.
 */
public class FanNetwork {
    public static final String BANNER = FanBannerAd.class.getName();
    public static final String NATIVE = FanNativeAd.class.getName();
    public static final String NATIVE_SECONDARY = FanNativeAd.Card.class.getName();
    public static final String INTERSTITIAL = FanInterstitialAd.class.getName();
    public static final String VIDEO = FanVideoAd.class.getName();

    /** Audience Network fills only for users with the Facebook app installed. */
    public static boolean isFacebookInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
