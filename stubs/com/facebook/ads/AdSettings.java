/*
 * Stand-in for the Facebook Audience Network SDK (an outside ad network): no network is reached.
 * Loads answer on the main thread with a plain placeholder ad, or fail when a test calls
 * setStandInFailure(true); a shown rewarded video plays to its end unless a test calls
 * setStandInVideoSkipped(true).
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdSettings {

    private static volatile boolean failLoads;
    private static volatile boolean videoSkipped;

    /** Test control: every following load fails with AdError.NO_FILL. */
    public static void setStandInFailure(boolean fail) {
        failLoads = fail;
    }

    /** Test control: a shown rewarded video is closed before its end. */
    public static void setStandInVideoSkipped(boolean skipped) {
        videoSkipped = skipped;
    }

    static boolean isFailing() {
        return failLoads;
    }

    static boolean isVideoSkipped() {
        return videoSkipped;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
