/*
 * Connects a MiniPlayerFragment to the views of its inflated layout. The constructor looks up each
 * view by id, stores it in the fragment's fields, and attaches click listeners that forward to the
 * fragment's handler methods; unbind later reverses all of this. The four private View fields
 * exist only so unbind can find the clicked views again and detach their listeners. The
 * constructor must run first, and unbind may run only once per instance, because a second call
 * throws.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class MiniPlayerFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared at the start of unbind; a null value marks an instance
   * whose bindings are already released.
   */
  private MiniPlayerFragment target;

  /**
   * Kept only so unbind can remove the favourite view's click listener; the other three View
   * fields below do the same for their views.
   */
  private View viewFavourite;

  private View viewFullscreenMode;

  private View viewDevelopWithYoutube;

  private View viewPlayQueue;

  /**
   * Required lookups throw when the id is absent from source or the view has a different type, so
   * a layout missing one of them fails here rather than later with a null field. The four optional
   * lookups (duration, elapsed time, progress, play/pause) leave the field null instead, so the
   * fragment must null-check those.
   */
  public MiniPlayerFragment_ViewBinding(final MiniPlayerFragment target, View source) {
    this.target = target;

    View view;
    target.player_container = Utils.findRequiredViewAsType(source,R.id.player_container, "field 'player_container'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source,R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.shuffle = Utils.findRequiredViewAsType(source,R.id.shuffle, "field 'shuffle'", ImageView.class);
    // The favourite view is found once, then cast for the field and reused as the listener host,
    // so the field and the listener always refer to the same view.
    view = Utils.findRequiredView(source,R.id.favourite, "method 'onFavouriteClicked'");
    target.favourite = Utils.castView(view, R.id.favourite, "field 'favourite'", ImageView.class);
    viewFavourite = view;
    // The debouncing listener drops a repeat tap that lands before the previous one has been
    // processed, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFavouriteClicked();
      }
    });
    target.previous = Utils.findRequiredViewAsType(source,R.id.previous, "field 'previous'", MaterialIconView.class);
    target.next = Utils.findRequiredViewAsType(source,R.id.next, "field 'next'", MaterialIconView.class);
    target.songtitle = Utils.findRequiredViewAsType(source,R.id.song_title, "field 'songtitle'", TextView.class);
    target.songartist = Utils.findRequiredViewAsType(source,R.id.song_artist, "field 'songartist'", TextView.class);
    target.songduration = Utils.findOptionalViewAsType(source,R.id.song_duration, "field 'songduration'", TextView.class);
    target.elapsedtime = Utils.findOptionalViewAsType(source,R.id.song_elapsed_time, "field 'elapsedtime'", TextView.class);
    target.mProgress = Utils.findOptionalViewAsType(source,R.id.song_progress, "field 'mProgress'", SeekBar.class);
    target.mPlayPause = Utils.findOptionalViewAsType(source,R.id.playpause, "field 'mPlayPause'", PlayPauseButton.class);
    target.playPauseFloating = Utils.findRequiredViewAsType(source,R.id.playpausefloating, "field 'playPauseFloating'", FloatingActionButton.class);
    view = Utils.findRequiredView(source,R.id.fullscreen_mode, "field 'fullscreenMode' and method 'onFullscreenMode'");
    target.fullscreenMode = Utils.castView(view, R.id.fullscreen_mode, "field 'fullscreenMode'", ImageView.class);
    viewFullscreenMode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFullscreenMode();
      }
    });
    target.backgroundView = Utils.findRequiredViewAsType(source,R.id.background_image, "field 'backgroundView'", ImageView.class);
    target.loadingView = Utils.findRequiredViewAsType(source,R.id.loading_view, "field 'loadingView'", SpinKitView.class);
    // This view and the queue view below get a listener but no fragment field, so the fragment
    // reacts to their taps without holding a reference to them.
    view = Utils.findRequiredView(source,R.id.develop_with_youtube, "method 'onDevelopWithYoutubeClicked'");
    viewDevelopWithYoutube = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDevelopWithYoutubeClicked();
      }
    });
    view = Utils.findRequiredView(source,R.id.play_queue, "method 'onQueueClicked'");
    viewPlayQueue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onQueueClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MiniPlayerFragment target = this.target;
    // A second call fails fast instead of dereferencing the listener-host fields that the first
    // call already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields lets the destroyed view hierarchy be collected even though the
    // fragment outlives it.
    target.player_container = null;
    target.toolbar = null;
    target.shuffle = null;
    target.favourite = null;
    target.previous = null;
    target.next = null;
    target.songtitle = null;
    target.songartist = null;
    target.songduration = null;
    target.elapsedtime = null;
    target.mProgress = null;
    target.mPlayPause = null;
    target.playPauseFloating = null;
    target.fullscreenMode = null;
    target.backgroundView = null;
    target.loadingView = null;

    // Each listener captures the fragment, so it is detached to stop the views from keeping the
    // fragment reachable.
    viewFavourite.setOnClickListener(null);
    viewFavourite = null;
    viewFullscreenMode.setOnClickListener(null);
    viewFullscreenMode = null;
    viewDevelopWithYoutube.setOnClickListener(null);
    viewDevelopWithYoutube = null;
    viewPlayQueue.setOnClickListener(null);
    viewPlayQueue = null;
  }
}
