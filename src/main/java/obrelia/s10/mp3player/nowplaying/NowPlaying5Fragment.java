/*
 * Shows a now-playing screen from the fragment_playing5 layout, passing its album_art view to
 * setAlbumArtView, and re-tints the shuffle floating action button with the accent color after
 * each shuffle-state update.
 */
package obrelia.s10.mp3player.nowplaying;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obrelia.mp3player.R;

public class NowPlaying5Fragment extends BaseNowplayingFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    setupViews();
    setAlbumArtView(view.findViewById(R.id.album_art));
    return view;
  }

  @Override
  public void updateShuffleState() {
    super.updateShuffleState();
    // Skips the tint once the fragment is detached. The cast assumes that this layout's shuffle
    // view is a FloatingActionButton.
    if (!isAdded())
      return;
    if (shuffle != null)
      ((FloatingActionButton) shuffle).setBackgroundTintList(ColorStateList.valueOf(accentColor));
  }

  @Override
  int getLayoutId() {
    return R.layout.fragment_playing5;
  }
}
