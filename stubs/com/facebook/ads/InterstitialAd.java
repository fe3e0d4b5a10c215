/*
 * Stand-in for the Facebook Audience Network SDK's interstitial (see AdSettings): show() displays
 * it and the user is taken to dismiss it at once.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends LoadableAd<InterstitialAdListener> {

    /**
     * placementId is ignored; the real SDK loads for that placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public boolean show() {
        if (!takeLoaded()) {
            return false;
        }
        AdSettings.post(() -> {
            if (adListener != null) {
                adListener.onInterstitialDisplayed(this);
                adListener.onLoggingImpression(this);
                adListener.onInterstitialDismissed(this);
            }
        });
        return true;
    }
}
