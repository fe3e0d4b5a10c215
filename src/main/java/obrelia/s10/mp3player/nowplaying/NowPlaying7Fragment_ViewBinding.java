/*
 * Binds the BindView fields of NowPlaying7Fragment after the base class bindings and sets them
 * back to null in unbind. Each view is required and fails the binding if it is missing, except the
 * play-queue button, which is looked up optionally and may be left null.
 */
package obrelia.s10.mp3player.nowplaying;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class NowPlaying7Fragment_ViewBinding extends BaseNowplayingFragment_ViewBinding {
  private NowPlaying7Fragment target;

  public NowPlaying7Fragment_ViewBinding(NowPlaying7Fragment target, View source) {
    super(target, source);

    this.target = target;

    target.mBlurredArt = Utils.findRequiredViewAsType(source, R.id.album_art_blurred, "field 'mBlurredArt'", ImageView.class);
    target.mPlayQueueButton = Utils.findOptionalViewAsType(source, R.id.play_queue, "field 'mPlayQueueButton'", ImageView.class);
    target.mEqualizerButton = Utils.findRequiredViewAsType(source, R.id.equalizer, "field 'mEqualizerButton'", ImageView.class);
    target.mAdLayout = Utils.findRequiredViewAsType(source, R.id.ad_wrap, "field 'mAdLayout'", ViewGroup.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.ad_close, "field 'closeButton'", ImageView.class);
    target.mAlbumLayout = Utils.findRequiredViewAsType(source, R.id.album_art_wrap, "field 'mAlbumLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    NowPlaying7Fragment target = this.target;
    // A second unbind throws because target was nulled on the first call. The fields are cleared
    // before the base class unbinds its own.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBlurredArt = null;
    target.mPlayQueueButton = null;
    target.mEqualizerButton = null;
    target.mAdLayout = null;
    target.closeButton = null;
    target.mAlbumLayout = null;

    super.unbind();
  }
}
