/*
 * Hosts either the settings screen or a now-playing style selector in one fragment container,
 * chosen by the launching intent's action. onCreate sets the matching title and places the
 * fragment, reusing one already registered under its tag. onStart records a page view for the
 * chosen mode. Back handling also differs: the style selector logs the saved now-playing fragment
 * id and finishes, while settings returns to MainActivity.
 */
package obrelia.s10.mp3player.activities;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.SettingsFragment;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.subfragments.StyleSelectorFragment;
import obrelia.mp3player.utils.Analytics2;

public class SettingsActivity extends BaseThemedActivity implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {

    /**
     * The intent action; null or any value other than "settings_style_selector" selects the
     * settings screen.
     */
    String action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        action = getIntent().getAction();

        // Any exception during setup, such as null extras in selector mode, is printed and leaves
        // the container empty instead of crashing.
        try {
            if ("settings_style_selector".equals(action)) {
                getSupportActionBar().setTitle(R.string.now_playing);

                String style_selector_what = getIntent().getExtras().getString("style_selector_what");

                FragmentManager fragmentManager = getSupportFragmentManager();
                // Looking the fragment up by tag reuses one restored after recreation instead of
                // stacking a second copy.
                Fragment fragment = fragmentManager.findFragmentByTag(StyleSelectorFragment.class.getSimpleName());
                if (fragment == null) {
                    fragment = StyleSelectorFragment.newInstance(style_selector_what);
                }
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment, StyleSelectorFragment.class.getSimpleName())
                        .commit();
            }else {
                getSupportActionBar().setTitle(R.string.settings);
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(SettingsFragment.class.getSimpleName());
                if (fragment == null) {
                    fragment = new SettingsFragment();
                }
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment, SettingsFragment.class.getSimpleName())
                        .commit();
            }
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The page name logged depends on the same action check used in onCreate.
        Analytics2.trackPageView(SettingsActivity.this, "settings_style_selector".equals(action)?"播放主题选择页面":"设置页面");

        // System bars are styled only for the light theme.
        if (ThemeHelper.isLightTheme(this)) {
            applySystemBars(this);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed so both modes keep their own exit
                // handling.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int b() {
        // Uses the "dark_theme" preference, defaulting to the light style.
        return PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean("dark_theme", false) ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    public void onBackPressed() {
        if("settings_style_selector".equals(action)){
            // Falls back to "timber7" when no now-playing fragment id has been saved.
            String nowplaying_fragment_id = getSharedPreferences("fragment_id", 0)
                    .getString("nowplaying_fragment_id", "timber7");
            Analytics2.trackEvent(SettingsActivity.this, "全屏播放器点击情况", "播放器主题名称"+nowplaying_fragment_id);
            finish();
        }else{
            Intent upIntent = new Intent(SettingsActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes
            // activities above it, instead of starting another instance.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
            finish();
        }

    }
}
