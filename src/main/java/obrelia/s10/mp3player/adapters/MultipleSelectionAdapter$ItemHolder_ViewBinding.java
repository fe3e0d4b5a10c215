/*
 * Assigns each view field of a MultipleSelectionAdapter.ItemHolder from the row view by id. On
 * unbind it nulls the same six fields and drops the holder reference, so one binding object serves
 * exactly one bind and one unbind.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class MultipleSelectionAdapter$ItemHolder_ViewBinding implements Unbinder {
  private MultipleSelectionAdapter.ItemHolder target;

  public MultipleSelectionAdapter$ItemHolder_ViewBinding(MultipleSelectionAdapter.ItemHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type throws during construction,
    // so the holder never gets a partly filled set of fields.
    target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
    target.artist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'artist'", TextView.class);
    target.albumArt = Utils.findRequiredViewAsType(source, R.id.albumArt, "field 'albumArt'", ImageView.class);
    target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
    target.selection = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selection'", ImageView.class);
    target.songLayout = Utils.findRequiredView(source, R.id.song_layout, "field 'songLayout'");
  }

  @Override
  public void unbind() {
    MultipleSelectionAdapter.ItemHolder target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.artist = null;
    target.albumArt = null;
    target.bitRate = null;
    target.selection = null;
    target.songLayout = null;
  }
}
