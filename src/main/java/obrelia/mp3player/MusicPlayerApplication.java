/*
 * Global setup runs once per process in onCreate, in the order shown, followed by the RxJava error
 * handler for undeliverable errors.
 */
package obrelia.mp3player;

import android.app.Application;
import android.util.Log;

import io.reactivex.plugins.RxJavaPlugins;

import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.ForegroundTracker;
import obrelia.s10.mp3player.model.ThemeHelper;

/**
 * Makes the application context reachable through AppContext, starts tracking which screens are
 * in front and loads the theme colours, before any screen, service or receiver runs.
 */
public class MusicPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        ForegroundTracker.init(this);
        ThemeHelper.loadColors(this);
        // A blocking job disposed while it runs (the queue screen drops a load when the queue
        // changes again) is interrupted, and its error has nowhere to go: that one is dropped
        // instead of ending the app. Other undelivered errors still reach the thread's handler.
        RxJavaPlugins.setErrorHandler(error -> {
            Throwable cause = error;
            // Walks the cause chain to the innermost cause or the first InterruptedException. For
            // an error wrapping a RuntimeException that wraps an InterruptedException, the walk
            // stops at the third link and the error is dropped.
            while (cause.getCause() != null && !(cause instanceof InterruptedException)) {
                cause = cause.getCause();
            }
            if (cause instanceof InterruptedException) {
                Log.w("MusicPlayerApplication", "Disposed job interrupted", error);
                return;
            }
            Thread thread = Thread.currentThread();
            // Anything else goes to the current thread's uncaught-exception handler, as if it had
            // been thrown there.
            thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
        });
    }
}
