/*
 * Wraps a Facebook Audience Network rewarded video behind BaseVideoAd. loadAd checks its inputs,
 * builds a RewardedVideoAd for the placement id and forwards each SDK listener callback to the
 * caller's LoadCallback, logging it through EventTracker. The rewardedVideoAd field is the shared
 * state: loadAd sets it, showAd reads it and destroy clears it. So showAd returns false before a
 * successful load or after destroy.
 */
package com.obrobex.fan;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.model.AdUnitConfig;
import com.obrobex.baseadlib.model.AdRequest;
import com.obrobex.baseadlib.ads.mediation.BaseVideoAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;

public class FanVideoAd extends BaseVideoAd{
    AdUnitConfig adConfig;
    RewardedVideoAd rewardedVideoAd;
    @Override
    public boolean showAd() {
        // Any throwable from the SDK is printed and turned into false, so callers only ever see a
        // boolean.
        try {
            if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
                return rewardedVideoAd.show();
            }
        }catch (Throwable e){
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity,"FanVideo:load");
        // With no callback there is no channel to report a failure, so it throws; every other bad
        // argument is reported through onAdLoadFailed and returns before any field changes.
        if(activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null){
            if(loadCallback == null){
                throw new IllegalArgumentException("FanVideo:Please check MediationListener is right.");
            }else{
                loadCallback.onAdLoadFailed(activity,new AdLoadError("FanVideo:Please check params is right."));
            }
            return;
        }
        // No ad object is created on this path, so rewardedVideoAd keeps whatever an earlier load
        // left there.
        if(!FanNetwork.isFacebookInstalled(activity)){
            if(loadCallback != null){
                loadCallback.onAdLoadFailed(activity,new AdLoadError("FanVideo:Facebook client not install."));
            }
            return;
        }
        adConfig = adRequest.getAdPlacement();
        try {
            // The SDK object gets the application context, while the listener below captures the
            // activity and passes it to every callback.
            rewardedVideoAd = new RewardedVideoAd(activity.getApplicationContext(),adConfig.getAdId());
            rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoCompleted() {
                    EventTracker.getInstance().log(activity,"FanVideo:onRewarded");
                    if(loadCallback != null){
                        loadCallback.onRewarded(activity);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    EventTracker.getInstance().log(activity,"FanVideo:onLoggingImpression");
                }

                @Override
                public void onRewardedVideoClosed() {
                    EventTracker.getInstance().log(activity,"FanVideo:onRewardedVideoAdClosed");
                    if(loadCallback != null){
                        loadCallback.onAdClosed(activity);
                    }
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    // Any SDK error, including one after a successful load, reaches the caller as
                    // onAdLoadFailed carrying the numeric error code.
                    EventTracker.getInstance().log(activity,"FanVideo:onError errorCode:"+error.getErrorCode());
                    if(loadCallback != null){
                        loadCallback.onAdLoadFailed(activity,new AdLoadError("FanVideo:onError errorCode:"+error.getErrorCode()));
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if(loadCallback != null){
                        loadCallback.onAdLoaded((Context) activity,(View) null);
                    }
                    EventTracker.getInstance().log(activity,"FanVideo:onAdLoaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    EventTracker.getInstance().log(activity,"FanVideo:onAdClicked");
                    if(loadCallback != null){
                        loadCallback.onAdClicked(activity);
                    }
                }
            });

            // The result of the load arrives only through the listener set above, not from this
            // call.
            rewardedVideoAd.loadAd();

        } catch (Throwable e) {
            // A throwable from construction or loading is only logged, so the callback gets
            // neither onAdLoaded nor onAdLoadFailed in that case.
            EventTracker.getInstance().logThrowable(activity,e);
        }
    }

    @Override
    public void destroy(Activity activity) {
        try {
            if(rewardedVideoAd != null){
                // The listener is detached before destroy, so callbacks the SDK delivers after
                // this point do not reach the old loadCallback.
                rewardedVideoAd.setAdListener(null);
                rewardedVideoAd.destroy();
                rewardedVideoAd = null;
            }
            EventTracker.getInstance().log(activity,"FanVideo:destroy");
        }catch (Throwable e){
            EventTracker.getInstance().logThrowable(activity,e);
        }
    }
}
