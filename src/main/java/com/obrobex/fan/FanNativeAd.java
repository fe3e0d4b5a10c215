package com.obrobex.fan;

import android.app.Activity;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.ads.nativead.NativeViewBuilder;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

/**
 * Audience Network native adapter: the native assets are put into the layout given by the unit's
 * extras. Card is the same adapter under the name of the card (secondary native) slots.
 */
public class FanNativeAd extends MediationAd {

    private NativeAd nativeAd;

    @Override
    public void loadAd(final Activity activity, final AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "FanNative:load");
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("FanNative:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("FanNative:Please check params is right."));
            return;
        }
        if (!FanNetwork.isFacebookInstalled(activity)) {
            loadCallback.onAdLoadFailed(activity, new AdLoadError("FanNative:Facebook client not install."));
            return;
        }
        nativeAd = new NativeAd(activity.getApplicationContext(), adRequest.getAdPlacement().getAdId());
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                EventTracker.getInstance().log(activity, "FanNative:onError errorCode:" + error.getErrorCode());
                loadCallback.onAdLoadFailed(activity, new AdLoadError("FanNative:onError errorCode:" + error.getErrorCode()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd == null) {
                    return;
                }
                EventTracker.getInstance().log(activity, "FanNative:onAdLoaded");
                View view = NativeViewBuilder.build(activity, adRequest.getAdPlacement(), nativeAd.getAdCoverImage());
                nativeAd.registerViewForInteraction(view);
                loadCallback.onAdLoaded(activity, view);
            }

            @Override
            public void onAdClicked(Ad ad) {
                EventTracker.getInstance().log(activity, "FanNative:onAdClicked");
                loadCallback.onAdClicked(activity);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                EventTracker.getInstance().log(activity, "FanNative:onLoggingImpression");
            }
        });
        nativeAd.loadAd();
    }

    @Override
    public void destroy(Activity activity) {
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public static class Card extends FanNativeAd {
    }
}
