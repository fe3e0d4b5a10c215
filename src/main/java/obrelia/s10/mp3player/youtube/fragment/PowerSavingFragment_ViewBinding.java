/*
 * ButterKnife binding for PowerSavingFragment. The constructor finds every annotated view in the
 * inflated layout, casts it to its field type and assigns it, then routes develop_with_youtube
 * clicks to onDevelopWithYoutubeClicked. unbind reverses this by nulling each field and removing
 * the click listener, and it may run only once.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

import musicplayer.youtube.slidetoact.SlideView;

public class PowerSavingFragment_ViewBinding implements Unbinder {
  private PowerSavingFragment target;

  /**
   * Kept only so unbind can remove the click listener from this view.
   */
  private View developWithYoutubeView;

  @UiThread
  public PowerSavingFragment_ViewBinding(final PowerSavingFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from source, so every one of these views must
    // exist in the layout passed in.
    target.rootView = Utils.findRequiredView(source, R.id.root_view, "field 'rootView'");
    target.slideView = Utils.findRequiredViewAsType(source, R.id.slide_to_next, "field 'slideView'", SlideView.class);
    target.playerContainer = Utils.findRequiredViewAsType(source, R.id.player_container, "field 'playerContainer'", FrameLayout.class);
    target.songTitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'songTitle'", TextView.class);
    target.songArtist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'songArtist'", TextView.class);
    target.slideUnlock = Utils.findRequiredViewAsType(source, R.id.slide_unlock, "field 'slideUnlock'", SlideView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'titleTextView'", TextView.class);
    target.backgroundView = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'backgroundView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.develop_with_youtube, "method 'onDevelopWithYoutubeClicked'");
    developWithYoutubeView = view;
    // DebouncingOnClickListener drops a click that follows too soon after another, so a double tap
    // does not open the dialog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDevelopWithYoutubeClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PowerSavingFragment target = this.target;
    // A second unbind is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.slideView = null;
    target.playerContainer = null;
    target.songTitle = null;
    target.songArtist = null;
    target.slideUnlock = null;
    target.titleTextView = null;
    target.backgroundView = null;

    // Removing the listener drops its reference to the fragment held by the view.
    developWithYoutubeView.setOnClickListener(null);
    developWithYoutubeView = null;
  }
}
