/*
 * Stand-in for VK's myTarget SDK (an outside ad network): no network is reached. Loads answer on
 * the main thread with a plain placeholder ad, or fail when a test calls setStandInFailure(true);
 * a shown video plays to its end.
 */
package com.my.target.common;

import android.os.Handler;
import android.os.Looper;

public class MyTargetManager {

    private static volatile boolean failLoads;

    /** Test control: every following load answers "no ad". */
    public static void setStandInFailure(boolean fail) {
        failLoads = fail;
    }

    public static boolean isStandInFailing() {
        return failLoads;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
