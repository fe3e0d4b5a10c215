/*
 * Shows one style page: a one-based number, a preview image and a marker that is visible when this
 * page's style is the saved one. The page number argument drives the label, the image, the marker
 * check and the id written on a tap. In now-playing mode a tap on the image writes this page's id
 * to the shared "fragment_id" preferences. It then updates the marker and calls the parent
 * StyleSelectorFragment's refresh, which rebuilds all pages and closes the screen.
 */
package obrelia.s10.mp3player.subfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.NavigationHelper;

public class StyleSelectorPageFragment extends Fragment {

  SharedPreferences prefs;
  ImageView styleImage;
  SharedPreferences.Editor editor;
  ImageView lockIcon;
  View foreground;
  ImageView currentMarker;

  /**
   * pageNumber is expected in 0 to 6; what holds the selector mode checked in the tap handler.
   */
  public static StyleSelectorPageFragment newInstance(int pageNumber, String what) {
    StyleSelectorPageFragment myFragment = new StyleSelectorPageFragment();
    Bundle args = new Bundle();
    args.putInt("pageNumber", pageNumber);
    args.putString("what", what);
    myFragment.setArguments(args);

    return myFragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_style_selector_pager, container, false);

    TextView txtView = (TextView) v.findViewById(R.id.style_name);
    // The label is one-based, so page 0 shows "1".
    String style = String.valueOf((getArguments().getInt("pageNumber") + 1));

    txtView.setText(style);

    prefs = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE);

    styleImage = (ImageView) v.findViewById(R.id.style_image);
    lockIcon = (ImageView) v.findViewById(R.id.img_lock);

    styleImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        saveAsNowPlaying();
      }
    });

    // A page number outside 0 to 6 keeps the layout's default image.
    switch (getArguments().getInt("pageNumber")) {
      case 0:
        styleImage.setImageResource(R.drawable.theme_0);
        break;
      case 1:
        styleImage.setImageResource(R.drawable.theme_1);
        break;
      case 2:
        styleImage.setImageResource(R.drawable.theme_2);
        break;
      case 3:
        styleImage.setImageResource(R.drawable.theme_3);
        break;
      case 4:
        styleImage.setImageResource(R.drawable.theme_4);
        break;
      case 5:
        styleImage.setImageResource(R.drawable.theme_5);
        break;
      case 6:
        styleImage.setImageResource(R.drawable.theme_6);
        break;
    }

    currentMarker = (ImageView) v.findViewById(R.id.currentStyle);
    foreground = (View) v.findViewById(R.id.foreground);

    // Runs during view creation, so the marker already matches the saved id; onResume then hides
    // the foreground overlay again, leaving only the marker.
    updateCurrentMarker();

    return v;
  }

  @Override public void onResume() {
    super.onResume();

    hideOverlays();
  }

  private void hideOverlays() {
    lockIcon.setVisibility(View.GONE);

    foreground.setVisibility(View.GONE);
  }

  /**
   * Marks this page when its index equals the index that NavigationHelper gives for the saved id,
   * which defaults to "timber7".
   */
  public void updateCurrentMarker() {

    String currentTheme = prefs.getString("nowplaying_fragment_id", "timber7");

    if (getArguments().getInt("pageNumber") == NavigationHelper.nowPlayingIndex(currentTheme)) {
      currentMarker.setVisibility(View.VISIBLE);

      foreground.setVisibility(View.VISIBLE);
    } else {
      currentMarker.setVisibility(View.GONE);

      foreground.setVisibility(View.GONE);
    }
  }

  /**
   * Taps do nothing unless the mode is "style_selector_nowplaying".
   */
  private void saveAsNowPlaying() {
    if (getArguments().getString("what").equals("style_selector_nowplaying")) {
      editor = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE).edit();
      editor.putString("nowplaying_fragment_id", themeIdForPage());
      // apply updates the in-memory preferences at once, so updateCurrentMarker and the parent's
      // scrollToSavedPage read the new id even though the disk write is asynchronous.
      editor.apply(); // apply to fragment id

      if (getActivity() != null) {
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
        appPreferences.setNowPlayingTheme(true);
      }

      updateCurrentMarker();

      // The cast holds only while this page is hosted through StyleSelectorFragment's child
      // fragment manager.
      StyleSelectorFragment parentFragment = (StyleSelectorFragment) getParentFragment();
      parentFragment.refresh(); // update
    }
  }

  /**
   * Page 0 maps to "timber7" and pages 1 to 6 map to "timber1" to "timber6"; any other number
   * falls back to "timber7", the same default used when reading the preference.
   */
  private String themeIdForPage() {
    switch (getArguments().getInt("pageNumber")) {
      case 0:
        return "timber7";
      case 1:
        return "timber1";
      case 2:
        return "timber2";
      case 3:
        return "timber3";
      case 4:
        return "timber4";
      case 5:
        return "timber5";
      case 6:
        return "timber6";
      default:
        return "timber7";
    }
  }
}
