/*
 * Connects a now-playing fragment to the views of whichever style layout it shows. The constructor
 * looks up each common view in the inflated layout by id and stores it straight into the
 * fragment's fields, and unbind later sets every one of them back to null. Because every lookup is
 * optional, a layout that leaves out a view just leaves that field null, so the fragment has to
 * check a field before using it. The binding is good for one bind and one unbind.
 */
package obrelia.s10.mp3player.nowplaying;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.steamcrafted.materialiconlib.MaterialIconView;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.PlayPauseButton;

/**
 * Binds the views common to the now-playing styles. Every one is optional: a style's layout has
 * only those it shows.
 */
public class BaseNowplayingFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields this binding fills; it is set to null on unbind, which marks the
   * binding as spent.
   */
  private BaseNowplayingFragment target;

  public BaseNowplayingFragment_ViewBinding(BaseNowplayingFragment target, View source) {
    this.target = target;

    // ButterKnife's optional lookup returns null when the id is absent and casts the view to the
    // given class otherwise; the quoted name only appears in the error raised on a wrong type.
    target.songtitle = Utils.findOptionalViewAsType(source, R.id.song_title, "field 'songtitle'", TextView.class);
    target.songalbum = Utils.findOptionalViewAsType(source, R.id.song_album, "field 'songalbum'", TextView.class);
    target.songartist = Utils.findOptionalViewAsType(source, R.id.song_artist, "field 'songartist'", TextView.class);
    target.songduration = Utils.findOptionalViewAsType(source, R.id.song_duration, "field 'songduration'", TextView.class);
    target.elapsedtime = Utils.findOptionalViewAsType(source, R.id.song_elapsed_time, "field 'elapsedtime'", TextView.class);
    target.albumart = Utils.findOptionalViewAsType(source, R.id.album_art, "field 'albumart'", ImageView.class);
    // The shuffle view is taken as it is found, with no type check, and is null when the layout
    // has no such id.
    target.shuffle = source.findViewById(R.id.shuffle);
    target.next = Utils.findOptionalViewAsType(source, R.id.next, "field 'next'", MaterialIconView.class);
    target.previous = Utils.findOptionalViewAsType(source, R.id.previous, "field 'previous'", MaterialIconView.class);
    target.mPlayPause = Utils.findOptionalViewAsType(source, R.id.playpause, "field 'mPlayPause'", PlayPauseButton.class);
    target.playPauseWrapper = source.findViewById(R.id.playpausewrapper);
    target.playPauseFloating = Utils.findOptionalViewAsType(source, R.id.playpausefloating, "field 'playPauseFloating'", FloatingActionButton.class);
    target.mProgress = Utils.findOptionalViewAsType(source, R.id.song_progress, "field 'mProgress'", SeekBar.class);
  }

  @Override
  public void unbind() {
    BaseNowplayingFragment target = this.target;
    // A second unbind throws instead of quietly doing nothing, which shows up code that unbinds
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so the binding already counts as spent while the
    // fields are being reset.
    this.target = null;

    target.songtitle = null;
    target.songalbum = null;
    target.songartist = null;
    target.songduration = null;
    target.elapsedtime = null;
    target.albumart = null;
    target.shuffle = null;
    target.next = null;
    target.previous = null;
    target.mPlayPause = null;
    target.playPauseWrapper = null;
    target.playPauseFloating = null;
    target.mProgress = null;
  }
}
