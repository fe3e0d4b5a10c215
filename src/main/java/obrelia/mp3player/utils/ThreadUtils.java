/*
 * Logs a Crashlytics message when called on the main looper's thread and throws nothing, so the
 * caller carries on either way.
 */
package obrelia.mp3player.utils;

import android.os.Looper;

public class ThreadUtils {
    public static void ensureNotOnMainThread2() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            com.crashlytics.android.core.CrashlyticsCore.getInstance().log("ThreadUtils ensureNotOnMainThread() failed");
        }
    }
}
