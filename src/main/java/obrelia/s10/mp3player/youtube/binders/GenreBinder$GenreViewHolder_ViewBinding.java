/*
 * Attaches a GenreBinder.GenreViewHolder's icon and title fields to the matching child views of a
 * grid cell, and detaches them again. The constructor runs on the inflated cell view, and unbind
 * may run once per instance.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class GenreBinder$GenreViewHolder_ViewBinding implements Unbinder {
  private GenreBinder.GenreViewHolder holder;

  public GenreBinder$GenreViewHolder_ViewBinding(GenreBinder.GenreViewHolder holder, View view) {
    this.holder = holder;

    holder.icon = Utils.findRequiredViewAsType(view, R.id.genre_icon, "field 'icon'", ImageView.class);
    holder.title = Utils.findRequiredViewAsType(view, R.id.genre_title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    GenreBinder.GenreViewHolder holder = this.holder;
    // The first unbind clears this.holder, so a second call fails here instead of silently doing
    // nothing.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.icon = null;
    holder.title = null;
  }
}
