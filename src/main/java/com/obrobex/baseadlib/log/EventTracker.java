/*
 * Single shared logger. Each event goes to Logcat under the tag AdLib and into the Crashlytics
 * log, and caught throwables are recorded as non-fatal exceptions.
 */
package com.obrobex.baseadlib.log;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Records the ad library's events and caught errors in the crash log, so a crash report shows
 * what the ads did before it.
 */
public class EventTracker {

    private static final EventTracker instance = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * The context argument is not read, so passing null changes nothing.
     */
    public void log(Context context, String message) {
        Log.d("AdLib", message);
        Crashlytics.log(message);
    }

    public void logThrowable(Context context, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e("AdLib", "ad error", throwable);
        Crashlytics.logException(throwable);
    }
}
