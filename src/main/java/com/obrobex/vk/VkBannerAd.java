/*
 * Loads a 320x50 myTarget banner for the placement's ad id and reports the result through the
 * mediation LoadCallback, handing over the banner view itself as the loaded ad. Each SDK listener
 * method logs an event and then forwards to the matching callback method. destroy detaches the
 * listener and frees the view, so a later load has to build a new one.
 */
package com.obrobex.vk;

import android.app.Activity;

import com.my.target.ads.MyTargetView;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

/**
 * VK banner adapter: the banner view itself is the ad.
 */
public class VkBannerAd extends MediationAd {

    private MyTargetView adView;

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "VkBanner:load");
        // A missing callback leaves nothing to report to, so that case throws. Any other missing
        // argument is reported as a load failure, and nothing is loaded.
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("VkBanner:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("VkBanner:Please check params is right."));
            return;
        }
        adView = new MyTargetView(activity.getApplicationContext());
        // The size is fixed at 320x50, whatever the placement holds.
        adView.init(adRequest.getAdPlacement().getAdId(), MyTargetView.AD_SIZE_320x50);
        adView.setListener(new MyTargetView.MyTargetViewListener() {
            @Override
            public void onLoad(MyTargetView view) {
                EventTracker.getInstance().log(activity, "VkBanner:onLoad");
                loadCallback.onAdLoaded(activity, view);
            }

            @Override
            public void onNoAd(String reason, MyTargetView view) {
                EventTracker.getInstance().log(activity, "VkBanner:onNoAd " + reason);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("VkBanner:onNoAd " + reason));
            }

            @Override
            public void onClick(MyTargetView view) {
                EventTracker.getInstance().log(activity, "VkBanner:onClick");
                loadCallback.onAdClicked(activity);
            }
        });
        adView.load();
    }

    @Override
    public void destroy(Activity activity) {
        if (adView != null) {
            // The listener is cleared before the view is destroyed, so no event reaches the
            // mediation layer during teardown.
            adView.setListener(null);
            adView.destroy();
            adView = null;
        }
    }
}
