/*
 * Stand-in for Crashlytics' core kit (com.crashlytics.sdk.android, not served here): it drops the
 * log lines and exceptions it is given instead of sending them.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private static final CrashlyticsCore instance = new CrashlyticsCore();

    /**
     * This instance is there without Fabric.with, which the real kit needs before getInstance.
     */
    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public void log(String message) {
    }

    public void logException(Throwable throwable) {
    }
}
