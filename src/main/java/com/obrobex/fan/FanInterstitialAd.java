package com.obrobex.fan;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.BaseInterstitialAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

public class FanInterstitialAd extends BaseInterstitialAd {

    private InterstitialAd interstitialAd;

    @Override
    public boolean showAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            return interstitialAd.show();
        }
        return false;
    }

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "FanInterstitial:load");
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("FanInterstitial:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("FanInterstitial:Please check params is right."));
            return;
        }
        if (!FanNetwork.isFacebookInstalled(activity)) {
            loadCallback.onAdLoadFailed(activity, new AdLoadError("FanInterstitial:Facebook client not install."));
            return;
        }
        interstitialAd = new InterstitialAd(activity.getApplicationContext(), adRequest.getAdPlacement().getAdId());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                EventTracker.getInstance().log(activity, "FanInterstitial:onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                EventTracker.getInstance().log(activity, "FanInterstitial:onInterstitialDismissed");
                loadCallback.onAdClosed(activity);
            }

            @Override
            public void onError(Ad ad, AdError error) {
                EventTracker.getInstance().log(activity, "FanInterstitial:onError errorCode:" + error.getErrorCode());
                loadCallback.onAdLoadFailed(activity, new AdLoadError("FanInterstitial:onError errorCode:" + error.getErrorCode()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                EventTracker.getInstance().log(activity, "FanInterstitial:onAdLoaded");
                loadCallback.onAdLoaded(activity, null);
            }

            @Override
            public void onAdClicked(Ad ad) {
                loadCallback.onAdClicked(activity);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    public void destroy(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
