/*
 * Wraps a full-screen myTarget interstitial. loadAd requests it for the placement's ad id and
 * reports success with no view, and showAd displays it later. The loaded flag links the two:
 * onLoad sets it and showAd clears it, so each loaded ad is shown at most once and showAd returns
 * false until the next load finishes. Dismissal and clicks go to the same LoadCallback that saw
 * the load.
 */
package com.obrobex.vk;

import android.app.Activity;

import com.my.target.ads.InterstitialAd;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.BaseInterstitialAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

public class VkInterstitialAd extends BaseInterstitialAd {

    private InterstitialAd interstitialAd;
    private boolean loaded;

    @Override
    public boolean showAd() {
        // Returns false both before any load and after the loaded ad was already shown; the caller
        // has to load again.
        if (interstitialAd != null && loaded) {
            loaded = false;
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "VkInterstitial:load");
        // A null callback throws, as there is nowhere to report; other missing arguments fail the
        // load through it.
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("VkInterstitial:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("VkInterstitial:Please check params is right."));
            return;
        }
        interstitialAd = new InterstitialAd(adRequest.getAdPlacement().getAdId(), activity.getApplicationContext());
        interstitialAd.setListener(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onLoad(InterstitialAd ad) {
                loaded = true;
                EventTracker.getInstance().log(activity, "VkInterstitial:onLoad");
                // Null view: the ad draws itself full screen when showAd runs.
                loadCallback.onAdLoaded(activity, null);
            }

            @Override
            public void onNoAd(String reason, InterstitialAd ad) {
                EventTracker.getInstance().log(activity, "VkInterstitial:onNoAd " + reason);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("VkInterstitial:onNoAd " + reason));
            }

            @Override
            public void onClick(InterstitialAd ad) {
                loadCallback.onAdClicked(activity);
            }

            // Display and video completion are not passed on for a plain interstitial.
            @Override
            public void onDisplay(InterstitialAd ad) {
            }

            @Override
            public void onDismiss(InterstitialAd ad) {
                loadCallback.onAdClosed(activity);
            }

            @Override
            public void onVideoCompleted(InterstitialAd ad) {
            }
        });
        interstitialAd.load();
    }

    @Override
    public void destroy(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
