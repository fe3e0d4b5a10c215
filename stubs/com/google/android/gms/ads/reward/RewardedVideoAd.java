/*
 * Stand-in for the Google Mobile Ads SDK's rewarded video (see MobileAds): show() plays the video
 * to its end and closes it, or closes it early when a test asked for a skipped video.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean fail = MobileAds.isStandInFailing();
        MobileAds.post(() -> {
            if (listener == null) {
                return;
            }
            if (fail) {
                listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Unlike the real SDK, onRewardedVideoAdOpened, onRewardedVideoStarted and onRewarded are
     * never called, so a reward granted only in onRewarded never arrives here.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final boolean skipped = MobileAds.isStandInVideoSkipped();
        MobileAds.post(() -> {
            if (listener == null) {
                return;
            }
            if (!skipped) {
                listener.onRewardedVideoCompleted();
            }
            listener.onRewardedVideoAdClosed();
        });
    }

    public void destroy(Context context) {
        listener = null;
    }
}
