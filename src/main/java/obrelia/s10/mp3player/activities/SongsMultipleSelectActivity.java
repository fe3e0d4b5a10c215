/*
 * Hosts a multi-select song list fragment, but only after confirming storage permission; without
 * permission it hands off to MainActivity. The "ArgSource" extra from the launching intent goes
 * unchanged into the fragment. A DeleteController shares this activity's CompositeDisposable and
 * receives every activity result, and the disposables are cleared when the activity is destroyed.
 */
package obrelia.s10.mp3player.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.SongsMultipleSelectFragment;
import obrelia.s10.mp3player.delete.DeleteController;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.Analytics2;
import io.reactivex.disposables.CompositeDisposable;

import java.io.Serializable;

public class SongsMultipleSelectActivity extends BaseThemedActivity
  implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {

  /**
   * Shared with DeleteController, so subscriptions that controller adds are cleared in onDestroy.
   */
  private CompositeDisposable disposables = new CompositeDisposable();
  /**
   * Stays null when onCreate returns early without permission; onActivityResult checks for this.
   */
  private DeleteController resultHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without storage permission the list can't be shown. The activity finishes, opens
    // MainActivity, and returns before any layout or fragment is created.
    if (!PermissionUtils.hasStoragePermission((Context) this)) {
      finish();
      startActivity(new Intent(this, MainActivity.class));
      return;
    }

    Serializable source = getIntent().getSerializableExtra("ArgSource");

    setContentView(R.layout.empty_fragment_activity);
    if (ThemeHelper.isLightTheme(this)) {
      obrelia.mp3player.utils.ViewUtils.applyStatusBarStyle(this);
    }

    SongsMultipleSelectFragment fragment = SongsMultipleSelectFragment.newInstance(source);
    FragmentManager fm = getSupportFragmentManager();
    try {
      // commitAllowingStateLoss lets the replace go through even after state has been saved. Any
      // throwable is only printed, so the activity stays open with an empty container.
      fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    } catch (Throwable e) {
      ThrowableExtension.printStackTrace(e);
    }

    // Created last, so it exists only on the path that got past the permission check.
    resultHandler = new DeleteController(SongsMultipleSelectActivity.this, disposables);
  }

  @Override
  protected void onStart() {
    super.onStart();

    Analytics2.trackPageView(this, "歌曲多选界面");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the toolbar's home/up item is handled here; returning false for every other item leaves
    // it to other handlers.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return false;
    }
  }

  @Override
  public int b() {
    // Picks the theme from the "dark_theme" preference, which defaults to false, so the light
    // style is used until that preference is set.
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
            ? R.style.AppThemeDark : R.style.AppThemeLight;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultHandler != null) {
      resultHandler.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    // clear() disposes the current subscriptions but leaves the container usable, unlike
    // dispose().
    super.onDestroy();

    disposables.clear();
  }

}
