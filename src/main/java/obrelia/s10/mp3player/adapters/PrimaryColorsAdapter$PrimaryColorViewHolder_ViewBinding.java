/*
 * Looks up the single colour swatch ImageView by id in a colour row and stores it on the holder,
 * throwing if the view is missing or is not an ImageView. unbind clears the field and throws if it
 * is called a second time.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class PrimaryColorsAdapter$PrimaryColorViewHolder_ViewBinding implements Unbinder {
  private PrimaryColorsAdapter.PrimaryColorViewHolder target;

  public PrimaryColorsAdapter$PrimaryColorViewHolder_ViewBinding(
      PrimaryColorsAdapter.PrimaryColorViewHolder target, View source) {
    this.target = target;

    target.colorView = Utils.findRequiredViewAsType(source, R.id.color_image, "field 'colorView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PrimaryColorsAdapter.PrimaryColorViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.colorView = null;
  }
}
