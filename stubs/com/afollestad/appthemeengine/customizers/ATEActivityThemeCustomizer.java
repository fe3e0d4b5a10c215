// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. An ATEActivity implementing this gets its style from b().
package com.afollestad.appthemeengine.customizers;

public interface ATEActivityThemeCustomizer {

    /** The style resource the activity is themed with. */
    int b();
}
