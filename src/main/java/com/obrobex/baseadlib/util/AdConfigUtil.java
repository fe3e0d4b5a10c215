/*
 * Thin reader over the preferences file that the remote configuration writes. Every getter builds
 * a key, often with the placement name appended, and returns the stored value or its default. A
 * null context skips the file and yields the default, so no getter touches preferences without a
 * context.
 */
package com.obrobex.baseadlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the ad settings that the remote configuration stores on the device, each with its
 * default when nothing is stored. Sequences are JSON arrays of tokens (see AdOrderParser), kept
 * per placement name.
 */
public class AdConfigUtil {

    private static final String PREFS_NAME = "ad_remote_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both readers return the default for a null context or a missing key.
     */
    private static String getString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return prefs(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return prefs(context).getInt(key, defaultValue);
    }

    /** The app's own ad settings as JSON text, "" when none are stored. */
    public static String getAdConfig(Context context) {
        return getString(context, "ad_config", "");
    }

    /** The analytics settings as JSON text, "" when none are stored. */
    public static String getAnalyticsConfig(Context context) {
        return getString(context, "analytics_config", "");
    }

    public static int getPublisherType(Context context) {
        // Returns 0 when no publisher type is stored.
        return getInt(context, "publisher_type", 0);
    }

    public static String getNoClickArea(Context context, String placement) {
        // Example: placement "home" reads the key "no_click_area_home"; the sequence getters build
        // their keys the same way.
        return getString(context, "no_click_area_" + placement, "");
    }

    public static String getBannerSequence(Context context, String placement) {
        // The short forms return an empty string when nothing is stored; the long forms let the
        // caller choose the fallback.
        return getBannerSequence(context, placement, "");
    }

    public static String getBannerSequence(Context context, String placement, String defaultValue) {
        return getString(context, "banner_sequence_" + placement, defaultValue);
    }

    public static String getNativeSequence(Context context, String placement) {
        return getNativeSequence(context, placement, "");
    }

    public static String getNativeSequence(Context context, String placement, String defaultValue) {
        return getString(context, "native_sequence_" + placement, defaultValue);
    }

    public static String getInterstitialSequence(Context context, String placement) {
        return getInterstitialSequence(context, placement, "");
    }

    public static String getInterstitialSequence(Context context, String placement, String defaultValue) {
        return getString(context, "interstitial_sequence_" + placement, defaultValue);
    }

    public static String getVideoSequence(Context context, String placement) {
        return getVideoSequence(context, placement, "");
    }

    public static String getVideoSequence(Context context, String placement, String defaultValue) {
        return getString(context, "video_sequence_" + placement, defaultValue);
    }

    /** Free heap share (percent) under which memory counts as low. */
    public static int getLowMemoryPercent(Context context) {
        // Defaults to 10 percent when no value is stored.
        return getInt(context, "low_memory_percent", 10);
    }

    /** Free heap (MB) at or under which memory may count as low. */
    public static int getLowMemoryValue(Context context) {
        // Defaults to 20 MB when no value is stored.
        return getInt(context, "low_memory_value", 20);
    }

    /**
     * The maker's own ads as a JSON array of {"title", "package", "url"} objects, "[]" when none
     * are stored.
     */
    public static String getHouseAds(Context context) {
        // The default is an empty JSON array, so a parser sees no ads rather than missing text.
        return getString(context, "house_ads", "[]");
    }

    public static boolean isAdEnabled(Context context) {
        // Ads stay enabled unless a value other than 1 is stored: 0 or 2 both switch ads off, and
        // a null context counts as enabled.
        return getInt(context, "ad_enable", 1) == 1;
    }
}
