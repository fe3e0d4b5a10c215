/*
 * Puts a BaseAd waterfall behind a show() call for full-screen ads. onAdLoaded sets a flag and
 * tells an InterstitialAdListener, and show hands over to the loaded adapter's showAd.
 */
package com.obrobex.baseadlib.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrobex.baseadlib.ads.AdRequestList;
import com.obrobex.baseadlib.ads.BaseAd;
import com.obrobex.baseadlib.ads.listener.AdListener;
import com.obrobex.baseadlib.ads.listener.InterstitialAdListener;
import com.obrobex.baseadlib.ads.mediation.BaseInterstitialAd;

/**
 * A full-screen ad. Loading starts at construction; show() works once isLoaded() is true.
 */
public class InterstitialAd extends BaseAd {

    private boolean loaded;

    public InterstitialAd(Activity activity, AdRequestList requests) {
        super(activity, requests);
    }

    @Override
    protected void onAdLoaded(Context context, View view) {
        loaded = true;
        AdListener listener = getListener();
        // Listeners of other kinds get no load or close call; only onAdError and onAdClicked reach
        // them, through BaseAd.
        if (listener instanceof InterstitialAdListener) {
            ((InterstitialAdListener) listener).onAdLoaded(context);
        }
    }

    @Override
    protected void onAdClosed(Context context) {
        AdListener listener = getListener();
        if (listener instanceof InterstitialAdListener) {
            ((InterstitialAdListener) listener).onAdClosed(context);
        }
    }

    public boolean isLoaded() {
        // Both conditions must hold: after destroy currentAd is null, so this turns false even
        // though the flag stays set.
        return loaded && currentAd instanceof BaseInterstitialAd;
    }

    public boolean show() {
        if (!isLoaded()) {
            return false;
        }
        return ((BaseInterstitialAd) currentAd).showAd();
    }
}
