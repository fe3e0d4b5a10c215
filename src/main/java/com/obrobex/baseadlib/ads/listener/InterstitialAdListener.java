/*
 * Adds the load and close events that InterstitialAd reports for full-screen ads.
 */
package com.obrobex.baseadlib.ads.listener;

import android.content.Context;

public interface InterstitialAdListener extends AdListener {
    void onAdLoaded(Context context);

    void onAdClosed(Context context);
}
