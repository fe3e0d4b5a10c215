/*
 * Reads ad settings from one config string fetched by AdConfigUtil.getAdConfig, and ad-source
 * lists from AdConfigUtil's sequence lookups. Nested entries such as splashAd and playingCardAd
 * are decoded by Gson into AdControl, while flags and numbers are read with org.json's optBoolean
 * and optInt. The methods share no state and need no call order, because each call fetches the
 * config again and parses it again. The id getters return the lookup's string as it stands and
 * fall back to a fixed JSON-array string only when that string is null or empty.
 */
package obrelia.s10.mp3player.ads2;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Each getter parses strConfig as JSON. An empty string, a parse error or a missing key returns
 * that getter's hardcoded default. Exceptions are caught and printed, then the default is
 * used.
 */
public class AdConfig {

    /**
     * Gson matches the nested object's keys to AdControl's field names enable, interval and
     * showTime, so any key left out of the config keeps its default of false or 0 in the result.
     */
    public static AdControl getSplashAdConfig(Context context) {
        String strConfig = com.obrobex.baseadlib.util.AdConfigUtil.getAdConfig(context);

        if (!TextUtils.isEmpty(strConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(strConfig);
                if (jsonObject != null) {
                    // The null fallback makes a missing key yield null, and TextUtils.isEmpty
                    // rejects it. When the value is a JSON object, optString returns that object's
                    // JSON text, which Gson then parses.
                    String strAd = jsonObject.optString("splashAd", null);
                    if (!TextUtils.isEmpty(strAd)) {
                        AdControl strategy = new Gson().fromJson(strAd, AdControl.class);
                        if (strategy != null) {
                            if ("online".equals("adTest")) {
                                strategy.setEnable(true);
                            }
                            return strategy;
                        }
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // The two-argument constructor is used here, so showTime stays 0 and only the interval
        // 3600000 is set. The splash ad is disabled by default.
        return new AdControl(false, 3600000L);
    }

    public static AdControl getPlayingCardAdConfig(Context context) {
        String strConfig = com.obrobex.baseadlib.util.AdConfigUtil.getAdConfig(context);

        // Screens whose width is at most the pixel width of 320 dp, as DensityUtils computes it,
        // get a disabled control before the config is parsed. The remote config therefore cannot
        // turn this ad on for narrow screens.
        if (com.obrobex.funnyad.effects.DensityUtils.getScreenWidth(context) <= com.obrobex.funnyad.effects.DensityUtils.dpToPx(context, 320.0F)) {
            return new AdControl(false, 0);
        }

        if (!TextUtils.isEmpty(strConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(strConfig);
                if (jsonObject != null) {
                    String strAd = jsonObject.optString("playingCardAd", null);
                    if (!TextUtils.isEmpty(strAd)) {
                        AdControl strategy = new Gson().fromJson(strAd, AdControl.class);
                        if (strategy != null) {
                            return strategy;
                        }
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // This default is enabled, unlike the splash default, and it sets all three fields:
        // interval 3600000 and showTime 10000.
        return new AdControl(true, 3600000L, 10000L);
    }

    public static boolean isHomeBannerEnabled(Context context) {
        String strConfig = com.obrobex.baseadlib.util.AdConfigUtil.getAdConfig(context);
        if (!TextUtils.isEmpty(strConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(strConfig);
                if (jsonObject != null) {
                    // optBoolean returns true when the key is missing or its value is not a
                    // boolean. org.json also accepts the strings "true" and "false", so "false"
                    // turns the banner off.
                    return jsonObject.optBoolean("HomeBanner", true);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return true;
    }

    /**
     * Defaults to false throughout, so the playing card is limited to some users unless the config
     * sets this key to true.
     */
    public static boolean isPlayingCardForAllUser(Context context) {
        if ("online".equals("adTest")) {
            return context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getBoolean("playingCardForAllUser", false);
        }

        String strConfig = com.obrobex.baseadlib.util.AdConfigUtil.getAdConfig(context);
        if (!TextUtils.isEmpty(strConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(strConfig);
                if (jsonObject != null) {
                    return jsonObject.optBoolean("playingCardForAllUser", false);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return false;
    }

    public static int getBannerInterval(Context context) {
        String strConfig = com.obrobex.baseadlib.util.AdConfigUtil.getAdConfig(context);
        if (!TextUtils.isEmpty(strConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(strConfig);
                if (jsonObject != null) {
                    // optInt coerces numeric values and truncates decimals, so 750.9 becomes 750.
                    // A missing key or a non-numeric value gives 500.
                    return jsonObject.optInt("BannerInterval", 500);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return 500;
    }

    public static int getMinPlaytime(Context context) {
        String strConfig = com.obrobex.baseadlib.util.AdConfigUtil.getAdConfig(context);
        if (!TextUtils.isEmpty(strConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(strConfig);
                if (jsonObject != null) {
                    // Any missing or unparsable value falls back to 300. The unit is whatever the
                    // caller of this method assumes.
                    return jsonObject.optInt("min_playtime", 300);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return 300;
    }

    public static String getPlayingCardAdIds(Context context) {
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("AD_PLAYING_CARD", "[\"a-n-h\",\"a-n-r\", \"alt\"]");
        } else {
            // The default passed here matches the fallback below, so a missing key and an empty
            // stored value give the same list.
            value = com.obrobex.baseadlib.util.AdConfigUtil.getNativeSequence(context, "AD_PLAYING_CARD", "[\"a-n-h\",\"a-n-r\", \"alt\"]");
        }

        // Covers a lookup that returns null or an empty string despite the default it was given.
        if (TextUtils.isEmpty(value)) {
            value = "[\"a-n-h\",\"a-n-r\", \"alt\"]";
        }
        return value;
    }

    public static String getHomeCardAdIds(Context context) {
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("AD_HOME_CARD", "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]");
        } else {
            value = com.obrobex.baseadlib.util.AdConfigUtil.getNativeSequence(context, "AD_HOME_CARD", "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]");
        }

        if (TextUtils.isEmpty(value)) {
            value = "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]";
        }
        return value;
    }

    public static String getPlayingInterstitialIds(Context context) {
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("AD_PLAYING_I", "[\"a-i-h\",\"f-i-h\",\"a-i-r\", \"mop\"]");
        } else {
            // Interstitial placements are looked up through getInterstitialSequence, not the
            // native lookup, under the key AD_PLAYING_I.
            value = com.obrobex.baseadlib.util.AdConfigUtil.getInterstitialSequence(context, "AD_PLAYING_I", "[\"a-i-h\",\"f-i-h\",\"a-i-r\", \"mop\"]");
        }

        if (TextUtils.isEmpty(value)) {
            value = "[\"a-i-h\",\"f-i-h\",\"a-i-r\", \"mop\"]";
        }
        return value;
    }

    public static String getHomeBannerIds(Context context) {
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("AD_HOME_BANNER", "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]");
        } else {
            // The home banner list comes from the banner lookup, but its default is the same list
            // as the native home card's.
            value = com.obrobex.baseadlib.util.AdConfigUtil.getBannerSequence(context, "AD_HOME_BANNER", "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]");
        }

        if (TextUtils.isEmpty(value)) {
            value = "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]";
        }
        return value;
    }

    public static String getHomeAlbumCardIds(Context context){
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("AD_HOME_ALBUM_CARD", "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]");
        } else {
            value = com.obrobex.baseadlib.util.AdConfigUtil.getNativeSequence(context, "AD_HOME_ALBUM_CARD", "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]");
        }

        if (TextUtils.isEmpty(value)) {
            value = "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]";
        }
        return value;
    }

    public static String getUnlockSkinIds(Context context) {
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("R_V_UNLOCK_SKIN", "[\"a-v-h\",\"f-v-h\",\"a-v-r\", \"vk\"]");
        } else {
            // Rewarded unlock placements use the video sequence lookup and their own default list.
            value = com.obrobex.baseadlib.util.AdConfigUtil.getVideoSequence(context, "R_V_UNLOCK_SKIN", "[\"a-v-h\",\"f-v-h\",\"a-v-r\", \"vk\"]");
        }

        if (TextUtils.isEmpty(value)) {
            value = "[\"a-v-h\",\"f-v-h\",\"a-v-r\", \"vk\"]";
        }
        return value;
    }

    public static String getYoutubeBannerIds(Context context) {
        String value;
        if ("online".equals("adTest")) {
            value = context.getSharedPreferences("AdTester", Context.MODE_PRIVATE)
                    .getString("AD_YOUTUBE_BANNER","[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]" );
        } else {
            // This overload passes no default, so the isEmpty check below is the only fallback for
            // AD_YOUTUBE_BANNER.
            value = com.obrobex.baseadlib.util.AdConfigUtil.getNativeSequence(context, "AD_YOUTUBE_BANNER");
        }

        if (TextUtils.isEmpty(value)) {
            value = "[\"a-n-h\",\"f-n-h\",\"a-n-r\", \"alt\"]";
        }
        return value;
    }
}
