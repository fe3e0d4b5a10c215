/*
 * Fills the seven view fields of a PlaylistAdapter.ItemHolder by id from a playlist row, including
 * the ad and header containers, and nulls them all on unbind.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class PlaylistAdapter$ItemHolder_ViewBinding implements Unbinder {
  private PlaylistAdapter.ItemHolder target;

  /**
   * Only the given source row is searched, and the holder keeps these references until unbind.
   */
  public PlaylistAdapter$ItemHolder_ViewBinding(PlaylistAdapter.ItemHolder target, View source) {
    this.target = target;

    // Every lookup throws if the id is absent from the row or the view has another type, so the
    // row layout must contain all seven ids.
    target.title = Utils.findRequiredViewAsType(source, R.id.album_title, "field 'title'", TextView.class);
    target.artist = Utils.findRequiredViewAsType(source, R.id.album_artist, "field 'artist'", TextView.class);
    target.albumArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'albumArt'", ImageView.class);
    target.popupMenu = Utils.findRequiredViewAsType(source, R.id.popup_menu, "field 'popupMenu'", ImageView.class);
    target.adWrapper = Utils.findRequiredViewAsType(source, R.id.ad_layout, "field 'adWrapper'", LinearLayout.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
    target.playlistTypeIcon = Utils.findRequiredViewAsType(source, R.id.playlist_type_icon, "field 'playlistTypeIcon'",
        ImageView.class);
  }

  @Override
  public void unbind() {
    PlaylistAdapter.ItemHolder target = this.target;
    // Clearing target first makes a second unbind fail with IllegalStateException instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.artist = null;
    target.albumArt = null;
    target.popupMenu = null;
    target.adWrapper = null;
    target.headerLayout = null;
    target.playlistTypeIcon = null;
  }
}
