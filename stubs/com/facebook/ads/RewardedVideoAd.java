/*
 * Stand-in for the Facebook Audience Network SDK's rewarded video (see AdSettings): show() plays
 * the video to its end and closes it.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends LoadableAd<RewardedVideoAdListener> {

    /**
     * placementId is ignored; the real SDK loads for that placement.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    public boolean show() {
        if (!takeLoaded()) {
            return false;
        }
        AdSettings.post(() -> {
            if (adListener == null) {
                return;
            }
            adListener.onLoggingImpression(this);
            adListener.onRewardedVideoCompleted();
            adListener.onRewardedVideoClosed();
        });
        return true;
    }
}
