/*
 * Builds the online home screen. It inflates and binds the layout, tints headings and dividers for
 * the current theme, and turns taps on chart, genre and track cards into an analytics event plus a
 * playlist details screen opened through PlayerLauncher. For users who are not ad-free or VIP, it
 * listens for ad-ready broadcasts, and on every resume it schedules ad SDK setup and loading, then
 * shows the banner in adContainer once an ad exists. All Rx subscriptions share one
 * CompositeDisposable that is cleared when the view is destroyed, and the bound view fields are
 * valid only between onCreateView and onDestroyView.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.Config;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.admob.AdmobNetwork;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.BaseFragment2;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.ads.AdBannerManager;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.model.Playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OnlineHomeFragment extends BaseFragment2 {

  /**
   * Banner slot; showAdBanner picks its background drawable per theme before placing an ad in it.
   */
  @BindView(R.id.ad_container) FrameLayout adContainer;

  /**
   * Heading views that all receive the theme's text colour in onCreateView.
   */
  @BindViews({R.id.top_chart_title, R.id.latest_tracker_tv, R.id.recommend_tv, R.id.top_tracker_tv, R.id.genre_title})
  List<TextView> primaryTextViews;

  @BindViews({R.id.divider_1, R.id.divider_2})
  List<View> dividers;

  /**
   * Holds the single "more" link, which is tinted with a theme-derived colour rather than the
   * plain text colour.
   */
  @BindViews({R.id.top_chart_more})
  List<TextView> moreTextViews;
  /**
   * Returned by ButterKnife.bind and released in onDestroyView; it is null before the first
   * onCreateView.
   */
  Unbinder unbinder;

  /**
   * Shared by the ad-ready subscription and every loadAds timer. clear() in onDestroyView disposes
   * them but leaves the container usable, so subscriptions added when the view is recreated still
   * run.
   */
  CompositeDisposable disposables = new CompositeDisposable();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // The activity is captured once and used by the tinting lambdas, which run synchronously
    // inside ButterKnife.apply.
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    View view = inflater.inflate(R.layout.fragment_online_home, container, false);
    // Binding must come before the apply calls, because they iterate the lists it fills.
    unbinder = ButterKnife.bind(this, view);

    ButterKnife.apply(primaryTextViews, (textView, index) -> {
      textView.setTextColor(ThemeHelper.getTextColor(activity));
    });

    ButterKnife.apply(moreTextViews, (textView, index) -> {
      textView.setTextColor(Config.j(activity, obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity)));
    });

    ButterKnife.apply(dividers, (divider, index) -> {
      if (ThemeHelper.isLightTheme(activity)) {
        divider.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.divider_blur));
      } else {
        divider.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.divider_white));
      }
    });

    // Ad-free or VIP users never subscribe, so adReadySubject events cannot show a banner for
    // them.
    if (!AppPreferences.getInstance(activity).isAdFreeOrVip()) {
      disposables.add(PlayerBroadcasts.adReadySubject
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(placement -> {
          if (placement == AdPlacement.YOUTUBE_BANNER) {
            showAdBanner();
          }
        }, e -> {
          ThrowableExtension.printStackTrace(e);
        }));
    }

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The theme key is read from the default shared preferences, and a missing "dark_theme" entry
    // means the light theme.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean isDarkTheme = sharedPreferences.getBoolean("dark_theme", false);
    if (isDarkTheme) {
      com.afollestad.appthemeengine.ATE.apply(this, "dark_theme");
    } else {
      com.afollestad.appthemeengine.ATE.apply(this, "light_theme");
    }
  }

  @Override
  public void onDestroyView() {
    // Subscriptions are disposed before unbinding. The fragment is still added at this point, so a
    // late ad-ready event would pass the isAdded check in showAdBanner and reach adContainer after
    // unbind had nulled it.
    disposables.clear();
    unbinder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    Analytics2.trackPageView(getActivity(), "Online Home");
  }

  @OnClick
  public void topTrackersClicked(View view) {
    // Records a card-click event under a fixed category, with the card's name as the label; the
    // playlist is built with an empty track list.
    Analytics2.trackEvent(getActivity(), "推荐卡片点击数", "Top tracks");
    Playlist playlist = new Playlist(6, getString(R.string.top_tracks), new ArrayList<>());
    PlayerLauncher.showPlaylistDetails(getActivity(), playlist);
  }

  @OnClick
  public void latestTrackersClicked(View view) {
    Analytics2.trackEvent(getActivity(), "推荐卡片点击数", "New tracks");
    Playlist playlist = new Playlist(7, getString(R.string.latest_tracks), new ArrayList<>());
    PlayerLauncher.showPlaylistDetails(getActivity(), playlist);
  }

  @OnClick
  public void allChartsClicked() {
    // A TopChartsFragment already registered under its simple class name is reused, otherwise a
    // new one is created. The same name serves as both the tag and the back-stack entry, so Back
    // returns to this screen.
    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
    Fragment fragment = supportFragmentManager.findFragmentByTag(TopChartsFragment.class.getSimpleName());
    if (fragment == null) {
      fragment = new TopChartsFragment();
    }
    try {
      // commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws after
      // the activity has saved its state; any other failure is printed instead of crashing the
      // click.
      supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, TopChartsFragment.class.getSimpleName())
        .addToBackStack(TopChartsFragment.class.getSimpleName()).commitAllowingStateLoss();
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  @OnClick
  public void chartClicked(View view) {
    Playlist playlist = null;
    // Each of the three chart views that the binding routes here has its own case, and each case
    // pairs an analytics label with a Playlist id and title.
    switch (view.getId()) {
      case R.id.chart_billboard:
        Analytics2.trackEvent(getActivity(), "排行榜点击数", "Billboard");
        playlist = new Playlist(1, getString(R.string.billboard), new ArrayList<>());
        break;
      case R.id.chart_uk:
        Analytics2.trackEvent(getActivity(), "排行榜点击数", "UK Charts");
        playlist = new Playlist(2, getString(R.string.uk_chart), new ArrayList<>());
        break;
      case R.id.chart_spotify:
        Analytics2.trackEvent(getActivity(), "排行榜点击数", "Spotify");
        playlist = new Playlist(3, getString(R.string.spotify), new ArrayList<>());
        break;

    }
    PlayerLauncher.showPlaylistDetails(getActivity(), playlist);
  }

  @OnClick
  public void genreClicked(View view) {
    Playlist playlist = null;
    // The binding routes twelve genre views here, and each has a case. Unlike the chart handler,
    // these playlists use the two-argument Playlist constructor, with no explicit track list.
    switch (view.getId()) {
      case R.id.genre_pop:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Pop");
        playlist = new Playlist(8, getString(R.string.pop));
        break;
      case R.id.genre_rb:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Hip Pop");
        playlist = new Playlist(9, getString(R.string.hip_hop));
        break;
      case R.id.genre_edm:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "EDM");
        playlist = new Playlist(11, getString(R.string.edm));
        break;
      case R.id.genre_country:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Country");
        playlist = new Playlist(12, getString(R.string.country));
        break;
      case R.id.genre_latin:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Latin");
        playlist = new Playlist(10, getString(R.string.latin));
        break;
      case R.id.genre_rock:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Rock");
        playlist = new Playlist(14, getString(R.string.rock));
        break;
      case R.id.genre_alternative:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Alternative");
        playlist = new Playlist(13, getString(R.string.alternative));
        break;
      case R.id.genre_electronic:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Electronic");
        playlist = new Playlist(18, getString(R.string.electronic));
        break;
      case R.id.genre_indie:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Indie");
        playlist = new Playlist(15, getString(R.string.indie));
        break;
      case R.id.genre_christian:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Christian");
        playlist = new Playlist(17, getString(R.string.christian));
        break;
      case R.id.genre_metal:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Metal");
        playlist = new Playlist(19, getString(R.string.metal));
        break;
      case R.id.genre_regional_mexican:
        Analytics2.trackEvent(getActivity(), "曲风点击数", "Regional Mexican");
        playlist = new Playlist(16, getString(R.string.regional_mexican));
        break;
    }
    PlayerLauncher.showPlaylistDetails(getActivity(), playlist);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Ads are re-requested on every resume, and each call adds a new timed subscription to
    // disposables.
    loadAds();
  }

  private void loadAds() {
    if (!isAdded()) {
      return;
    }
    if (!AppPreferences.getInstance(getActivity()).isAdFreeOrVip()) {
      // Wait briefly, initialise the ad SDK off the main thread, then load ads on the main thread
      disposables.add(Completable
        .timer(500L, TimeUnit.MILLISECONDS)
        .observeOn(Schedulers.newThread())
        .andThen(Completable.fromAction(() -> {
          // If this throws, the chain ends in the error handler below, so both load calls are
          // skipped.
          AdmobNetwork.init(getActivity());
        }))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          AdBannerManager.getInstance().loadBottomAd(getActivity());
          AdBannerManager.getInstance().loadAds(getActivity());
        }, e -> {
          ThrowableExtension.printStackTrace(e);
        }));
      // Runs immediately after scheduling, before the 500 ms timer fires, so it can show only an
      // ad that is already available.
      showAdBanner();
    }
  }

  private void showAdBanner() {
    if (!isAdded()) {
      return;
    }
    // Nothing is shown until the manager holds an ad; both callers rely on this check, so calling
    // early has no effect.
    if (!AdBannerManager.getInstance().hasAd()) {
      return;
    }
    // Light themes get the blur drawable and dark themes the white one, matching the divider
    // colours chosen in onCreateView.
    if (ThemeHelper.isLightTheme(getActivity())) {
      adContainer.setBackgroundResource(R.drawable.ad_bg_blur);
    } else {
      adContainer.setBackgroundResource(R.drawable.ad_bg_white);
    }
    AdBannerManager.getInstance().showAd(getActivity(), adContainer);
  }

}
