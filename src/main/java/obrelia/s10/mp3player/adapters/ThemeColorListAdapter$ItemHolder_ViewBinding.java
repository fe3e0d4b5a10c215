/*
 * Looks up the three image views of a theme color row by id, assigns them to the ItemHolder and
 * clears them again on unbind. All three lookups are required, so a row layout missing any id
 * fails when it is bound.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class ThemeColorListAdapter$ItemHolder_ViewBinding implements Unbinder {
  private ThemeColorListAdapter.ItemHolder target;

  public ThemeColorListAdapter$ItemHolder_ViewBinding(ThemeColorListAdapter.ItemHolder target,
      View source) {
    this.target = target;

    target.theme_color = Utils.findRequiredViewAsType(source, R.id.iv_color, "field 'theme_color'", ImageView.class);
    target.theme_selector = Utils.findRequiredViewAsType(source, R.id.iv_selector, "field 'theme_selector'", ImageView.class);
    target.premiumTag = Utils.findRequiredViewAsType(source, R.id.premium_icon, "field 'premiumTag'", ImageView.class);
  }

  @Override
  public void unbind() {
    ThemeColorListAdapter.ItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw IllegalStateException instead of touching
    // the holder again.
    this.target = null;

    target.theme_color = null;
    target.theme_selector = null;
    target.premiumTag = null;
  }
}
