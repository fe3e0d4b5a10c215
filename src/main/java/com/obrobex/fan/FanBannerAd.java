package com.obrobex.fan;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

/**
 * Audience Network banner adapter: the banner view itself is the ad.
 */
public class FanBannerAd extends MediationAd {

    private AdView adView;

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "FanBanner:load");
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("FanBanner:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("FanBanner:Please check params is right."));
            return;
        }
        if (!FanNetwork.isFacebookInstalled(activity)) {
            loadCallback.onAdLoadFailed(activity, new AdLoadError("FanBanner:Facebook client not install."));
            return;
        }
        adView = new AdView(activity.getApplicationContext(), adRequest.getAdPlacement().getAdId(), AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                EventTracker.getInstance().log(activity, "FanBanner:onError errorCode:" + error.getErrorCode());
                loadCallback.onAdLoadFailed(activity, new AdLoadError("FanBanner:onError errorCode:" + error.getErrorCode()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                EventTracker.getInstance().log(activity, "FanBanner:onAdLoaded");
                loadCallback.onAdLoaded(activity, adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                EventTracker.getInstance().log(activity, "FanBanner:onAdClicked");
                loadCallback.onAdClicked(activity);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                EventTracker.getInstance().log(activity, "FanBanner:onLoggingImpression");
            }
        });
        adView.loadAd();
    }

    @Override
    public void destroy(Activity activity) {
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }
}
