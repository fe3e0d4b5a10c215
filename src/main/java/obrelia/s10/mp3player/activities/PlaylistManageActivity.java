package obrelia.s10.mp3player.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistManageFragment;
import obrelia.mp3player.utils.Analytics2;
import obrelia.s10.mp3player.model.ThemeHelper;

/**
 * Hosts PlaylistManageFragment, where playlists are ticked for deletion and reordered by drag.
 */
public class PlaylistManageActivity extends BaseThemedActivity
        implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_fragment_activity);
        if (ThemeHelper.isLightTheme(this)) {
            obrelia.mp3player.utils.ViewUtils.applyStatusBarStyle(this);
        }
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaylistManageFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics2.trackPageView(this, "Playlist管理界面");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int b() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
                ? R.style.AppThemeDark : R.style.AppThemeLight;
    }
}
