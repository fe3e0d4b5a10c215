/*
 * Wires BottomPlayerFragment's views from a source layout at construction. Each field is looked up
 * by id, type-checked and assigned. Five views also get debounced click listeners that call the
 * fragment's handler methods. Those views are kept in the view fields so that unbind() can later
 * remove their listeners. unbind() nulls target first, so a second call throws.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Binds BottomPlayerFragment's view fields and its five click handlers. unbind() clears them and
 * removes the listeners; each instance can be unbound only once.
 */
public class BottomPlayerFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound. unbind() uses null here as its already-unbound check.
   */
  private BottomPlayerFragment target;

  /**
   * Each clickable view is kept only so unbind() can detach its listener.
   */
  private View viewPlayQueue;

  private View viewPlayPause;

  private View viewPlayPauseWrapper;

  private View viewPrevious;

  private View viewNext;

  public BottomPlayerFragment_ViewBinding(final BottomPlayerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type, naming the
    // quoted field. A layout change therefore fails here, at bind time.
    target.playerContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'playerContainer'", FrameLayout.class);
    target.mAlbumArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'mAlbumArt'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.bottom_progress_bar, "field 'mProgress'", ProgressBar.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.playback_seeker, "field 'mSeekBar'", SeekBar.class);
    target.mBlurredArt = Utils.findRequiredViewAsType(source, R.id.album_art_blurred, "field 'mBlurredArt'", ImageView.class);
    // The plain view gets the listener and the cast copy goes to the field. The description names
    // both field and method, for the error message.
    view = Utils.findRequiredView(source, R.id.play_queue, "field 'mPlayQueue' and method 'openQueue'");
    target.mPlayQueue = Utils.castView(view, R.id.play_queue, "field 'mPlayQueue'", ImageView.class);
    viewPlayQueue = view;
    // A debounced listener ignores further clicks until its posted reset runs on the main thread,
    // so a fast double tap calls openQueue once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openQueue();
      }
    });
    view = Utils.findRequiredView(source, R.id.play_pause, "field 'mPlayPause' and method 'playPauseClicked'");
    target.mPlayPause = Utils.castView(view, R.id.play_pause, "field 'mPlayPause'", ImageView.class);
    viewPlayPause = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playPauseClicked();
      }
    });
    target.mTitleExpanded = Utils.findRequiredViewAsType(source, R.id.title_expanded, "field 'mTitleExpanded'", TextView.class);
    target.mArtistExpanded = Utils.findRequiredViewAsType(source, R.id.artist_expanded, "field 'mArtistExpanded'", TextView.class);
    // Bound as a plain View, so no type check applies.
    target.topContainer = Utils.findRequiredView(source, R.id.top_container, "field 'topContainer'");
    // The click is taken on the wrapper, while the PlayPauseButton inside it is bound separately
    // below.
    view = Utils.findRequiredView(source, R.id.play_pause_wrapper, "field 'playPauseWrapperExpanded' and method 'playPauseInExpandedClicked'");
    target.playPauseWrapperExpanded = view;
    viewPlayPauseWrapper = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playPauseInExpandedClicked();
      }
    });
    target.mPlayPauseExpanded = Utils.findRequiredViewAsType(source, R.id.play_pause_expanded, "field 'mPlayPauseExpanded'", PlayPauseButton.class);
    view = Utils.findRequiredView(source, R.id.previous, "field 'previous' and method 'previousClicked'");
    target.previous = Utils.castView(view, R.id.previous, "field 'previous'", MaterialIconView.class);
    viewPrevious = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.previousClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'nextClicked'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", MaterialIconView.class);
    viewNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nextClicked();
      }
    });
    target.quickControlFrame = Utils.findRequiredView(source, R.id.quick_control_frame, "field 'quickControlFrame'");
  }

  @Override
  public void unbind() {
    BottomPlayerFragment target = this.target;
    // A second call throws here instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding counts as unbound even if a later step fails.
    this.target = null;

    // Dropping these references lets the old view hierarchy be collected while the fragment object
    // lives on.
    target.playerContainer = null;
    target.mAlbumArt = null;
    target.mTitle = null;
    target.mArtist = null;
    target.mProgress = null;
    target.mSeekBar = null;
    target.mBlurredArt = null;
    target.mPlayQueue = null;
    target.mPlayPause = null;
    target.mTitleExpanded = null;
    target.mArtistExpanded = null;
    target.topContainer = null;
    target.playPauseWrapperExpanded = null;
    target.mPlayPauseExpanded = null;
    target.previous = null;
    target.next = null;
    target.quickControlFrame = null;

    // Each listener captures target, so removing it cuts the link from the views back to the
    // fragment.
    viewPlayQueue.setOnClickListener(null);
    viewPlayQueue = null;
    viewPlayPause.setOnClickListener(null);
    viewPlayPause = null;
    viewPlayPauseWrapper.setOnClickListener(null);
    viewPlayPauseWrapper = null;
    viewPrevious.setOnClickListener(null);
    viewPrevious = null;
    viewNext.setOnClickListener(null);
    viewNext = null;
  }
}
