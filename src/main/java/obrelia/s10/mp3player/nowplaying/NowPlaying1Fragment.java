/*
 * Shows a now-playing screen from the fragment_playing1 layout. When the theme engine's color for
 * ateKey equals the dark tint color, it turns the title, album, artist, duration and elapsed-time
 * text and the next and previous controls white, and getTextColor applies the same test.
 */
package obrelia.s10.mp3player.nowplaying;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;

public class NowPlaying1Fragment extends BaseNowplayingFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    setupViews();
    if (Config.D(getActivity(), ateKey) == ThemeHelper.tintColorDark) {
      songtitle.setTextColor(Color.WHITE);
      songalbum.setTextColor(Color.WHITE);
      songartist.setTextColor(Color.WHITE);
      songduration.setTextColor(Color.WHITE);
      elapsedtime.setTextColor(Color.WHITE);
      next.setColor(Color.WHITE);
      previous.setColor(Color.WHITE);
    }
    setAlbumArtView(albumart);
    return view;
  }

  @Override
  protected int getTextColor() {
    // Returns white under the dark tint and black otherwise, so it matches the colors forced in
    // onCreateView.
    if (Config.D(getActivity(), ateKey) == ThemeHelper.tintColorDark) {
      return Color.WHITE;
    }
    return Color.BLACK;
  }

  @Override
  int getLayoutId() {
    return R.layout.fragment_playing1;
  }
}
