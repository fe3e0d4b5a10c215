/*
 * Stand-in for the Facebook Audience Network SDK's rewarded video listener (see AdSettings).
 */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
