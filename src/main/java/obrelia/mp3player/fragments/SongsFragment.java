/*
 * Lists the device's songs in a RecyclerView fed by the DataManager songs stream, with a shuffle
 * header above the list and an empty state that links to the scan screen. Each emitted list is
 * diffed against the list the previous diff produced, and the list and its DiffResult are then
 * applied together to SongsListAdapter on the main thread. The fragment also listens for the
 * "on_stop_action" local broadcast to close the adapter popup, for play-state changes to rebind
 * every row, and for ad readiness to rebind row 0. All of these are set up in onViewCreated and
 * released in onDestroyView.
 */
package obrelia.mp3player.fragments;

import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.ScanActivity;
import obrelia.s10.mp3player.adapters.SongsListAdapter;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.diff.FolderDiffCallback;
import obrelia.s10.mp3player.model.ThemeHelper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class SongsFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private AppPreferences settings;

    private View noDataLayout;
    private ProgressBar progressBar;

    private LinearLayout headerLayout;

    /**
     * Held apart from the composite so that loadSongs can replace only this subscription.
     */
    private Disposable songsSubscription;
    private SongsListAdapter adapter = null;
    /** The list the last diff led to; the adapter reaches it only later, on the main thread. */
    private List shownSongs;

    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("on_stop_action".equals(action) && adapter != null) {
                adapter.dismissPopup();
            }
        }
    };

    private CompositeDisposable disposables;

    public SongsFragment() {
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, which runs before onViewCreated, where applySortMode uses it.
        settings = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        int curThemeColor = Config.j(getActivity(), obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity()));
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, curThemeColor, false);

        layoutManager = new WrapLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        noDataLayout = view.findViewById(R.id.no_data_layout);
        headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the adapter exists; this is fine because the header click reads the adapter
        // only when tapped.
        addShuffleHeader();

        // create adapter
        adapter = new SongsListAdapter(getActivity(), Collections.emptyList(), null, false, false);
        adapter.setTrackingEnabled(true);
        // Section headers are configured before the adapter is attached to the list.
        applySortMode();

        recyclerView.setAdapter(adapter);
        // With no item animator, diffs and rebinds update rows without change animations.
        recyclerView.setItemAnimator(null);
        // Must follow the adapter's creation, because loadSongs seeds the diff from
        // adapter.getSongs().
        loadSongs();

        final IntentFilter filter = new IntentFilter("on_stop_action");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stopReceiver, filter);

        // distinctUntilChanged drops repeated equal pairs; each real change rebinds every row so
        // the playing indicator follows.
        disposables.add(PlayerBroadcasts.playingStateSubject.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    Log.d("SongFragment", pair.first + " " + pair.second);
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, throwable -> throwable.printStackTrace()));

        disposables.add(PlayerBroadcasts.adReadySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placement -> {
                    // Row 0 is refreshed only for HOME_BANNER when currentTab equals 1 with
                    // playerTypeListening, or 0 without it.
                    if (placement == AdPlacement.HOME_BANNER &&
                            PlayerBroadcasts.currentTab == (PlayerBroadcasts.playerTypeListening ? 1 : 0) + 0) {

                        adapter.notifyItemChanged(0);
                    }
                }, throwable -> throwable.printStackTrace()));
    }

    private void addShuffleHeader() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_shuffle_songs, null);
        final ImageView shuffleImage = (ImageView) headerView.findViewById(R.id.shuffle_image_view);
        shuffleImage.setColorFilter(ThemeHelper.getCurrentThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);
        final ImageView manage = (ImageView) headerView.findViewById(R.id.manage_songs);
        manage.setVisibility(View.VISIBLE);
        manage.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }

            // Opens multiple selection with no preset argument.
            NavigationHelper.openMultipleSelect((Activity) getActivity(), (Serializable) null);
        });

        final String themeColor = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
        int textColor = Config.n(context, themeColor);
        int secondaryTextColor = Config.p(context, themeColor);
        int iconColor = Config.D(context, themeColor);

        final TextView tvCount = (TextView) headerView.findViewById(R.id.tv_count);
        final TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);

        tvCount.setTextColor(secondaryTextColor);
        tvTitle.setTextColor(textColor);
        if (manage != null) {
            manage.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }

        headerView.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }

            // Plays the adapter's current song ids on a background task, with the flag set to true
            // and the category set to NA.
            disposables.add(BackgroundExecutor.execute(() -> MusicController.playTracks(getActivity(), adapter.collectSongIds(), -1, -1L,
                    MpUtils.MediaCategory.NA, true)));
        });

        // headerLayout is later shown or hidden by the load result and the empty state.
        headerLayout.addView(headerView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // songsSubscription is non-null here, since onViewCreated always calls loadSongs.
        disposables.clear();
        songsSubscription.dispose();

        // Detaching the adapter stops the RecyclerView from holding it after the view is gone.
        recyclerView.setAdapter(null);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stopReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A page view is tracked each time the fragment becomes visible to the user.
        if (getUserVisibleHint()) {
            Analytics2.trackPageView(getActivity(), "Songs页面");
        }
    }

    private void applySortMode() {
        final String sortMode = settings.getSongSortOrder();

        // Only the "title_key" sort order gets section headers; every other order turns them off.
        if (sortMode.equals("title_key")) {
            adapter.setSectionsEnabled(true);
        } else {
            adapter.setSectionsEnabled(false);
        }
    }

    private void loadSongs() {

        //dispose previous
        if (songsSubscription != null && !songsSubscription.isDisposed()) {
            songsSubscription.dispose();
        }

        // The first diff is taken against what the adapter already shows, which is the empty list
        // on first load.
        shownSongs = adapter.getSongs();
        songsSubscription = DataManager.getInstance().getSongs()
                .flatMapSingle(songs -> {
                    Log.e("Songs", "update songs");

                    // The diff compares the incoming list with the one the previous diff led to. The
                    // pair carries both on, so the subscriber applies exactly the list the diff
                    // was built from.
                    final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FolderDiffCallback(songs, shownSongs));
                    shownSongs = songs;
                    return Single.fromCallable(() -> Pair.create(songs, diffResult));
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Results that arrive after the fragment is detached are dropped.
                    if (!isAdded()) {
                        return;
                    }

                    // The new list is set before dispatchUpdatesTo, so the adapter's item count
                    // already matches the diff when rows are notified.
                    adapter.setSongs((List) result.first);
                    adapter.refreshHeader();
                    ((DiffUtil.DiffResult) result.second).dispatchUpdatesTo(adapter);

                    // The spinner is hidden after the first result, whether or not the list is
                    // empty.
                    progressBar.setVisibility(View.GONE);

                    if (((List) result.first).isEmpty()) {
                        showEmptyState();
                    } else {
                        noDataLayout.setVisibility(View.GONE);

                        // Brings the shuffle header back after an empty state has hidden it.
                        if (!headerLayout.isShown()) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }

                    }
                }, throwable -> throwable.printStackTrace());
    }


    private void showEmptyState() {
        noDataLayout.setVisibility(View.VISIBLE);
        // The listener and colors are set again on each call, which is harmless because the same
        // values are reapplied.
        final FancyButton scanButton = (FancyButton) noDataLayout.findViewById(R.id.scan_button);
        noDataLayout.findViewById(R.id.scan_button).setOnClickListener(v -> openScanActivity());

        final TextView descTextView = (TextView) noDataLayout.findViewById(R.id.tip_text);
        FragmentActivity activity = getActivity();
        descTextView.setTextColor(ThemeHelper.getAccentColor(activity));
        scanButton.setTextColor(ThemeHelper.getThemeColor(activity));
        scanButton.setBorderColor(ThemeHelper.getThemeColor(activity));

        // An empty list has nothing to shuffle or manage, so the header is hidden.
        headerLayout.setVisibility(View.GONE);
    }

    private void openScanActivity() {
        final Intent intent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(intent);
    }
}
