/*
 * Runs a rewarded video through a myTarget InterstitialAd. loadAd requests it for the placement's
 * ad id and reports success with no view, showAd plays it, and the SDK's video-complete event
 * becomes onRewarded on the same LoadCallback. The loaded flag is set in onLoad and cleared by
 * showAd, so each loaded ad can be played once. Dismissal reports onAdClosed separately, so a user
 * who closes early gets the close without a reward.
 */
package com.obrobex.vk;

import android.app.Activity;

import com.my.target.ads.InterstitialAd;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.BaseVideoAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

/**
 * VK rewarded video: a full-screen myTarget ad whose completed video earns the reward.
 */
public class VkVideoAd extends BaseVideoAd {

    private InterstitialAd videoAd;
    private boolean loaded;

    @Override
    public boolean showAd() {
        // Returns false unless a load has finished since the last show.
        if (videoAd != null && loaded) {
            loaded = false;
            videoAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "VkVideo:load");
        // A null callback throws, since nothing could hear the failure; other missing arguments
        // fail the load through it.
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("VkVideo:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("VkVideo:Please check params is right."));
            return;
        }
        videoAd = new InterstitialAd(adRequest.getAdPlacement().getAdId(), activity.getApplicationContext());
        videoAd.setListener(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onLoad(InterstitialAd ad) {
                loaded = true;
                EventTracker.getInstance().log(activity, "VkVideo:onLoad");
                // No view is handed over; the ad shows itself full screen from showAd.
                loadCallback.onAdLoaded(activity, null);
            }

            @Override
            public void onNoAd(String reason, InterstitialAd ad) {
                EventTracker.getInstance().log(activity, "VkVideo:onNoAd " + reason);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("VkVideo:onNoAd " + reason));
            }

            @Override
            public void onClick(InterstitialAd ad) {
                loadCallback.onAdClicked(activity);
            }

            @Override
            public void onDisplay(InterstitialAd ad) {
            }

            @Override
            public void onDismiss(InterstitialAd ad) {
                loadCallback.onAdClosed(activity);
            }

            @Override
            public void onVideoCompleted(InterstitialAd ad) {
                EventTracker.getInstance().log(activity, "VkVideo:onRewarded");
                loadCallback.onRewarded(activity);
            }
        });
        videoAd.load();
    }

    @Override
    public void destroy(Activity activity) {
        if (videoAd != null) {
            // The listener is cleared first, so no reward or close arrives after destroy.
            videoAd.setListener(null);
            videoAd.destroy();
            videoAd = null;
        }
    }
}
