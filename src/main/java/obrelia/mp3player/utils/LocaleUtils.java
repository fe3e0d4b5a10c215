/*
 * Maps a language choice index to a Locale and applies it to a context's resources. languageNames
 * lists display names in the same order as the indices getLocale accepts, so a picker's selected
 * position can be passed straight through. applyLocale resolves the locale with getLocale, writes
 * it into the resources' configuration and returns the context to use afterwards.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The order must match the case numbers in getLocale: adding or reordering a name needs the
     * same change there, or a choice will map to the wrong language.
     */
    public static String[] languageNames = new String[]{
            "English", "Español", "Bahasa Indonesia", "Português do Brasil",
            "Русский", "Türkçe", "Deutsch", "Français",
            "Italiano", "日本語", "Polski", "العربية",
            "čeština", "ไทย", "한국어", "简体中文", "繁體中文"};

    public static Locale getLocale(int position) {
        Locale locale;
        switch (position) {
            case 0://英文
                locale = Locale.ENGLISH;
                break;
            case 1://西班牙文
                locale = new Locale("es");
                break;
            case 2://印尼文
                // Uses the older Indonesian code "in", the form Java's Locale has long used for
                // "id".
                locale = new Locale("in");
                break;
            case 3://葡萄牙文
                locale = new Locale("pt");
                break;
            case 4:
                //俄语
                locale = new Locale("ru");
                break;
            case 5:
                //土耳其
                locale = new Locale("tr");
                break;
            case 6:
                //德语
                locale = new Locale("de");
                break;
            case 7:
                //法语
                locale = new Locale("fr");
                break;
            case 8:
                //意大利语
                locale = new Locale("it");
                break;
            case 9:
                //日语
                locale = new Locale("ja");
                break;
            case 10:
                //波兰语
                locale = new Locale("pl");
                break;
            case 11:
                //阿拉伯
                locale = new Locale("ar");
                break;
            case 12:
                //捷克语
                locale = new Locale("cs");
                break;
            case 13:
                //泰语
                locale = new Locale("th");
                break;
            case 14:
                //韩语
                locale = new Locale("ko");
                break;
            case 15:
                //中文（简体）
                locale = new Locale("zh", "CN");
                break;
            case 16:
                //中文（繁体）
                locale = new Locale("zh", "TW");
                break;
            // Any index outside 0 to 16, such as -1, falls back to the device's default locale.
            default:
                locale = Locale.getDefault();
                break;
        }

        return locale;
    }

    /**
     * 更改语言
     */
    public static Context applyLocale(Context context, int position) {

        // Any exception is logged rather than thrown. The caller then gets back the original
        // context, or the new one if it was already created.
        try {
            Locale locale = LocaleUtils.getLocale(position);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // From API 17, setLocale also updates layout direction, which matters for Arabic;
            // older versions only set the field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            // From API 24, the new locale is seen only through the returned context, so callers
            // must use the return value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context = context.createConfigurationContext(configuration);
            }
            // Pushes the configuration into the resources of the current context: the new one on
            // API 24 and above, the original below that.
            context.getResources().updateConfiguration(configuration, null);
        } catch (Exception e) {
            Log.e("ContentValues", "changeLanguage", e);
        }

        return context;
    }
}
