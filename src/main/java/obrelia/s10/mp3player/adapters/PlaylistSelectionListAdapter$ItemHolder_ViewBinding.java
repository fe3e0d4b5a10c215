/*
 * Wires the six view fields of a playlist selection row holder to views looked up by id in the
 * row, and releases them on unbind. Each lookup is required, so a layout that lacks one of these
 * ids, or holds a view of another type there, makes the constructor throw rather than leave a
 * field null.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class PlaylistSelectionListAdapter$ItemHolder_ViewBinding implements Unbinder {
  private PlaylistSelectionListAdapter.ItemHolder target;

  public PlaylistSelectionListAdapter$ItemHolder_ViewBinding(PlaylistSelectionListAdapter.ItemHolder target,
      View source) {
    this.target = target;

    target.playlistTitleTextView = Utils.findRequiredViewAsType(source, R.id.playlist_title, "field 'playlistTitleTextView'", TextView.class);
    target.songCountTextView = Utils.findRequiredViewAsType(source, R.id.song_count, "field 'songCountTextView'", TextView.class);
    target.playlistIconImageView = Utils.findRequiredViewAsType(source, R.id.playlist_icon, "field 'playlistIconImageView'", ImageView.class);
    target.selection = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selection'", ImageView.class);
    target.reorder = Utils.findRequiredViewAsType(source, R.id.reorder, "field 'reorder'", ImageView.class);
    target.playlistTypeIcon = Utils.findRequiredViewAsType(source, R.id.playlist_type_icon, "field 'playlistTypeIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    PlaylistSelectionListAdapter.ItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target first makes a second unbind hit the null check above and throw,
    // instead of nulling the fields twice.
    this.target = null;

    target.playlistTitleTextView = null;
    target.songCountTextView = null;
    target.playlistIconImageView = null;
    target.selection = null;
    target.reorder = null;
    target.playlistTypeIcon = null;
  }
}
