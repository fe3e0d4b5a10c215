package obrelia.mp3player.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The key under which the theme engine keeps the current theme's values: "dark_theme" when the
 * "dark_theme" preference is on, "light_theme" otherwise.
 */
public class ThemeHelper {

    public static String getThemeKey(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false))
            return "dark_theme";
        else
            return "light_theme";
    }
}
