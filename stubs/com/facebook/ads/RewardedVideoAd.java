/*
 * Stand-in for the Facebook Audience Network SDK's rewarded video (see AdSettings): show() plays
 * the video to its end and closes it, or closes it early when a test asked for a skipped video.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends LoadableAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
    }

    public boolean show() {
        if (!takeLoaded()) {
            return false;
        }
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
}
