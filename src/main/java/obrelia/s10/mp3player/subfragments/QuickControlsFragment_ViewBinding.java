/*
 * Connects the fragment's fields to the views of its inflated layout by looking each one up by id,
 * casting where a view type is given, and storing it on the fragment. unbind sets every one of
 * those fields back to null and can run only once.
 */
package obrelia.s10.mp3player.subfragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Keeps the fragment whose fields it fills until unbind releases it.
 */
public class QuickControlsFragment_ViewBinding implements Unbinder {
  private QuickControlsFragment target;

  /**
   * Each lookup is required: an id missing from the layout, or a view of the wrong type, makes the
   * lookup fail here rather than leaving a null field. The quoted field names are only used in the
   * failure messages.
   */
  public QuickControlsFragment_ViewBinding(QuickControlsFragment target, View source) {
    this.target = target;

    target.topContainer = Utils.findRequiredView(source, R.id.topContainer, "field 'topContainer'");
    target.quickControlFrame = Utils.findRequiredView(source, R.id.quick_controls_frame, "field 'quickControlFrame'");
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.song_progress_normal, "field 'mProgress'", ProgressBar.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.song_progress, "field 'mSeekBar'", SeekBar.class);
    target.mPlayPauseExpanded = Utils.findRequiredViewAsType(source, R.id.playpause, "field 'mPlayPauseExpanded'", PlayPauseButton.class);
    target.mPlayPause = Utils.findRequiredViewAsType(source, R.id.play_pause, "field 'mPlayPause'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mTitleExpanded = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'mTitleExpanded'", TextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
    target.mArtistExpanded = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'mArtistExpanded'", TextView.class);
    target.mAlbumArt = Utils.findRequiredViewAsType(source, R.id.album_art_nowplayingcard, "field 'mAlbumArt'", ImageView.class);
    target.mBlurredArt = Utils.findRequiredViewAsType(source, R.id.blurredAlbumart, "field 'mBlurredArt'", ImageView.class);
    target.mPlayQueue = Utils.findRequiredViewAsType(source, R.id.iv_open_play_queue, "field 'mPlayQueue'", ImageView.class);
    target.playPauseWrapperExpanded = Utils.findRequiredView(source, R.id.playpausewrapper, "field 'playPauseWrapperExpanded'");
    target.previous = Utils.findRequiredViewAsType(source, R.id.previous, "field 'previous'", MaterialIconView.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.next, "field 'next'", MaterialIconView.class);
  }

  @Override
  public void unbind() {
    QuickControlsFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding no longer holds on to
    // the fragment.
    this.target = null;

    target.topContainer = null;
    target.quickControlFrame = null;
    target.mProgress = null;
    target.mSeekBar = null;
    target.mPlayPauseExpanded = null;
    target.mPlayPause = null;
    target.mTitle = null;
    target.mTitleExpanded = null;
    target.mArtist = null;
    target.mArtistExpanded = null;
    target.mAlbumArt = null;
    target.mBlurredArt = null;
    target.mPlayQueue = null;
    target.playPauseWrapperExpanded = null;
    target.previous = null;
    target.next = null;
  }
}
