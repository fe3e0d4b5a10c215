/*
 * Shows the user's playlists in a RecyclerView, with a header row for creating playlists and a
 * menu for backup, restore and playlist management. Most work goes through reloadPlaylists. It
 * loads database playlists on the io scheduler, adds the built-in lists and pins the favourites to
 * the top, computes a DiffUtil result on the single scheduler, then swaps the adapter list on the
 * main thread. Reloads run when the view is created, in onStop2, on local SEND_PLAYLIST_UPDATE
 * broadcasts, after a restore that reports a positive count, and on OK results for request codes
 * 111 and 120. Every Rx subscription goes into one CompositeDisposable, which onDestroyView
 * clears.
 */
package obrelia.mp3player.fragments;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.util.DiffUtil;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.BaseActivity;
import obrelia.s10.mp3player.adapters.PlaylistAdapter;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu2;
import obrelia.s10.mp3player.diff.MediaItemDiffCallback;
import obrelia.s10.mp3player.dialogs.CreatePlaylistDialog;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.s10.mp3player.storage.ArtworkStorage;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Playlist.PlaylistType;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlaylistFragment extends BaseFragment implements PlaybackListener {

    /**
     * Action string shared by the sender below and the receivers in this fragment; the playlist id
     * travels in the "playlist_id" long extra.
     */
    private static final String SEND_PLAYLIST_UPDATE = "action_update_playlist_action";

    /**
     * Asks any live instance to reload. The broadcast stays inside the app process, and receivers
     * debounce it, so several calls within one second cause a single reload.
     */
    public static void sendPlaylistUpdate(Context context, long playlistId) {
        Intent intent = new Intent(SEND_PLAYLIST_UPDATE);
        intent.putExtra("playlist_id", playlistId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Filled by ButterKnife in onCreateView and set back to null by unbind in onDestroyView, so
     * they are only valid while the view exists.
     */
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private PlaylistAdapter adapter;
    private LinearLayoutManager layoutManager;
    private AsyncTask loadTask = null;

    /**
     * Copied once in onCreate from the preferences' isShowAutoPlaylist flag and not refreshed
     * afterwards.
     */
    private boolean showCoverArt;
    private AppPreferences preferences;

    private Unbinder unbinder;

    /**
     * clear() in onDestroyView disposes the current subscriptions but leaves the container usable,
     * so a recreated view can add new ones to it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Handle to the newest reload. Removing it from the composite also disposes it, so an older,
     * slower load cannot overwrite newer results.
     */
    private Disposable reloadDisposable;

    public PlaylistFragment() {

    }

    /**
     * reloadPlaylists returns at once if the fragment is not added, so this call does nothing when
     * it runs while detached.
     */
    @Override
    public void onStop2() {
        reloadPlaylists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
        showCoverArt = preferences.isShowAutoPlaylist();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back after super stores it, so a page view is logged each time the
        // fragment becomes visible to the user.
        if (getUserVisibleHint()) {
            Analytics2.trackPageView(getActivity(), "Playlist页面");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        // Must run before anything touches recyclerView or progressBar; setupAdapter and the tint
        // call below depend on it.
        unbinder = ButterKnife.bind(this, view);


        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, Config.j(getActivity(),
                ThemeHelper.getThemeKey(getActivity())), false);
        // Order matters: the adapter constructor receives headerView, so setupHeader comes first,
        // and reloadPlaylists diffs against the adapter's list, so the adapter must exist before
        // it.
        setupHeader();
        setupAdapter();
        reloadPlaylists();
        ((BaseActivity)getActivity()).addListener(this);
        IntentFilter filter = new IntentFilter(SEND_PLAYLIST_UPDATE);
        // LATEST keeps only the newest pending intent, and debounce waits for 1000 ms of quiet.
        // For example, broadcasts at 0, 300 and 600 ms give one reload at about 1600 ms, delivered
        // on the main thread.
        disposables.add(RxBroadcast.fromLocalBroadcast(getActivity(), filter)
                .toFlowable(BackpressureStrategy.LATEST)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                        String action = intent.getAction();
                        switch(action)
                        {
                            case SEND_PLAYLIST_UPDATE:
                                // A missing extra yields -1. Both branches reload the whole list,
                                // so the id has no effect on what is loaded.
                                long id = intent.getLongExtra("playlist_id", -1);
                                if (id < 0)
                                    reloadPlaylists();
                                else {
                                    reloadPlaylists();
                                }
                                break;
                        }
                }, throwable -> {
                        Logger.error("Playlist", "PlayerPresenter: Error sending broadcast", throwable);
                }));

        // Refreshes row 0 when a home banner ad becomes ready and the current tab matches. With
        // playerTypeListening true the expected tab is (1)+1 = 2, otherwise it is 1. The item
        // count check avoids notifying an empty adapter.
        disposables.add(PlayerBroadcasts.adReadySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placement -> {
                        if (placement == AdPlacement.HOME_BANNER && PlayerBroadcasts.currentTab == (PlayerBroadcasts.playerTypeListening ? 1 : 0) + 1) {
                            if (adapter.getItemCount() > 0)
                                adapter.notifyItemChanged(0);
                        }
                }, throwable -> {
                        ThrowableExtension.printStackTrace(throwable);
                }));
        return view;
    }

    /**
     * Inflated once per view in setupHeader and handed to the adapter. The click handlers and the
     * reload also look up child views inside it.
     */
    View headerView;

    /**
     * Inflates without a parent and colours the icons and titles with theme values read through
     * Config. The new-feature badge follows the isPlaylistBackupNew preference.
     */
    private void setupHeader() {
        final Context context = getActivity();
        headerView = LayoutInflater.from(context).inflate(R.layout.header_add_playlist, null);
        String theme = ThemeHelper.getThemeKey(context);
        int color = Config.D(context, theme);
        int textColor = Config.n(context, theme);
        int textColor2 = Config.p(context, theme);
        ImageView button = (ImageView) headerView.findViewById(R.id.iv_add_play_list);
        ImageView moremenu = (ImageView) headerView.findViewById(R.id.playlist_more);
        TextView count = (TextView) headerView.findViewById(R.id.tv_count);
        TextView title = (TextView) headerView.findViewById(R.id.tv_title);
        count.setTextColor(textColor2);
        title.setTextColor(textColor);
        button.setColorFilter(color);
        button.setOnClickListener(v -> {
            // Clicks can arrive after the fragment has been detached, and showCreatePlaylistDialog
            // needs getActivity().
            if (isAdded()) {
                showCreatePlaylistDialog();
            }
        });
        moremenu.setColorFilter(color);
        moremenu.setOnClickListener(v -> {
            if (isAdded()) {
                // The first time the menu is opened, the one-time flag is cleared in preferences
                // and the badge is hidden before the menu shows.
                if (AppPreferences.getInstance(context).isPlaylistBackupNew()) {
                    AppPreferences.getInstance(context).setPlaylistBackupNew(false);
                    ((ImageView) headerView.findViewById(R.id.new_feature_flag)).setVisibility(View.GONE);
                }
                showPlaylistMenu(v);
            }
        });
        ImageView newFlag = (ImageView) headerView.findViewById(R.id.new_feature_flag);
        if (AppPreferences.getInstance(context).isPlaylistBackupNew()) {
            newFlag.setVisibility(View.VISIBLE);
        } else {
            newFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Each menu action starts its own flow; the listener returns false in every case after acting.
     */
    private void showPlaylistMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.menu_playlist);
        popupMenu.setOnMenuItemClickListener((item) -> {
            switch (item.getItemId()) {
                case R.id.backup_playlist:
                    promptBackup();
                    return false;
                case R.id.manage_playlist:
                    NavigationHelper.openPlaylistManage(getActivity());
                    break;
                case R.id.restore_playlist:
                    confirmRestore();
                    break;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * On the io thread, a stored timestamp of 0 is treated as not yet known: the matching backup
     * directory is scanned with readBackupInfo and the preference is read again. The result is
     * true if either the user or the auto timestamp is nonzero. On the main thread this result
     * chooses between the no-backup message and a sheet offering the two restore sources.
     */
    private void confirmRestore() {
        disposables.add(Single.fromCallable(() -> {
            final FragmentActivity context = getActivity();
            AppPreferences prefs = AppPreferences.getInstance(context);
            long latestUserLog = prefs.getLastUserBackupPlaylist();
            long latestAutoLog = prefs.getLastAutoBackupPlaylist();
            if (latestUserLog == 0) {
                // The false flag goes with the user playlist directory; the auto-backup check
                // below passes true with the temp backup directory.
                PlaylistBackup.readBackupInfo(context, new File(ArtworkStorage.getUserPlaylistDir(context)), false);
                latestUserLog = prefs.getLastUserBackupPlaylist();
            }
            if (latestAutoLog == 0) {
                PlaylistBackup.readBackupInfo(context, new File(ArtworkStorage.getTempBackupDir(context)), true);
                latestAutoLog = prefs.getLastAutoBackupPlaylist();
            }
            return latestUserLog != 0 || latestAutoLog != 0;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hasbackup -> {
                    if (hasbackup == false) {
                        showNoBackupMessage();
                    } else {
                        // The manual choice restores with auto=false and the automatic choice with
                        // auto=true; dismissing the sheet does nothing.
                        new BottomSheetMenu2.Builder(getActivity(), new BottomSheetMenu2.MenuListener() {

                            @Override
                            public void onManualBackupClicked() {
                                performRestore(false);
                            }

                            @Override
                            public void onAutoBackupClicked() {
                                performRestore(true);
                            }

                            @Override
                            public void onDismissed() {
                            }
                        }).setTitle(getString(R.string.restore_sheet_title)).showMenu();
                    }
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }

    /**
     * Anchors to the activity's toast_position view. If the activity is gone or the view is
     * missing, the throwable is printed and no message appears.
     */
    private void showNoBackupMessage() {
        try {
            Snackbar.make(getActivity().findViewById(R.id.toast_position),
                    R.string.no_backup, Snackbar.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
            ThrowableExtension.printStackTrace(ignored);
        }
    }

    /**
     * With no recorded user backup (0) the backup starts at once. Otherwise the user sees the last
     * backup date and must confirm.
     */
    private void promptBackup() {
        long lastBackupTime = AppPreferences.getInstance(getActivity()).getLastUserBackupPlaylist();
        if (lastBackupTime == 0) {
            Analytics2.trackEvent(getActivity(), "BackupPlaylist", "手动备份/开始");
            performBackup();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastBackupTime);
            // The pattern gives an abbreviated month, the day and a four-digit year, in the locale
            // of the current resource configuration.
            final SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy",
                    context.getResources().getConfiguration().locale);
            String lastBackup = df.format(calendar.getTime());
            // Building the dialog can throw if the activity is no longer usable; such a failure is
            // only printed.
            try {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.backup_title)
                        .content(getString(R.string.last_backup, lastBackup))
                        .positiveText(R.string.backup)
                        .negativeText(R.string.dialog_cancel)
                        .onPositive((dialog, which) -> {
                            Analytics2.trackEvent(getActivity(), "BackupPlaylist", "手动备份/开始");
                            performBackup();
                        }).show();
            } catch (Throwable ignored) {
                ThrowableExtension.printStackTrace(ignored);
            }
        }
    }

    /**
     * logBackupCounts runs on io and emits an integer. Only a positive count triggers a reload,
     * but the success toast and analytics event fire for any count. Errors show a guarded snackbar
     * and log a failure event.
     */
    private void performRestore(boolean auto) {
        disposables.add(PlaylistBackup.logBackupCounts(context, auto)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    if (integer > 0) {
                        reloadPlaylists();
                    }
                    ToastView.create(context, getString(R.string.restore_playlist_success), 0).show2();
                    Analytics2.trackEvent(getActivity(), "RestorePlaylist", (auto ? "自动备份" : "手动备份") + "恢复成功");
                }, throwable -> {
                    try {
                        Snackbar.make(getActivity().findViewById(R.id.toast_position),
                                getString(R.string.restore_playlist_fail), Snackbar.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                        ThrowableExtension.printStackTrace(ignored);
                    }
                    Analytics2.trackEvent(getActivity(), "RestorePlaylist", (auto ? "自动备份" : "手动备份") + "恢复失败");
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }

    private void performBackup() {
        // The adapter's list is copied into a new ArrayList, so later setPlaylists calls on the
        // main thread do not change what the background backup iterates.
        disposables.add(PlaylistBackup.backupAllPlaylists(getActivity(), new ArrayList<>(adapter.getPlaylists()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    ToastView.create(context, getString(R.string.backup_playlist_success), 0).show2();
                    Analytics2.trackEvent(getActivity(), "BackupPlaylist", "手动备份/备份成功");
                }, throwable -> {
                    // getActivity and getString are not usable once the fragment is detached, so
                    // the failure handling is skipped in that case.
                    if (!isAdded()) {
                        return;
                    }
                    Analytics2.trackEvent(getActivity(), "BackupPlaylist", "手动备份/备份失败");
                    try {
                        ToastView.create(context, getString(R.string.backup_playlist_fail), 0).show2();
                        // After a failed backup, the user playlist directory is deleted and the
                        // user backup directory is renamed into its place.
                        File bi = new File(ArtworkStorage.getUserPlaylistDir(context));
                        File bi2 = new File(ArtworkStorage.getUserBackupDir(context));
                        if (bi.exists()) {
                            ArtworkStorage.deleteDirectory(bi);
                        }
                        bi2.renameTo(bi);
                    } catch (Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                    }
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }

    /**
     * Opens CreatePlaylistDialog with no songs, so a successful create goes on to
     * SetNewPlaylistActivity.
     */
    public void showCreatePlaylistDialog() {
        Analytics2.trackEvent(getActivity(), "Playlist创建", "点击创建入口");
        final CreatePlaylistDialog dialog = CreatePlaylistDialog.newInstance();
        dialog.show(getActivity().getSupportFragmentManager(), "CREATE_PLAYLIST");
    }

    private void setupAdapter() {
        setupLayoutManager();
        // Starts empty; the first reloadPlaylists fills it through a diff against this empty list.
        adapter = new PlaylistAdapter(getActivity(), new ArrayList<>(), headerView);
        recyclerView.setAdapter(adapter);
    }

    private void setupLayoutManager() {
        layoutManager = new WrapLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the theme named by the dark_theme default preference; it is false when unset,
        // which picks light_theme.
        boolean dark = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false);
        if (dark) {
            com.afollestad.appthemeengine.ATE.apply(this, "dark_theme");
        } else {
            com.afollestad.appthemeengine.ATE.apply(this, "light_theme");
        }
        IntentFilter filter = new IntentFilter(SEND_PLAYLIST_UPDATE);
        disposables.add(RxBroadcast.fromLocalBroadcast(getActivity(), filter)
                .toFlowable(BackpressureStrategy.LATEST)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                        String action = intent.getAction();
                        switch(action)
                        {
                            case SEND_PLAYLIST_UPDATE:
                                long id = intent.getLongExtra("playlist_id", -1);
                                if (id < 0)
                                    reloadPlaylists();
                                else {
                                    reloadPlaylists();
                                }
                                break;
                        }
                }, throwable -> {
                        Logger.error("Playlist", "PlayerPresenter: Error sending broadcast", throwable);
                }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposables are cleared before unbind, so a reload callback cannot reach progressBar
        // after it has been set to null.
        recyclerView.setAdapter(null);
        disposables.clear();
        unbinder.unbind();
        ((BaseActivity)getActivity()).removeListener(this);
        // cancelTask receives loadTask, which stays null unless assigned elsewhere.
        MpUtils.cancelTask(loadTask);
        loadTask = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    /**
     * Playback callbacks required by PlaybackListener need no action here.
     */
    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onComplete() {

    }

    public void reloadPlaylists() {
        // The map step calls getString, which needs an attached fragment.
        if (!isAdded())
            return;
        // remove() disposes the previous reload, so only the newest result reaches the adapter.
        if (reloadDisposable != null)
            disposables.remove(reloadDisposable);
        disposables.add(reloadDisposable = PlaylistDatabase.loadAllPlaylists()
                .map(playlists -> {
                    // Each add(0, ...) pushes to the front, so after three inserts the order is
                    // LastAdded, RecentlyPlayed, TopTracks, then the database playlists.
                    PlaylistDatabase.fillPlaylistCounts(playlists);
                    playlists.add(0, new Playlist(PlaylistType.TopTracks.typeId,
                            getString(R.string.playlist_top_tracks), 0));
                    playlists.add(0, new Playlist(PlaylistType.RecentlyPlayed.typeId,
                            getString(R.string.playlist_recently_played), 0));
                    playlists.add(0, new Playlist(PlaylistType.LastAdded.typeId,
                            getString(R.string.playlist_last_added), 0));
                    String myFavorite = getString(R.string.my_favourite_title);
                    String onlineFavorite = getString(R.string.my_favourite_online_title);
                    Playlist onlinePlaylist = null;
                    Playlist localFavorite = null;
                    // Favourites are found by matching the localized titles. Type 0 playlists take
                    // their song count and cover song from the first emission of getSongs. Other
                    // playlists get a thumbnail URL from their first track path. An empty result
                    // sets the "Unknown" icon.
                    for (Playlist playlist : playlists) {
                        if (myFavorite.equals(playlist.name)) {
                            localFavorite = playlist;
                        } else if (onlineFavorite.equals(playlist.name)) {
                            onlinePlaylist = playlist;
                        }
                        if (playlist.type == 0) {
                            // Blocking is acceptable here because this map runs on the io
                            // scheduler; if nothing is emitted, the empty list is used.
                            List<Song> list = playlist.getSongs()
                                    .blockingFirst(Collections.<Song>emptyList());
                            playlist.songCount = list.size();
                            if (list.isEmpty()) {
                                playlist.icon = "Unknown";
                            } else {
                                playlist.coverSong = list.get(0);
                            }
                        } else {
                            List<String> medium = PlaylistDatabase.loadFirstTrackPath(playlist)
                                    .blockingFirst(Collections.<String>emptyList());
                            if (medium.isEmpty()) {
                                playlist.icon = "Unknown";
                            } else {
                                playlist.icon = ThumbnailUrls.getDefaultThumbnailUrl(medium.get(0));
                            }
                        }
                    }
                    // In listening mode a YouTube history entry is built from getTrackers(-1),
                    // forced to type 1 and put at the front, and the online favourite is moved
                    // ahead of it. Otherwise the online favourite is dropped.
                    if (PlayerBroadcasts.playerTypeListening) {
                        Playlist youTubeHistory = new Playlist(PlaylistType.YouTubeHistory.typeId,
                                getString(R.string.youtube_history), 0);
                        List<Tracker> medium = DataRepositories.getInstance().getHistory().getTrackers(-1);
                        youTubeHistory.songCount = medium.size();
                        youTubeHistory.type = 1;
                        if (medium.isEmpty()) {
                            youTubeHistory.icon = "Unknown";
                        } else {
                            youTubeHistory.icon = ThumbnailUrls.getDefaultThumbnailUrl(medium.get(0).getId());
                        }
                        playlists.add(0, youTubeHistory);
                        if (onlinePlaylist != null) {
                            playlists.remove(onlinePlaylist);
                            playlists.add(0, onlinePlaylist);
                        }
                    } else {
                        if (onlinePlaylist != null) {
                            playlists.remove(onlinePlaylist);
                        }
                    }
                    // Moved last, so when both favourites exist in listening mode the final order
                    // is local favourite, online favourite, history, LastAdded, RecentlyPlayed,
                    // TopTracks, then the rest.
                    if (localFavorite != null) {
                        playlists.remove(localFavorite);
                        playlists.add(0, localFavorite);
                    }
                    return playlists;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .map(songs -> {
                    // The diff compares the new list with the adapter's current one. It runs on
                    // the single scheduler, so the main thread stays free and diff calculations
                    // run one after another.
                    DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new MediaItemDiffCallback(songs, adapter.getPlaylists()));
                    return Pair.create(songs, diff);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    // The list is set before updates are dispatched, so rebinds read the new data.
                    // The header count includes the built-in entries.
                    adapter.setPlaylists(value.first);
                    value.second.dispatchUpdatesTo(adapter);
                    ((TextView) headerView.findViewById(R.id.tv_count)).setText(String.valueOf(value.first.size()));
                    progressBar.setVisibility(View.GONE);
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }

    /* Reload the playlists when a playlist request returns OK */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Both request codes share the same handling: reload only when the result is RESULT_OK.
        switch (requestCode) {
            case 111:
            case 120:
                if (resultCode == Activity.RESULT_OK) {
                    reloadPlaylists();
                }
                break;
        }
    }
}
