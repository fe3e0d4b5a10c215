/*
 * Process-wide singleton whose getInstance builds it once under the class lock. It keeps only the
 * application context, so holding it does not keep an activity alive.
 */
package obrelia.mp3player.utils;

import android.content.Context;

/**
 * Hears when the user switches to a theme of their own color (a color rather than one of the
 * built-in backgrounds) and records the choice as an analytics event.
 */
public class CustomThemeManager {

    private static CustomThemeManager instance;

    private final Context context;

    private CustomThemeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CustomThemeManager getInstance(Context context) {
        if (instance == null)
            instance = new CustomThemeManager(context);
        return instance;
    }

    public void onCustomThemeSelected() {
        // Category and label are fixed strings; nothing about the chosen colour itself is sent.
        Analytics2.trackEvent(context, "皮肤主题", "自定义颜色");
    }
}
