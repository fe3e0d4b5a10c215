/*
 * Adapts an AdMob rewarded video. loadAd validates its inputs, takes the SDK's rewarded video
 * instance for the activity, and attaches a listener that forwards load, failure, completion and
 * close events; it then loads the placement's unit id. showAd plays the video once it is loaded,
 * and destroy detaches the listener and releases the instance.
 */
package com.obrobex.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.BaseVideoAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;

public class AdmobVideoAd extends BaseVideoAd {

    private RewardedVideoAd rewardedVideoAd;

    @Override
    public boolean showAd() {
        // This returns false without showing anything until the SDK reports the video loaded, and
        // again after destroy.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void loadAd(final Activity activity, com.obrobex.baseadlib.model.AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "AdmobVideo:load");
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("AdmobVideo:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobVideo:Please check params is right."));
            return;
        }
        final Context context = activity.getApplicationContext();
        // The instance is obtained from the activity, not from the application context used for
        // logging.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                EventTracker.getInstance().log(context, "AdmobVideo:onAdLoaded");
                // A video has no view, so null is passed; VideoAd only records that it is loaded.
                loadCallback.onAdLoaded(activity, null);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                EventTracker.getInstance().log(context, "AdmobVideo:onAdFailedToLoad errorCode:" + errorCode);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobVideo:onAdFailedToLoad errorCode:" + errorCode));
            }

            @Override
            public void onRewardedVideoCompleted() {
                EventTracker.getInstance().log(context, "AdmobVideo:onRewarded");
                loadCallback.onRewarded(activity);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                EventTracker.getInstance().log(context, "AdmobVideo:onAdClosed");
                loadCallback.onAdClosed(activity);
            }

            // The reward item, open, start and leave-application events are left empty and are not
            // forwarded.
            @Override
            public void onRewarded(RewardItem rewardItem) {
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }
        });
        // Unlike the other adapters, the unit id is passed with the load call rather than set on
        // the ad beforehand.
        rewardedVideoAd.loadAd(adRequest.getAdPlacement().getAdId(), new AdRequest.Builder().build());
    }

    @Override
    public void destroy(Activity activity) {
        if (rewardedVideoAd != null) {
            // The listener is detached before the instance is destroyed, so no event from it
            // reaches the callback afterwards.
            rewardedVideoAd.setRewardedVideoAdListener(null);
            rewardedVideoAd.destroy(activity);
            rewardedVideoAd = null;
        }
    }
}
