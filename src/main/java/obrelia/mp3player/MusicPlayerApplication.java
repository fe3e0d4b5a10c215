package obrelia.mp3player;

import android.app.Application;

import obrelia.mp3player.utils.AppContext;

/**
 * Makes the application context reachable through AppContext before any screen, service or
 * receiver runs.
 */
public class MusicPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
    }
}
