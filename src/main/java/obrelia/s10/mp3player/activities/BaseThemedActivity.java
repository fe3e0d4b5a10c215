/*
 * Theme engine base activity that, before creation, swaps a premium accent theme for a free one
 * when the user is neither ad-free nor VIP and has not bought that skin. The replacement is the
 * last free theme id, or the default theme when that id is 0. It also applies the saved language
 * to the base context and sends volume keys to the music stream unless DeviceUtils excludes the
 * device. Each screen start is logged.
 */
package obrelia.s10.mp3player.activities;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.afollestad.appthemeengine.ATEActivity;

import obrelia.mp3player.utils.Analytics;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.DeviceUtils;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.ThemeHelper;

public class BaseThemedActivity extends ATEActivity {

    @Override
    public String a() {
        return ThemeHelper.getThemeKey(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate, so the theme is swapped before the activity is created.
        if (!AppPreferences.getInstance(this).isAdFreeOrVip() && obrelia.s10.mp3player.model.ThemeHelper.isAccentTheme(this)
                && !AppPreferences.getInstance(this).isSkinPremium(obrelia.s10.mp3player.model.ThemeHelper.getBackgroundColor(this))){
            int themeId = AppPreferences.getInstance(this).getLastNotPremiumTheme(); // 上一个非付费主题
            Log.e("Theme","Last theme:"+themeId);
            // An id of 0 falls back to the default theme; any other id is applied again.
            if (themeId == 0){
                obrelia.s10.mp3player.model.ThemeHelper.applyDefaultTheme(this); // 应用默认主题
            }else {
                obrelia.s10.mp3player.model.ThemeHelper.updateTheme(this, themeId); // 应用上一个非付费主题
            }
        }
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.skipVolumeStream()) {
            // Let the volume buttons control the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(LocaleUtils.applyLocale(newBase, AppPreferences.getInstance(newBase).getLanguage()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the concrete subclass name, so each screen is reported under its own class.
        Analytics.logScreen(getClass().getSimpleName());
    }
}
