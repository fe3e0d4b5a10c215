package obrelia.mp3player;

import android.app.Application;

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
    }
}
