// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. Colour arithmetic used by the theme code.
package com.afollestad.appthemeengine.util;

import android.graphics.Color;

public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * The colour with its alpha scaled by factor (0 transparent, 1 unchanged).
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
