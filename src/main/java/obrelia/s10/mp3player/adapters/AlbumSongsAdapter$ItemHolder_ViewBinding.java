/*
 * Fills the seven view fields of an AlbumSongsAdapter row holder from one row view, looking each
 * up by id and requiring it to exist with the stated type. The string passed with each lookup
 * names the field in the error raised when that view is missing. unbind clears the target
 * reference first and then nulls every field, so any later call finds the target null and throws.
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

public class AlbumSongsAdapter$ItemHolder_ViewBinding implements Unbinder {
  private AlbumSongsAdapter.ItemHolder target;

  public AlbumSongsAdapter$ItemHolder_ViewBinding(AlbumSongsAdapter.ItemHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.song_duration, "field 'duration'", TextView.class);
    target.trackNumber = Utils.findRequiredViewAsType(source, R.id.trackNumber, "field 'trackNumber'", TextView.class);
    target.menu = Utils.findRequiredViewAsType(source, R.id.popup_menu, "field 'menu'", ImageView.class);
    target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
    target.visualizer = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'visualizer'", MusicVisualizer.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AlbumSongsAdapter.ItemHolder target = this.target;
    // A holder's binding can be cleared only once; calling unbind again is treated as a state
    // error rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.duration = null;
    target.trackNumber = null;
    target.menu = null;
    target.bitRate = null;
    target.visualizer = null;
    target.headerLayout = null;
  }
}
