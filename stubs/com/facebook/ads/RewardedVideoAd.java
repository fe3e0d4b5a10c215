/*
 * Stand-in for the Facebook Audience Network SDK's rewarded video (see AdSettings): show() plays
 * the video to its end and closes it, or closes it early when a test asked for a skipped video.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {

    private RewardedVideoAdListener adListener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final boolean fail = AdSettings.isFailing();
        AdSettings.post(() -> {
            if (adListener == null) {
                return;
            }
            if (fail) {
                adListener.onError(this, AdError.NO_FILL);
            } else {
                loaded = true;
                adListener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        final boolean skipped = AdSettings.isVideoSkipped();
        AdSettings.post(() -> {
            if (adListener == null) {
                return;
            }
            adListener.onLoggingImpression(this);
            if (!skipped) {
                adListener.onRewardedVideoCompleted();
            }
            adListener.onRewardedVideoClosed();
        });
        return true;
    }

    @Override
    public void destroy() {
        adListener = null;
    }
}
