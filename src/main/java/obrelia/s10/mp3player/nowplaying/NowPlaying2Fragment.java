/*
 * Shows the now-playing page with the fragment_playing2 layout. Creating the view is left to
 * BaseNowplayingFragment; afterwards setupViews runs and albumart goes to setAlbumArtView, in that
 * order.
 */
package obrelia.s10.mp3player.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obrelia.mp3player.R;

/**
 * Now-playing style "timber2" on the base page: its own layout, the common views and controls.
 */
public class NowPlaying2Fragment extends BaseNowplayingFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    setupViews();
    // albumart is bound optionally, so it is null if this layout has no album_art view.
    setAlbumArtView(albumart);
    return view;
  }

  @Override
  int getLayoutId() {
    return R.layout.fragment_playing2;
  }
}
