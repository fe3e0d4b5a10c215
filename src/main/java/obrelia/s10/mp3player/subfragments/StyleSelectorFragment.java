/*
 * Lets the user pick one of seven styles from a horizontal pager and closes the activity once a
 * choice is saved. The current style id lives in the "fragment_id" preferences under
 * "nowplaying_fragment_id", and it sets both the page the pager opens on and the analytics label
 * sent on finishing. Pages are nested child fragments that call refresh after saving a new id.
 * refresh rebuilds every page and then either posts the finish or finishes at once. onCreate must
 * load prefs before onCreateView, because scrollToSavedPage reads them.
 */
package obrelia.s10.mp3player.subfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.widgets.MultiViewPager;

public class StyleSelectorFragment extends Fragment {

  /**
   * Keeps "action" only when no arguments are given; if arguments exist without the key, this
   * becomes null.
   */
  public String selectorAction = "action";
  // ViewPager stuff
  MultiViewPager viewPager;
  FragmentStatePagerAdapter pagerAdapter;
  private StyleSelectorPageFragment currentPage;
  private SharedPreferences prefs;

  /**
   * Posted on the pager so the finish runs on a later main-thread pass, after the scroll started
   * by refresh; refresh removes any pending copy first, so at most one is queued.
   */
  Runnable selectRunnable = new Runnable() {
    @Override public void run() {
      finishWithSelectedTheme();
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // get arguments from the bundle...
    if (getArguments() != null) {
      selectorAction = getArguments().getString("style_selector_what");
    }

    // Must be set here: onCreateView calls scrollToSavedPage, which reads prefs.
    prefs = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE);
  }

  public static StyleSelectorFragment newInstance(
      final String selectorType) { // make with "what" arg for the fragments
    StyleSelectorFragment selectorFragment = new StyleSelectorFragment();
    Bundle args = new Bundle();
    args.putString("style_selector_what", selectorType);
    selectorFragment.setArguments(args);
    return selectorFragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_style_selector, container, false);

    selectorAction.equals("style_selector_nowplaying");

    // ViewPager
    viewPager = (MultiViewPager) v.findViewById(R.id.pager);
    // Uses the child fragment manager, so each page's getParentFragment is this fragment, which
    // the page's save handler relies on.
    pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
      @Override public int getCount() {
        // Seven pages, matching the cases 0 to 6 that each page handles.
        return 7;
      }

      @Override public Fragment getItem(int position) {
        // Holds the most recently built page, not necessarily the visible one; refresh uses it
        // only to check that a page has been built.
        currentPage = StyleSelectorPageFragment.newInstance(position, selectorAction);
        return currentPage;
      }

      // Returning POSITION_NONE makes every page rebuild, so each one rereads the saved id and
      // redraws its current-style marker.
      @Override public int getItemPosition(Object object) {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called
        return -2; // POSITION_NONE
      }
    };

    viewPager.setAdapter(pagerAdapter);

    scrollToSavedPage();

    return v;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String theme = ThemeHelper.getThemeKey(getActivity());
    if (!com.afollestad.appthemeengine.ATE.isConfigured(getActivity(), theme)) {
      // Falls back to a light grey background when no theme engine setup exists for the current
      // theme key.
      view.setBackgroundColor(0xFFF5F5F5);
    }
  }

  @Override public void onStart() {
    super.onStart();

    ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);
    ViewGroup decorView = (ViewGroup) contentView.getChildAt(0);
    decorView.setBackground(null);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    viewPager.setAdapter(null);
    pagerAdapter = null;
  }

  /**
   * Rereads the saved id so the event reports the style just chosen; does nothing once detached
   * from the activity.
   */
  private void finishWithSelectedTheme() {

    if (getActivity() != null) {
      String nowPlayingTheme = getActivity().getSharedPreferences("fragment_id",
          Context.MODE_PRIVATE).getString("nowplaying_fragment_id", "timber7");
      Analytics2.trackEvent(getActivity(), "播放主题", "名称" + nowPlayingTheme);
      getActivity().finish();
    }
  }

  /**
   * Example: a page saves an id that maps to index 3 while the pager shows 2, so scrolled is true
   * and the finish is posted; if the pager was already on 3, the activity finishes immediately.
   */
  public void refresh() {
    boolean scrolled = false;
    if (currentPage != null) {
      pagerAdapter.notifyDataSetChanged();
      scrolled = scrollToSavedPage();
    }
    if (scrolled) {
      viewPager.removeCallbacks(selectRunnable);
      viewPager.post(selectRunnable);
    } else {
      finishWithSelectedTheme();
    }
  }

  /**
   * Returns true only when the saved index differs from the page shown before the call.
   */
  public boolean scrollToSavedPage() { // scroll to the first selected thing

    int newPage;
    String nowPlayingTheme = prefs.getString("nowplaying_fragment_id", "timber7");
    newPage = NavigationHelper.nowPlayingIndex(nowPlayingTheme); // get the ID name index

    int curPage = viewPager.getCurrentItem();
    viewPager.setCurrentItem(newPage); // set newPage here

    return (curPage != newPage);
  }
}
