// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. Config both reads the stored values of a theme key (static
// getters, named as the app calls them) and, from ATE.config(context, key), writes them (chained
// setters ending with b(), which commits). Values live in SharedPreferences, one file per key.
package com.afollestad.appthemeengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

public final class Config {

    static final String PREFS_NAME = "[[afollestad_theme-engine_%s]]";

    static final String IS_CONFIGURED = "is_configured";
    static final String VALUES_CHANGED = "values_changed";
    static final String BACKGROUND_PATH = "background_path";
    static final String BLUR_RADIUS = "blur_radius";
    static final String COVER_ALPHA = "cover_alpha";
    static final String PRIMARY_COLOR = "primary_color";
    static final String PANEL_COLOR = "panel_color";
    static final String THEME_INDEX = "theme_index";
    static final String ACCENT_COLOR = "accent_color";
    static final String TEXT_COLOR_PRIMARY = "text_color_primary";
    static final String TEXT_COLOR_SECONDARY = "text_color_secondary";
    static final String ICON_COLOR = "icon_color";
    static final String TOAST_COLOR = "toast_color";
    static final String TITLE_COLOR = "title_color";
    static final String NAVIGATION_ICON_COLOR = "navigation_icon_color";
    static final String BACKGROUND_RES = "background_res";
    static final String ADS_ICON = "ads_icon";
    static final String CONFIRM_ICON = "confirm_icon";
    static final String COLORED_STATUS_BAR = "colored_status_bar";
    static final String COLORED_NAVIGATION_BAR = "colored_navigation_bar";

    static final int DEFAULT_PRIMARY = 0xFF2196F3;
    // Amber, the prompt colour the app pairs with its picture themes: readable on the blue.
    static final int DEFAULT_ACCENT = 0xFFFFC107;

    private final Context context;
    private final SharedPreferences.Editor editor;

    Config(Context context, String key) {
        this.context = context;
        this.editor = prefs(context, key).edit();
    }

    static SharedPreferences prefs(Context context, String key) {
        return context.getSharedPreferences(String.format(PREFS_NAME, key), Context.MODE_PRIVATE);
    }

    // ---- stored values of a key ----

    /** Path of the custom background picture, "" when none. */
    public static String a(Context context, String key) {
        return prefs(context, key).getString(BACKGROUND_PATH, "");
    }

    /** Blur radius of the custom background. */
    public static int b(Context context, String key) {
        return prefs(context, key).getInt(BLUR_RADIUS, 0);
    }

    /** Alpha (0..255) of the black layer over the custom background. */
    public static int c(Context context, String key) {
        return prefs(context, key).getInt(COVER_ALPHA, 0);
    }

    /** Primary color. */
    public static int d(Context context, String key) {
        // A key with no stored primary colour gets the fixed DEFAULT_PRIMARY in this stub, while
        // the public app-theme-engine falls back to the colorPrimary attribute of the current
        // theme.
        return prefs(context, key).getInt(PRIMARY_COLOR, DEFAULT_PRIMARY);
    }

    /** Panel (card, sheet) color of a custom theme. */
    public static int e(Context context, String key) {
        return prefs(context, key).getInt(PANEL_COLOR, d(context, key));
    }

    /** Theme value: 0 the default/custom theme, 1..7 a built-in background, else a color. */
    public static int h(Context context, String key) {
        return prefs(context, key).getInt(THEME_INDEX, 0);
    }

    /** Accent (prompt) color. */
    public static int j(Context context, String key) {
        // A key with no stored accent colour gets the fixed DEFAULT_ACCENT in this stub, while the
        // public app-theme-engine falls back to the colorAccent attribute of the current theme.
        return prefs(context, key).getInt(ACCENT_COLOR, DEFAULT_ACCENT);
    }

    /** Primary text color. */
    public static int n(Context context, String key) {
        return prefs(context, key).getInt(TEXT_COLOR_PRIMARY, Color.WHITE);
    }

    /** Secondary text color. */
    public static int p(Context context, String key) {
        return prefs(context, key).getInt(TEXT_COLOR_SECONDARY, 0xB3FFFFFF);
    }

    /** Toast background color. */
    public static int B(Context context, String key) {
        return prefs(context, key).getInt(TOAST_COLOR, d(context, key));
    }

    /** Icon tint color. */
    public static int D(Context context, String key) {
        return prefs(context, key).getInt(ICON_COLOR, Color.WHITE);
    }

    /** Drawable of the confirm menu icon, 0 when none was set. */
    public static int F(Context context, String key) {
        return prefs(context, key).getInt(CONFIRM_ICON, 0);
    }

    // Read by the engine itself (ATEActivity, ATE).
    static int backgroundRes(Context context, String key) {
        return prefs(context, key).getInt(BACKGROUND_RES, 0);
    }

    static int titleColor(Context context, String key) {
        return prefs(context, key).getInt(TITLE_COLOR, n(context, key));
    }

    static boolean coloredStatusBar(Context context, String key) {
        return prefs(context, key).getInt(COLORED_STATUS_BAR, 0) != 0;
    }

    static boolean coloredNavigationBar(Context context, String key) {
        return prefs(context, key).getInt(COLORED_NAVIGATION_BAR, 0) != 0;
    }

    static boolean isConfigured(Context context, String key) {
        return prefs(context, key).getBoolean(IS_CONFIGURED, false);
    }

    static long lastChanged(Context context, String key) {
        return prefs(context, key).getLong(VALUES_CHANGED, -1);
    }

    static void markChanged(Context context, String key) {
        prefs(context, key).edit().putLong(VALUES_CHANGED, System.currentTimeMillis()).commit();
    }

    // ---- writing (chained) ----

    public Config a(String backgroundPath) {
        editor.putString(BACKGROUND_PATH, backgroundPath == null ? "" : backgroundPath);
        return this;
    }

    public Config b(int themeIndex) {
        editor.putInt(THEME_INDEX, themeIndex);
        return this;
    }

    public Config d(int primaryColor) {
        editor.putInt(PRIMARY_COLOR, primaryColor);
        return this;
    }

    public Config f(int textColorPrimaryRes) {
        editor.putInt(TEXT_COLOR_PRIMARY, ContextCompat.getColor(context, textColorPrimaryRes));
        return this;
    }

    public Config h(int textColorSecondaryRes) {
        editor.putInt(TEXT_COLOR_SECONDARY, ContextCompat.getColor(context, textColorSecondaryRes));
        return this;
    }

    public Config i(int coloredStatusBar) {
        editor.putInt(COLORED_STATUS_BAR, coloredStatusBar);
        return this;
    }

    public Config j(int coloredNavigationBar) {
        editor.putInt(COLORED_NAVIGATION_BAR, coloredNavigationBar);
        return this;
    }

    public Config l(int navigationIconColorRes) {
        editor.putInt(NAVIGATION_ICON_COLOR, ContextCompat.getColor(context, navigationIconColorRes));
        return this;
    }

    public Config n(int titleColorRes) {
        editor.putInt(TITLE_COLOR, ContextCompat.getColor(context, titleColorRes));
        return this;
    }

    public Config o(int accentColor) {
        editor.putInt(ACCENT_COLOR, accentColor);
        return this;
    }

    public Config p(int backgroundRes) {
        editor.putInt(BACKGROUND_RES, backgroundRes);
        return this;
    }

    public Config q(int iconColorRes) {
        editor.putInt(ICON_COLOR, ContextCompat.getColor(context, iconColorRes));
        return this;
    }

    public Config r(int adsIconRes) {
        editor.putInt(ADS_ICON, adsIconRes);
        return this;
    }

    public Config s(int confirmIconRes) {
        editor.putInt(CONFIRM_ICON, confirmIconRes);
        return this;
    }

    public Config t(int toastColor) {
        editor.putInt(TOAST_COLOR, toastColor);
        return this;
    }

    public Config u(int blurRadius) {
        editor.putInt(BLUR_RADIUS, blurRadius);
        return this;
    }

    public Config v(int coverAlpha) {
        editor.putInt(COVER_ALPHA, coverAlpha);
        return this;
    }

    public Config w(int panelColor) {
        editor.putInt(PANEL_COLOR, panelColor);
        return this;
    }

    /** Commits the values and marks the key changed, so open ATE activities recreate. */
    public void b() {
        editor.putBoolean(IS_CONFIGURED, true)
                .putLong(VALUES_CHANGED, System.currentTimeMillis())
                .commit();
    }
}
