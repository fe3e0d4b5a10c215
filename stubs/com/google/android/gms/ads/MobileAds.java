/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, an outside ad network): no network is reached.
 * Loads answer on the main thread with a plain placeholder ad, or fail when a test calls
 * setStandInFailure(true); a shown rewarded video plays to its end unless a test calls
 * setStandInVideoSkipped(true).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    private static volatile boolean failLoads;
    private static volatile boolean videoSkipped;

    /**
     * Does nothing here; the real call sets up the SDK.
     */
    public static void initialize(Context context) {
    }

    /** Test control: every following load fails with ERROR_CODE_NO_FILL (3). */
    public static void setStandInFailure(boolean fail) {
        failLoads = fail;
    }

    /** Test control: a shown rewarded video is closed before its end. */
    public static void setStandInVideoSkipped(boolean skipped) {
        videoSkipped = skipped;
    }

    public static boolean isStandInFailing() {
        return failLoads;
    }

    public static boolean isStandInVideoSkipped() {
        return videoSkipped;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static com.google.android.gms.ads.reward.RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new com.google.android.gms.ads.reward.RewardedVideoAd(context);
    }
}
