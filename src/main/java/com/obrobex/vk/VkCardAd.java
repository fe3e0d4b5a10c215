/*
 * Loads a myTarget native ad for the placement's ad id. When it arrives, NativeViewBuilder builds
 * the ad view from the placement and the ad's cover image, and that view is reported as loaded.
 * Failure and click events from the SDK go to the same LoadCallback, each logged first. destroy
 * detaches the listener and the registered view, so nothing reaches the callback afterwards.
 */
package com.obrobex.vk;

import android.app.Activity;
import android.view.View;

import com.my.target.nativeads.NativeAd;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.ads.nativead.NativeViewBuilder;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

/**
 * VK native card adapter: the native assets are put into the layout given by the unit's extras.
 */
public class VkCardAd extends MediationAd {

    private NativeAd nativeAd;

    @Override
    public void loadAd(final Activity activity, final AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "VkCard:load");
        // Without a callback there is nowhere to report, so it throws; any other bad argument ends
        // as a reported load failure.
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("VkCard:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("VkCard:Please check params is right."));
            return;
        }
        nativeAd = new NativeAd(adRequest.getAdPlacement().getAdId(), activity.getApplicationContext());
        nativeAd.setListener(new NativeAd.NativeAdListener() {
            @Override
            public void onLoad(NativeAd ad) {
                EventTracker.getInstance().log(activity, "VkCard:onLoad");
                View view = NativeViewBuilder.build(activity, adRequest.getAdPlacement(), ad.getCoverImage());
                // Ties the built view to the ad before it is handed on, so clicks on it come back
                // through onClick below.
                ad.registerView(view);
                loadCallback.onAdLoaded(activity, view);
            }

            @Override
            public void onNoAd(String reason, NativeAd ad) {
                EventTracker.getInstance().log(activity, "VkCard:onNoAd " + reason);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("VkCard:onNoAd " + reason));
            }

            @Override
            public void onClick(NativeAd ad) {
                EventTracker.getInstance().log(activity, "VkCard:onClick");
                loadCallback.onAdClicked(activity);
            }
        });
        nativeAd.load();
    }

    @Override
    public void destroy(Activity activity) {
        if (nativeAd != null) {
            // The listener is cleared before the view is unregistered, so no event reaches the
            // callback during teardown.
            nativeAd.setListener(null);
            nativeAd.unregisterView();
            nativeAd = null;
        }
    }
}
