/*
 * Stand-in for the Crashlytics kit (com.crashlytics.sdk.android, not served here): its static
 * log calls go to the CrashlyticsCore stand-in, which drops them.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    public static void log(String message) {
        CrashlyticsCore.getInstance().log(message);
    }

    public static void logException(Throwable throwable) {
        CrashlyticsCore.getInstance().logException(throwable);
    }
}
