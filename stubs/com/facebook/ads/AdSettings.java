/*
 * Stand-in for the Facebook Audience Network SDK (an outside ad network): no network is reached.
 * Loads answer on the main thread with a plain placeholder ad, or fail when a test calls
 * setStandInFailure(true); a shown rewarded video plays to its end.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdSettings {

    private static volatile boolean failLoads;

    /** Test control: every following load fails with AdError.NO_FILL. */
    public static void setStandInFailure(boolean fail) {
        failLoads = fail;
    }

    static boolean isFailing() {
        return failLoads;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
