/*
 * Holds one process-wide Android Context. init stores it on the first call and ignores every later
 * call, and getInstance throws IllegalStateException until init has run.
 */
package obrelia.mp3player.utils;

import android.content.Context;

public class AppContext {
    private final Context appContext;

    private static AppContext instance;

    private AppContext(Context appContext) {
        this.appContext = appContext;
    }

    public static void init(Context appContext){
        if(instance == null){
            instance  = new AppContext(appContext);
        }
    }

    public static AppContext getInstance(){
        if(instance == null){
            throw new IllegalStateException("Android context was not initialized.");
        }

        return instance;
    }

    public Context getAppContext(){
        return appContext;
    }
}
