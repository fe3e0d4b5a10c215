/*
 * Looks up each view field of a SongItemHolder by id in the row view, then clears them all on
 * unbind. The constructor fills all nine fields at once. unbind may run only once: it clears its
 * own target reference first, so a second call throws IllegalStateException instead of touching
 * the holder again.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.MusicVisualizer;

/**
 * Binds SongItemHolder fields by view id. adWrapper and reorder use the optional lookup and the rest the required one,
 * which matches the holder treating those two as possibly null.
 */
public class SongsListAdapter$SongItemHolder_ViewBinding implements Unbinder {
  private SongsListAdapter.SongItemHolder target;

  public SongsListAdapter$SongItemHolder_ViewBinding(SongsListAdapter.SongItemHolder target,
      View source) {
    this.target = target;

    // A required lookup throws when the id is absent from the row or the view has another type,
    // and the quoted description names the field in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
    target.artist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'artist'", TextView.class);
    target.albumArt = Utils.findRequiredViewAsType(source, R.id.albumArt, "field 'albumArt'", ImageView.class);
    target.popupMenu = Utils.findRequiredViewAsType(source, R.id.popup_menu, "field 'popupMenu'", ImageView.class);
    target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
    target.visualizer = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'visualizer'", MusicVisualizer.class);
    target.adWrapper = Utils.findOptionalViewAsType(source, R.id.ad_layout, "field 'adWrapper'", LinearLayout.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
    target.reorder = Utils.findOptionalViewAsType(source, R.id.reorder, "field 'reorder'", ImageView.class);
  }

  @Override
  public void unbind() {
    SongsListAdapter.SongItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes a repeated unbind reach the exception above.
    this.target = null;

    // Nulling every field drops the holder's references to the row's views, including the two
    // optional ones that may already be null.
    target.title = null;
    target.artist = null;
    target.albumArt = null;
    target.popupMenu = null;
    target.bitRate = null;
    target.visualizer = null;
    target.adWrapper = null;
    target.headerLayout = null;
    target.reorder = null;
  }
}
