/*
 * Stand-in for Crashlytics' core kit (com.crashlytics.sdk.android, not served here): it keeps the
 * log lines and exceptions it is given in memory instead of sending them, so tests can read them.
 */
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {

    private static final CrashlyticsCore instance = new CrashlyticsCore();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
