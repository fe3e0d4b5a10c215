/*
 * Hosts the main tabbed screen: a ViewPager of library tabs with a TabLayout, a shuffle-all button
 * and the home banner and interstitial ads. setupAdapter builds the tab list once. Later it
 * inserts or removes an online tab at index 0 whenever PlayerBroadcasts.playerTypeListening
 * changes; checkOnlineMusic refreshes that flag from preferences. Two subscriptions, one on the
 * song list and one on the playing state, feed playQueue so the player queue keeps up with the
 * current songs. Every Rx subscription goes into disposables, which onDestroyView clears together
 * with the pager adapter and the banner.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.function.ToLongFunction;
import com.afollestad.appthemeengine.Config;
import com.obrobex.admob.AdmobNetwork;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.ads.InterstitialAdManager;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.s10.mp3player.ads2.AdControl;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.widgets.indexScroller.IndexFastScrollRecyclerView;
import obrelia.s10.mp3player.youtube.fragment.OnlineHomeFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main fragment containing ViewPager and TabLayout
 */
public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    ViewPager viewPager;
    TabLayout tabLayout;
    AppBarLayout appBarLayout;
    private CompositeDisposable disposables = new CompositeDisposable();

    AppPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance(getActivity());
        // Sets a static value shared by every IndexFastScrollRecyclerView: 2 dp converted to
        // pixels with the application context.
        IndexFastScrollRecyclerView.density =  DensityUtils.dpToPx(AppContext.getInstance().getAppContext(), 2.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // getSupportActionBar can return null; the title and home indicator are then skipped.
        if (null != actionBar) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }

        // Must run before setupWithViewPager below, because it assigns viewPager and gives it the
        // adapter the tabs are built from.
        setupViewPager(root);
        appBarLayout = (AppBarLayout) root.findViewById(R.id.appbar);

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        root.findViewById(R.id.fab).setOnClickListener(this);

        // Fires on each change of the playing state, with repeats filtered out, on the single
        // scheduler. The song list is read with blockingFirst, falling back to an empty list,
        // inside BackgroundExecutor, so the blocking read stays off the subscription thread.
        disposables.add(PlayerBroadcasts.playingStateSubject
                .distinctUntilChanged()
                .observeOn(Schedulers.single())
                .subscribe(songs -> {
                    if (MusicController.service == null) {
                        return;
                    }

                    // While songId holds Integer.MIN_VALUE the queue is left alone; observeSongs
                    // uses the same guard.
                    if (PlayerBroadcasts.songId == Integer.MIN_VALUE) {
                        return;
                    }

                    BackgroundExecutor.execute(() -> playQueue(DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList())));
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));

        observeSongs();

        checkOnlineMusic();

        return root;
    }

    /**
     * Emits on four ticks, about 1, 2, 3 and 4 seconds after the call. distinctUntilChanged always
     * lets the first value through and afterwards only changes. So setupAdapter runs once about a
     * second in, and again only if the setting flips within those seconds.
     */
    private void checkOnlineMusic() {
        // Each emission sets playerTypeListening from the "Online music tab" setting and passes
        // it on; setupAdapter reads the same flag to add or remove the online tab.
        disposables.add(Flowable.interval(1L, TimeUnit.SECONDS)
                .take(4L)
                .map(tick -> {
                    clearOnlineFlag();
                    return PlayerBroadcasts.playerTypeListening;
                })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    Log.e("MainFragment", "HasOnlineMusic:" + PlayerBroadcasts.playerTypeListening);
                    setupAdapter(viewPager);
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }

    /**
     * Copies the isOnlineMusicOn preference into the static playerTypeListening, which
     * setupAdapter reads to decide on the online tab.
     */
    private void clearOnlineFlag() {
        PlayerBroadcasts.playerTypeListening = AppPreferences.getInstance(AppContext.getInstance().getAppContext()).isOnlineMusicOn();
    }

    /**
     * Reacts to each distinct song list from DataManager on the single scheduler. When the service
     * exists and songId is set, it hands the list to playQueue.
     */
    private void observeSongs() {
        disposables.add(DataManager.getInstance()
                .getSongs()
                .observeOn(Schedulers.single())
                .distinctUntilChanged()
                .subscribe(songs -> {
                    if (MusicController.service == null) {
                        return;
                    }

                    if (PlayerBroadcasts.songId == Integer.MIN_VALUE) {
                        return;
                    }
                    playQueue(songs);
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }

    /**
     * Keeps the queue if the current track is still in songs; otherwise reopens the queue with
     * every song id in list order, starting at index 0. Example: with songId 42 and 42 in the list
     * it returns early. If 42 is missing, or songId is 0 or negative, the queue is reopened. A
     * detached fragment returns at once, since getActivity supplies the context.
     */
    private void playQueue(List<Song> songs) {
        if (!isAdded()) {
            return;
        }

        long songId = PlayerBroadcasts.songId;
        FragmentActivity context = getActivity();
        if (songId > 0) {
            if (com.annimon.stream.Stream.of(songs)
                    .anyMatch((com.annimon.stream.function.Predicate<Song>) song -> song.id == songId)) {
                Log.d("MainFragment", "current audio exist");
                return;
            }
            Log.d("MainFragment", "current audio is hide, Reload queue");
            MusicController.openQueue(
                    context,
                    com.annimon.stream.Stream.of(songs)
                            .mapToLong((ToLongFunction<Song>) song -> song.id)
                            .toArray(),
                    0,
                    -1L,
                    MpUtils.MediaCategory.NA);
        } else {
            Log.d("MainFragment", "Reload queue");
            MusicController.openQueue(
                    context,
                    com.annimon.stream.Stream.of(songs)
                            .mapToLong((ToLongFunction<Song>) song -> song.id)
                            .toArray(),
                    0,
                    -1L,
                    MpUtils.MediaCategory.NA);
        }
    }

    /**
     * Builds the pager for this view: refreshes the online flag, fills the adapter, keeps one
     * neighbouring page alive on each side, and adds a listener that records the selected tab.
     */
    private void setupViewPager(View root) {
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        if (viewPager != null) {
            // onDestroyView drops the pages with the adapter, so the pager keeps no state naming
            // them: coming back (e.g. from All charts) builds the tabs afresh.
            viewPager.setSaveEnabled(false);
            // The flag must be fresh before setupAdapter decides whether index 0 holds the online
            // tab.
            clearOnlineFlag();
            setupAdapter(viewPager);
            viewPager.setOffscreenPageLimit(1);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    //update ad if changed
                    if (PlayerBroadcasts.currentTab != position) {
                        PlayerBroadcasts.currentTab = position;

                        if (BannerAdManager.getInstance().hasBanner()) {
                            PlayerBroadcasts.adReadySubject.onNext(AdPlacement.HOME_BANNER);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Picks the ATE theme key from the dark_theme preference, with light as the default.
        if (android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false)) {
            com.afollestad.appthemeengine.ATE.apply(this, "dark_theme");
        } else {
            com.afollestad.appthemeengine.ATE.apply(this, "light_theme");
        }

        // Restores the page saved by onPause when the start-page setting asks for the last opened
        // one. currentTab is set before setCurrentItem, so the pager listener sees no change and
        // does not re-emit the banner.
        if (prefs.isStartPageLastOpened()) {
            int position = prefs.getStartPageIndex();
            PlayerBroadcasts.currentTab = position;
            viewPager.setCurrentItem(position);
            onPageSelected(position);
        }

        applyTheme();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter releases the tab fragments. The listener removal pairs with
        // addOnPageChangeListener(this) in setupAdapter.
        super.onDestroyView();
        disposables.clear();
        if (null != viewPager) {
            viewPager.setAdapter(null);
            viewPager.removeOnPageChangeListener(this);
        }

        BannerAdManager.getInstance().destroy(getActivity());
    }

    /**
     * Colours the tab strip with primaryColor. If the resolved icon colour equals primaryColor,
     * tab text is white (unselected at 50% alpha) and the indicator is white. Otherwise the icon
     * colour marks the selected text and the indicator, and unselected text uses the special-white
     * or the other tab colour.
     */
    private void applyTheme() {
        int primaryColor = Config.h(getActivity(), ThemeHelper.getThemeKey(getActivity()));
        int iconColor = obrelia.s10.mp3player.model.ThemeHelper.resolveIconColor(primaryColor);

        tabLayout.setBackgroundColor(primaryColor);
        if (primaryColor == iconColor) {
            tabLayout.setTabTextColors(com.afollestad.appthemeengine.util.ColorUtil.adjustAlpha(Color.WHITE, 0.5f), Color.WHITE);
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        } else {
            if (primaryColor == obrelia.s10.mp3player.model.ThemeHelper.specialWhiteColor) {
                tabLayout.setTabTextColors(obrelia.s10.mp3player.model.ThemeHelper.tabBackgroundWhite, iconColor);
            } else {
                appBarLayout.setTargetElevation(0);
                tabLayout.setTabTextColors(obrelia.s10.mp3player.model.ThemeHelper.tabBackgroundBmp, iconColor);
            }
            tabLayout.setSelectedTabIndicatorColor(iconColor);
        }

        // A null outline provider removes the app bar's shadow in light themes. setOutlineProvider
        // exists only from Lollipop, hence the version check.
        if (obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setOutlineProvider(null);
        }
    }

    private void setupAdapter(ViewPager viewPager) {
        // The online tab is only ever at index 0. Inserting it shifts every page right by one, and
        // removing it shifts them left. For example, with no online tab Playlist is page 1; after
        // the insert it is page 2, so the current item moves from currentTab to currentTab +
        // 1.
        FragmentTabAdapter adapter = (FragmentTabAdapter) viewPager.getAdapter();
        // First call: builds all tabs, with the online tab first only when the flag is set, and
        // registers this fragment as a page listener once.
        if (adapter == null) {
            adapter = new FragmentTabAdapter(getChildFragmentManager());
            if (PlayerBroadcasts.playerTypeListening) {
                adapter.addFragment(new OnlineHomeFragment(), getString(R.string.online));
            }
            adapter.addFragment(new SongsFragment(), getString(R.string.songs));
            adapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
            adapter.addFragment(new FoldersFragment().withHiddenToolbar(), getString(R.string.folders));
            adapter.addFragment(new AlbumFragment(), getString(R.string.albums));
            adapter.addFragment(new ArtistsFragment(), getString(R.string.artists));
            adapter.addFragment(new GenresFragment(), getString(R.string.genres));
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(this);
        } else if (PlayerBroadcasts.playerTypeListening) {

            // Already present, so repeated calls with an unchanged flag do nothing.
            if (adapter.getItem(0) instanceof OnlineHomeFragment) {
                return;
            }

            adapter.insertFragment(0, new OnlineHomeFragment(), getString(R.string.online));
            // Setting the same adapter again makes the pager drop its pages and repopulate from
            // the changed list.
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(PlayerBroadcasts.currentTab + 1);
        } else {
            if (!(adapter.getItem(0) instanceof OnlineHomeFragment)) {
                return;
            }
            adapter.removeFragment(0);
            viewPager.setAdapter(adapter);
            // The > 0 guard keeps the target index from going negative. With currentTab 0 the
            // pager stays on page 0 after the adapter is reset.
            if (PlayerBroadcasts.currentTab > 0) {
                viewPager.setCurrentItem(PlayerBroadcasts.currentTab - 1);
            }
        }


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the raw pager position, so the index counts the online tab when it is shown.
        if (prefs.isStartPageLastOpened()) {
            prefs.setStartPageIndex(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only when the home banner is enabled. It waits 500 ms, initialises AdmobNetwork on
        // a new thread, then preloads the next banner and loads the current one on the main
        // thread.
        if (AdConfig.isHomeBannerEnabled(getContext())) {
            disposables.add(io.reactivex.Completable.timer(500L, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.newThread())
                    .andThen(io.reactivex.Completable.fromAction(() -> AdmobNetwork.init(getActivity())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        BannerAdManager.getInstance().preloadNextBanner(getActivity());
                        BannerAdManager.getInstance().loadBanner(getActivity());
                    }, throwable -> ThrowableExtension.printStackTrace(throwable)));
        }

        maybeShowInterstitial();
    }

    /**
     * Decides off the main thread whether an interstitial may show: the splash ad config must be
     * enabled and more time must have passed since the last recorded show than its interval.
     * Example: interval 60000 and last show 90000 ms ago gives 90000 > 60000, so it shows; 30000
     * ms ago it does not. Math.abs makes a stored time in the future count by its distance too.
     */
    private void maybeShowInterstitial() {
        final Activity activity = getActivity();
        disposables.add(Single.fromCallable(() -> {
            AdControl splashAdControl = AdConfig.getSplashAdConfig(activity);
            if (!splashAdControl.isEnable()) {
                return false;
            }
            long now = System.currentTimeMillis();
            return Math.abs(now - AppPreferences.getInstance(activity).getInterstitialShowTime()) > splashAdControl.getInterval();
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(shouldShow -> {
            if(shouldShow) {
                // The decision arrives asynchronously; if the fragment is no longer visible, no ad
                // is shown.
                if (!isVisible()) {
                    return;
                }
                if(InterstitialAdManager.getInstance().showInterstitial((Context) activity)) {
                    if("online".equals("adTest")) {
                        Log.e("ad_log", "set last interstital show time:"+ Calendar.getInstance().getTime().toString());
                    }
                    // The time is stored only when showInterstitial reports success, so a failed
                    // attempt is tried again on the next resume.
                    AppPreferences.getInstance(activity).setInterstitialShowTime(System.currentTimeMillis());
                }
            }
        }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result only to tab fragments that are visible at the moment.
        android.support.v4.view.PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof FragmentTabAdapter) {
            FragmentTabAdapter fragmentTabAdapter = (FragmentTabAdapter) adapter;
            for (int i = 0; i < fragmentTabAdapter.getCount(); i++) {
                Fragment fragment = fragmentTabAdapter.getItem(i);
                if (fragment.isVisible()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View v) {
        // Shuffle-all takes the first emitted song list (empty if there is none) and maps it to
        // ids on the io scheduler. It then starts shuffled playback on the single scheduler.
        if (v.getId() == R.id.fab) {
            if (!isAdded()) {
                return;
            }
            disposables.add(DataManager.getInstance().getSongs()
                    .first(Collections.emptyList())
                    .map((Function<List<Song>, long[]>) list -> com.annimon.stream.Stream.of(list)
                            .mapToLong((ToLongFunction<Song>) song -> song.id)
                            .toArray())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe(ls -> MusicController.playShuffled(ls),
                            throwable -> ThrowableExtension.printStackTrace(throwable)));
        }
    }

    /**
     * fragments and titles are parallel lists. Every mutator changes both at the same index, so
     * getItem(position) and getPageTitle(position) always describe the same tab.
     */
    static class FragmentTabAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentTabAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Used for the online tab at index 0; position must be within 0..size or List.add throws
         * IndexOutOfBoundsException.
         */
        public void insertFragment(int position, Fragment fragment, String title) {
            fragments.add(position, fragment);
            titles.add(position, title);
        }

        /**
         * position must be an existing index, or List.remove throws IndexOutOfBoundsException.
         */
        public void removeFragment(int position) {
            fragments.remove(position);
            titles.remove(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
