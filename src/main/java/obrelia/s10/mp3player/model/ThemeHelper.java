/*
 * Keeps the app's theme state in static fields. It reads values from the appthemeengine Config for
 * the current theme key given by obrelia.mp3player.utils.ThemeHelper.getThemeKey, caches them, and
 * writes new settings through ATE.config builder chains. Theme choices are stored as parallel
 * theme and prompt color arrays built from resources, and applyTheme picks one by position.
 * loadColors must run before applyTheme, resolveIconColor or isTransparentTheme, since those
 * compare against the colors it loads and otherwise see 0. Every write path ends with resetCache
 * and cacheDefaultColor so that later getters reread Config.
 */
package obrelia.s10.mp3player.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.appthemeengine.ATE;
import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.CustomThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ThemeHelper {
    /**
     * Public colors filled by loadColors; they stay 0 until it runs.
     */
    public static int specialWhiteColor;
    public static int tabBackgroundWhite;
    public static int tabBackgroundBmp;
    public static int tintColorLight;

    /**
     * Lazy caches for Config reads. -1 marks a value as not loaded, so a real value of -1 is
     * reread on every call; resetCache sets them back to -1.
     */
    private static int primaryColor = -1;
    private static int textColor = -1;
    private static int accentColor = -1;
    private static int backgroundColor = -1;
    private static int themeColor = -1;
    /**
     * Built once per process and not cleared by resetCache, so they keep the layout computed on
     * first use.
     */
    private static int[] themeColors;
    private static int[] promptColors;
    /**
     * Tinted drawables, built on first request and dropped by resetCache.
     */
    private static Drawable uncheckedIcon;
    private static Drawable checkedIcon;

    private static int alertYellow;
    private static int specialYellow;
    private static int specialYellow2;
    public static int tintColorDark;

    /**
     * Snapshot of Config.D, used by isTransparentTheme when no Context is given.
     */
    private static int cachedDefaultColor;

    /**
     * Indexed by theme value minus 1 in getThemeBackground, so entry 0 serves theme 1 and entry 6
     * serves theme 7.
     */
    private static int[] themeBackgrounds = {
        R.drawable.theme_bg_0,
        R.drawable.theme_bg_1,
        R.drawable.theme_bg_2,
        R.drawable.theme_bg_3,
        R.drawable.theme_bg_4,
        R.drawable.theme_bg_5,
        R.drawable.theme_bg_6
    };

    private static int[] themeBackgroundsLegacy = {
        R.drawable.theme_bg_0,
        R.drawable.theme_bg_1,
        R.drawable.theme_bg_2,
        R.drawable.theme_bg_3,
        R.drawable.theme_bg_4,
        R.drawable.theme_bg_5,
        R.drawable.theme_bg_6
    };

    public static int getPrimaryColor(Context context) {
        if (primaryColor == -1) {
            primaryColor = Config.D(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        }
        return primaryColor;
    }

    public static int getTextColor(Context context) {
        if (textColor == -1) {
            textColor = Config.n(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        }
        return textColor;
    }

    public static int getAccentColor(Context context) {
        if (accentColor == -1) {
            accentColor = Config.p(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        }
        return accentColor;
    }

    public static int getBackgroundColor(Context context) {
        if (backgroundColor == -1) {
            backgroundColor = Config.h(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        }
        return backgroundColor;
    }

    public static int getCurrentThemeColor(Context context) {
        return getThemeColor(context);
    }

    /**
     * Layout: position 0 holds -2, then 0 only when Config.a for the theme key is non-empty, then
     * each resource color in order. With five resource colors the array has 7 entries, or 6
     * without the extra one.
     */
    public static int[] getThemeColors(Context context) {
        if (themeColors == null) {
            TypedArray arr = context.getResources().obtainTypedArray(R.array.theme_colors);
            List<Integer> values = new ArrayList<>();
            values.add(-2);
            if (!TextUtils.isEmpty(Config.a(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context))))
                values.add(0);
            for (int i = 0; i < arr.length(); i++) {
                int color = arr.getColor(i, 0);
                values.add(color);
            }
            themeColors = new int[values.size()];
            for (int i = 0; i < values.size(); i++) {
                themeColors[i] = values.get(i);
            }
            // Recycled after copying, since the TypedArray is not used again.
            arr.recycle();
        }
        return themeColors;
    }

    /**
     * Built the same way as getThemeColors so that each position lines up with the theme at that
     * position: -1 first, then the Config.j value under the same Config.a check, then the prompt
     * resource colors. The two resource arrays therefore need matching lengths and order.
     */
    public static int[] getPromptColors(Context context) {
        if (promptColors == null) {
            TypedArray arr = context.getResources().obtainTypedArray(R.array.theme_prompt_colors);
            List<Integer> values = new ArrayList<>();
            values.add(-1);
            if (!TextUtils.isEmpty(Config.a(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context))))
                values.add(Config.j(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context)));
            for (int i = 0; i < arr.length(); i++) {
                int color = arr.getColor(i, 0);
                values.add(color);
            }
            promptColors = new int[values.size()];
            for (int i = 0; i < values.size(); i++) {
                promptColors[i] = values.get(i);
            }
            arr.recycle();
        }
        return promptColors;
    }

    /**
     * indx is a value to find in the theme array, not a position, and a negative value first
     * notifies CustomThemeManager. For example, -2 is found at position 0, so applyTheme(context,
     * 0) runs; a value not present retries with 1.
     */
    public static void updateTheme(Context context, int indx) {
        Log.e("ThemeInfo", "Update theme:" + indx);
        if (indx < 0) {
            CustomThemeManager.getInstance(context).onCustomThemeSelected();
        }

        int[] themes = getThemeColors(context);
        int select = -1;
        for (int i = 0; i < themes.length; i++) {
            if (themes[i] == indx) {
                select = i;
                break;
            }
        }

        if (select < 0) {
            updateTheme(context, 1);
        } else {
            applyTheme(context, select);
        }
    }

    /**
     * Theme values 1 to 7 map to entries 0 to 6, and anything else gives 0. Devices below
     * JELLY_BEAN_MR2 read the legacy array.
     */
    public static int getThemeBackground(int theme) {
        int index = theme - 1;
        if (index >= 0 && index < themeBackgrounds.length) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                return themeBackgrounds[index];
            else
                return themeBackgroundsLegacy[index];
        }
        return 0;
    }

    /**
     * Does nothing when index is outside the theme array. prompts is read at the same index, so it
     * must be at least as long.
     */
    public static void applyTheme(Context context, int index) {
        int[] themes = getThemeColors(context);
        int[] prompts = getPromptColors(context);

        if (index >= 0 && index < themes.length) {
            final int theme = themes[index];
            final int iconColor = resolveIconColor(theme);
            final Config builder = ATE.config(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
            builder.o(prompts[index])
                    .b(themes[index])
                    .d(iconColor);

            boolean isLight = false;
            // Only theme values 1 to 7 set a background and count as light; ordinary color values
            // fall through with isLight false.
            switch (theme) {
                case 1:
                case 2:
                case 3:
                    builder.p(ThemeHelper.getThemeBackground(theme));
                    isLight = true;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    builder.p(ThemeHelper.getThemeBackground(theme));
                    isLight = true;
                    break;
            }

            final int iconReln = R.drawable.ic_playlist_add_confirm_white;
            builder.s(iconReln);

            // specialWhiteColor and the yellows are compared here, so they must have been loaded
            // by loadColors first.
            if (theme == specialWhiteColor) {
                builder.r(R.drawable.ic_action_ads_white);
                builder.s(R.drawable.ic_playlist_add_confirm);
            } else if (theme == specialYellow || theme == specialYellow2) {
                builder.r(R.drawable.ic_action_ads_yellow);
            } else
                builder.r(R.drawable.ic_action_ads_common);

            // For a non-light theme, resolveIconColor returns a different value only when theme
            // equals specialWhiteColor and alertYellow differs from it, so only that case passes 1
            // to i and j.
            if (theme != iconColor && !isLight)
                builder.i(1).j(1);
            else
                builder.i(0).j(0);

            // Light themes get the light title, content and tint resources; all others get the
            // dark set.
            if (isLight) {
                builder
                        .f(R.color.color_light_title)
                        .h(R.color.color_light_content)
                        .q(R.color.theme_tint_color_light)
                        .l(R.color.color_light_title)
                        .n(R.color.color_light_title);
            } else {
                builder
                        .f(R.color.color_dark_title)
                        .h(R.color.color_dark_content)
                        .q(R.color.theme_tint_color_dark)
                        .l(R.color.ate_navigationview_normalicon_light)
                        .n(R.color.color_dark_title);
            }

            builder.b();

            // Caches are cleared after the chain so the next getter calls read the new Config
            // values, and cachedDefaultColor is refreshed for lookups made without a Context.
            ThemeHelper.resetCache();
            ThemeHelper.cacheDefaultColor(context);
        }
    }

    public static void resetCache() {
        primaryColor = -1;
        textColor = -1;
        accentColor = -1;
        backgroundColor = -1;
        themeColor = -1;
        checkedIcon = null;
        uncheckedIcon = null;
    }

    /**
     * True only when Config.h gives 0.
     */
    public static boolean isDefaultTheme(Context context) {
        return Config.h(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context)) == 0;
    }

    /**
     * Values 0 to 7 count as light, so 0 is both light and default, while 5 is light and also
     * passes isAccentTheme.
     */
    public static boolean isLightTheme(Context context) {
        final int theme = Config
                .h(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        return theme >= 0 && theme < 8;
    }

    public static boolean isAccentTheme(Context context) {
        return ThemeHelper
                .isSpecialTheme(Config.h(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context)));
    }

    /**
     * Builds a new 14-entry list on each call, so callers can change it freely; the order is
     * fixed.
     */
    public static List<Integer> getPresetColors() {
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#FFFFA000"));
        colors.add(Color.parseColor("#FFF57C00"));
        colors.add(Color.parseColor("#FFF44336"));  // red
        colors.add(Color.parseColor("#FFE91E63"));  // pink
        colors.add(Color.parseColor("#FFC2185B"));
        colors.add(Color.parseColor("#FFB8C500"));
        colors.add(Color.parseColor("#FF8BC34A"));  // green
        colors.add(Color.parseColor("#FF00BCD4"));  // cyan
        colors.add(Color.parseColor("#FF2CA79C"));  // teal
        
        colors.add(Color.parseColor("#FF2196F3"));
        colors.add(Color.parseColor("#FF3F51B5"));  // indigo
        colors.add(Color.parseColor("#FF9C27B0"));
        colors.add(Color.parseColor("#FF313638"));  // black
        colors.add(Color.parseColor("#FF242431"));  // deep black
        return colors;
    }

    /**
     * Always passes the light title, content and tint resources whatever color or background is
     * chosen, unlike applyTheme, which switches on isLight.
     */
    public static void applyCustomTheme(Context context, int color, String backgroundPath,
                                        int primaryTextColor, int secondaryTextColor, int iconTintColor) {
        ATE.config(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context))
                .b(0).o(color)
                .d(color)
                .t(color)
                .w(iconTintColor)
                .i(0)
                .j(0)
                .a(backgroundPath)
                .u(secondaryTextColor)
                .v(primaryTextColor)
                .f(R.color.color_light_title)
                .h(R.color.color_light_content)
                .q(R.color.theme_tint_color_light)
                .l(R.color.color_light_title)
                .n(R.color.color_light_title)
                .b();
        resetCache();
        cacheDefaultColor(context);
    }

    /**
     * Created once and tinted with the Config.j color through SRC_ATOP, which keeps the icon's
     * alpha shape and replaces its colors; resetCache forces a rebuild with the new color.
     */
    public static Drawable getCheckedIcon(Context context) {
        if (checkedIcon == null) {
            String theme = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
            checkedIcon = AppCompatResources.getDrawable(context, R.drawable.ic_playlist_add_checked);
            checkedIcon.setColorFilter(Config.j(context, theme), PorterDuff.Mode.SRC_ATOP);
        }
        return checkedIcon;
    }

    public static Drawable getUncheckedIcon(Context context) {
        if (uncheckedIcon == null) {
            String theme = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
            uncheckedIcon = AppCompatResources.getDrawable(context, R.drawable.ic_playlist_add_unchecked);
            uncheckedIcon.setColorFilter(Config.j(context, theme), PorterDuff.Mode.SRC_ATOP);
        }
        return uncheckedIcon;
    }

    public static int getThemeColor(Context context) {
        if (themeColor == -1) {
            themeColor = Config.j(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        }
        return themeColor;
    }

    public static void applyDefaultTheme(Context context) {
        // Read before the builder chain starts, so the value comes from the settings in place
        // before this call.
        final int defaultColor = Config.d(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
        ATE.config(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context))
                .b(0).o(defaultColor)
                .d(defaultColor)
                .i(0)
                .j(0)
                .f(R.color.color_light_title)
                .h(R.color.color_light_content)
                .q(R.color.theme_tint_color_light)
                .l(R.color.color_light_title)
                .n(R.color.color_light_title)
                .b();
        resetCache();
        cacheDefaultColor(context);
    }

    /**
     * Fills the special and tint colors from resources and snapshots the default color; call it
     * before any comparison against these fields.
     */
    public static void loadColors(Context context) {
        alertYellow = ContextCompat.getColor(context, R.color.alert_theme_yellow);
        specialWhiteColor = ContextCompat.getColor(context, R.color.special_theme_white);
        specialYellow = ContextCompat.getColor(context, R.color.special_theme_yellow);
        specialYellow2 = ContextCompat.getColor(context, R.color.special_theme_yellow2);
        tabBackgroundWhite = ContextCompat.getColor(context, R.color.special_theme_tab_bg_white);
        tabBackgroundBmp = ContextCompat.getColor(context, R.color.special_theme_tab_bg_bmp);
        tintColorLight = ContextCompat.getColor(context, R.color.theme_tint_color_light);
        tintColorDark = ContextCompat.getColor(context, R.color.theme_tint_color_dark);

        cacheDefaultColor(context);
    }

    public static void cacheDefaultColor(Context context) {
        cachedDefaultColor = Config.D(context, obrelia.mp3player.utils.ThemeHelper.getThemeKey(context));
    }

    /**
     * Theme values 1 to 7 and specialWhiteColor map to alertYellow; every other value is its own
     * icon color.
     */
    public static int resolveIconColor(int theme) {
        final int iconColor;
        switch (theme) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                iconColor = alertYellow;
                break;
            default:
                if (theme == specialWhiteColor)
                    iconColor = alertYellow;
                else
                    iconColor = theme;
        }
        return iconColor;
    }

    /**
     * Without a Context no theme key is looked up, and isTransparentTheme falls back to
     * cachedDefaultColor.
     */
    public static int getDefaultSongIcon(Context context, boolean filled) {
        if (context != null) {
            return getSongIconRes(context,
                    obrelia.mp3player.utils.ThemeHelper.getThemeKey(context),
                    filled);
        } else
            return getSongIconRes(null, null, filled);
    }

    public static int getSongIconRes(Context context, String theme, boolean filled) {
        return resolveSongIcon(context, theme, filled, false);
    }

    /**
     * True when the default color equals tintColorLight; with a null context the cached snapshot
     * is compared instead of a fresh Config read.
     */
    public static boolean isTransparentTheme(Context context, String theme) {
        final int color = context != null ?
                Config
                        .D(context, theme) : cachedDefaultColor;
        return color == tintColorLight;
    }

    /**
     * is_static picks the favourite icon, otherwise the default song icon is used; the transparent
     * variants apply when isTransparentTheme holds.
     */
    public static int resolveSongIcon(Context context, String theme,
                                      boolean filled, boolean is_static) {
        if (ThemeHelper.isTransparentTheme(context, theme)) {
            if (is_static)
                return R.drawable.ic_my_favourite_blur;
            else
                return filled ?
                        R.drawable.ic_default_transparent_song_icon :
                        R.drawable.ic_default_transparent_song_icon;
        } else {
            if (is_static)
                return R.drawable.ic_my_favourite_white;
            else
                return filled ?
                        R.drawable.ic_default_song_icon :
                        R.drawable.ic_default_song_icon;
        }
    }

    /**
     * Uses the transparent artwork on light themes, as judged by isLightTheme.
     */
    public static int getAlbumsIcon(Context context) {
        return isLightTheme(context) ?
                R.drawable.ic_albums_transparent_icon :
                R.drawable.ic_albums_icon;
    }

    public static int getArtistsIcon(Context context) {
        return isLightTheme(context) ?
                R.drawable.ic_artists_transparent_icon :
                R.drawable.ic_artists_icon;
    }

    /**
     * Values 4 to 7 count as special; isAccentTheme passes in the Config.h value.
     */
    public static boolean isSpecialTheme(int themeIndex) {
        switch (themeIndex) {
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }
}
