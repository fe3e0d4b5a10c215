/*
 * Shows one YouTube playlist: a collapsing header with blurred artwork, title and song count, a
 * shuffle row that plays every track, and the track list. newInstance puts the playlist into the
 * arguments, onAttach caches the activity and onCreate reads the playlist back. onCreateView binds
 * views and runs the setup steps in order, and onViewCreated then loads the tracks on an io
 * thread. The adapter's list is shared by the track loader, the drag listener, the now-playing
 * observer and the shuffle row. Drag moves are saved to PlaylistDatabase, and the header artwork
 * always comes from the first row. Playlist id -4 takes its tracks from the history store and gets
 * no drag reordering.
 */
package obrelia.s10.mp3player.youtube.fragment;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zjs.glidetransform.BlurTransformation;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistFragment;
import obrelia.mp3player.fragments.ToolbarColorFragment;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.widgets.DragReorderCallback;
import obrelia.s10.mp3player.youtube.binders.PlaylistTrackerBinder;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.dao.YoutubeApi;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.FloatPlayerManager;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class YoutubePlaylistDetailsFragment extends ToolbarColorFragment {

    @BindView(R.id.top_chart_background)
    ImageView headerBackground;
    @BindView(R.id.top_chart_icon)
    ImageView headerIcon;
    @BindView(R.id.chart_title)
    TextView playlistTitle;
    @BindView(R.id.chart_details)
    TextView playlistDetail;
    @BindView(R.id.header_layout)
    LinearLayout headerLayout;
    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    private AppCompatActivity activity;
    private obrelia.s10.mp3player.youtube.model.Playlist playlist;
    private MultiTypeAdapter adapter;

    /**
     * Row last drawn as now playing, or -1 when none is known, so the observer can redraw it when
     * the current track changes.
     */
    private int currentPlayingIndex = -1;
    /**
     * Collapse distance of the app bar, read lazily on the first offset callback; -1 means not yet
     * read.
     */
    int scrollRange = -1;
    /**
     * Whether the collapsed title is currently shown, so titles are only set when the state
     * changes.
     */
    boolean isCollapsed;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The argument key here must match the one read in onCreate, or onCreate gets no playlist.
     */
    public static YoutubePlaylistDetailsFragment newInstance(obrelia.s10.mp3player.youtube.model.Playlist playlist) {
        YoutubePlaylistDetailsFragment pf = new YoutubePlaylistDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("Extra_youtube_playlist", playlist);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because every setup step in onCreateView uses it.
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlist = getArguments().getParcelable("Extra_youtube_playlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_playlist_detail, container, false);
        // Binding has to come first, because every setup call below uses the bound fields.
        unbinder = ButterKnife.bind(this, view);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        setupToolbar();
        loadHeaderImages();
        // The adapter is created here, before addShuffleHeader and observeCurrentTrack, because
        // both read it.
        setupRecyclerView();
        addShuffleHeader();
        observeCurrentTrack();
        setupAppBarListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is kept transparent so the collapsing layout's scrim shows through. A
        // toolbarColor of -1 leaves the scrim as it is.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if (toolbarColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);
        }
    }

    private void setupAppBarListener() {
        // verticalOffset runs from 0 when expanded to minus the scroll range when fully collapsed.
        // With a range of 400, an offset of -400 sums to 0 and shows the playlist title, and any
        // other offset clears it. The work is posted so it runs after the current layout pass.
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> appBarLayout.post(() -> {
            if (scrollRange == -1) {
                scrollRange = appBarLayout.getTotalScrollRange();
            }
            ActionBar actionBar = activity.getSupportActionBar();
            if (scrollRange + verticalOffset == 0 && !isCollapsed) {
                collapsingToolbar.setTitle(playlist.getTitle());
                isCollapsed = true;
            } else if (scrollRange + verticalOffset != 0 && isCollapsed){
                // The title is set to a single space on both the action bar and the collapsing
                // toolbar.
                actionBar.setTitle(" ");
                collapsingToolbar.setTitle(" ");
                isCollapsed = false;
            }
        }));
    }

    private void observeCurrentTrack() {
        // Same id-to-row lookup as the playing queue, but here the previous highlighted row is
        // redrawn too.
        disposables.add(YoutubePlayerManager.getInstance().videoIdSubject.toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.computation())
                .map(videoId -> {
                    List<?> items = adapter.getItems();
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            Tracker t = (Tracker) items.get(i);
                            if (t.getId().equals(videoId)) {
                                return i;
                            }
                        }
                        return -1;
                    } else {
                        return -1;
                    }
                })
                .filter((io.reactivex.functions.Predicate<Integer>) index -> index != -1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> {
                    Log.e("PlaylistDetail", "Current video changed" + index);
                    // Redrawing the old row first drops its highlight before the new row is drawn
                    // as playing.
                    if (currentPlayingIndex != -1) {
                        adapter.notifyItemChanged(currentPlayingIndex);
                    }
                    adapter.notifyItemChanged(index);
                    currentPlayingIndex = index;
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));

        // One-off lookup of where the manager's current track sits in the adapter list, to seed
        // currentPlayingIndex. It gives -1 when nothing is playing, the list is empty, or there is
        // no match.
        Single.fromCallable(() -> {
            Tracker currentPlaying = YoutubePlayerManager.getInstance().getCurrentTrack();
            if (currentPlaying == null) {
                return -1;
            }
            List<?> items = adapter.getItems();
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    Tracker t = (Tracker) items.get(i);
                    if (t.getId().equals(currentPlaying.getId())) {
                        return i;
                    }
                }
                return -1;
            } else {
                return -1;
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> {
                    currentPlayingIndex = index;
                }, throwable -> ThrowableExtension.printStackTrace(throwable));
    }

    private void setupRecyclerView() {
        adapter = new MultiTypeAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        //noinspection ConstantConditions
        if (playlist.getId() != -4) {
            final DragReorderCallback callback = new DragReorderCallback();
            callback.setDragHandleId(R.id.reorder);
            callback.setOnItemMovedListener((fromPosition, toPosition) -> {
                // Negative positions and moves onto the same slot change nothing, so neither the
                // list nor the database is touched.
                if (fromPosition < 0 || toPosition < 0) {
                    return;
                }
                if (fromPosition == toPosition) {
                    return;
                }
                Log.d("playlist", "onItemMoved " + fromPosition + " to " + toPosition);
                List items = adapter.getItems();
                // The list changes in place by removing and reinserting. Moving 0 to 2 in [a, b,
                // c, d] gives [b, c, a, d]. The adapter's list must therefore be mutable.
                Object moveFrom = items.remove(fromPosition);
                items.add(toPosition, moveFrom);
                adapter.notifyItemMoved(fromPosition, toPosition);

                // The move is saved on an io thread, using a Playlist that carries this playlist's
                // id with an empty name and zero count.
                disposables.add(Completable.fromAction(() -> PlaylistDatabase.moveTrackInPlaylist(new Playlist(playlist.getId(), "", 0), fromPosition, toPosition))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            // Header artwork comes from row 0, so only moves into or out of
                            // position 0 reload it and send a playlist update.
                            if (!(fromPosition == 0 || toPosition == 0)) {
                                // no need to update artwork
                                return;
                            }
                            //noinspection unchecked
                            loadHeaderArtwork((List) this.adapter.getItems());
                            PlaylistFragment.sendPlaylistUpdate(context, playlist.getId());
                        }, throwable -> ThrowableExtension.printStackTrace(throwable)));
            });
            recyclerView.addItemDecoration(callback);
            recyclerView.addOnItemTouchListener(callback);
            recyclerView.addOnScrollListener(callback.getScrollListener());
        }
    }

    private void loadHeaderImages() {
        YoutubeApi.loadPlaylist(playlist.getId());
        // A blurred default image fills the header until loadHeaderArtwork has a first track to
        // show.
        Glide.with(activity)
                .load(obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big)
                .centerCrop()
                .bitmapTransform(new BlurTransformation(activity, 8))
                .crossFade()
                .into(headerBackground);

        // The icon is sized to 80dp, converted to pixels for this screen.
        int dimen = DensityUtils.dpToPx(getActivity(), 80);
        Glide.with(activity)
                .load(obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big)
                .override(dimen, dimen)
                .crossFade()
                .into(headerIcon);

        playlistTitle.setText(playlist.getTitle());
    }

    private void setupToolbar() {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // set empty title & apply actual title when collapsed
        actionBar.setTitle("");
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tracks load only after the view exists, because the result writes into bound views.
        loadPlaylistTracks();
    }

    private void addShuffleHeader() {
        // The header is inflated without a parent and attached to headerLayout at the end of this
        // method.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_shuffle_songs, null);
        ImageView btn = (ImageView) view.findViewById(R.id.manage_songs);
        btn.setVisibility(View.GONE); // hide this button

        String skinName = ThemeHelper.getThemeKey(context);
        int headerText = Config.n(context, skinName);
        int subText = Config.p(context, skinName);
        int iconColor = Config.D(context, skinName);

        TextView countView = (TextView) view.findViewById(R.id.tv_count);
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        countView.setTextColor(subText);
        titleView.setTextColor(headerText);
        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Taps are ignored once the fragment is detached or while the list is empty.
        view.setOnClickListener(v -> {
            if (!isAdded()) return;
            if (adapter.getItems().size() == 0) {
                return;
            }

            // The runnable is handed to PlayerLauncher.runWithMobileDataConfirm, which decides
            // when it runs. Without overlay permission it only shows the permission dialog and
            // plays nothing.
            Runnable runnable = () -> {
                if (!PermissionUtils.canDrawOverlays(activity)) {
                    PermissionUtils.showOverlayPermissionDialog(activity);
                    return;
                }

                Analytics2.trackEvent(getActivity(), "Online歌曲播放方式", "Shuffle All");
                // The adapter's whole current list, in display order, becomes the player's
                // playlist before the floating player is shown and playback resumes.
                List<Tracker> tracks = (List) adapter.getItems();
                YoutubePlayerManager.getInstance().setPlaylist(tracks);
                FloatPlayerManager.getInstance().show();
                PlayerLauncher.resumePlayback(getActivity());
            };

            PlayerLauncher.runWithMobileDataConfirm(activity, runnable);
        });

        headerLayout.addView(view);
    }

    private void loadPlaylistTracks() {

        // Loads tracks off the main thread. Playlist -4 reads straight from the history store.
        // Other playlists load their stored rows, then copy artist, title and duration from the
        // video store rows with the same id. Rows without a match keep their stored values.
        Single.fromCallable(() -> {
            // get list of ids
            List<Tracker> tempItems;
            if (playlist.getId() == -4) {
                tempItems = DataRepositories.getInstance().getHistory().getTrackers(-1);
            } else {
                // blockingFirst waits on this io thread for the first emission, and falls back to
                // an empty list if none arrives.
                tempItems = PlaylistDatabase.loadPlaylistYoutubeTracks(playlist.getId()).blockingFirst(Collections.emptyList());
                List<String> ids = new ArrayList<>();
                for (Tracker tracker : tempItems) {
                    ids.add(tracker.getId());
                }
                // process full data
                List<Tracker> dbMatchedItems = DataRepositories.getInstance().getVideoDao().queryByIds(ids);

                tempItems = Stream.of(tempItems)
                        .map((Function<Tracker, Tracker>) item -> {
                            // Each stored row scans all matched rows, so the cost grows with the
                            // product of the two list sizes.
                            Optional<Tracker> matchedItem = Stream.of(dbMatchedItems).filter((Predicate<Tracker>) t -> t.getId().equals(item.getId())).findFirst();
                            if (matchedItem != null && matchedItem.isPresent()) {
                                Tracker dbItem = matchedItem.get();
                                item.setArtist(dbItem.getArtist());
                                item.setTitle(dbItem.getTitle());
                                item.setDuration(dbItem.getDuration());
                            }
                            return item;
                        }).toList();
            }
            return tempItems;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    // The result can arrive after the fragment is detached, and then it is
                    // dropped.
                    if (!isAdded()) return;
                    playlistDetail.setText(MpUtils.getQuantityText(
                            getActivity(), R.plurals.Nsongs, items.size()));

                    adapter.register(Tracker.class, new PlaylistTrackerBinder(activity, playlist,playlist.getId() != -4));
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    // An empty playlist keeps the default header images, since loadHeaderArtwork
                    // reads row 0.
                    if (items.isEmpty()) {
                        return;
                    }

                    // load artwork
                    loadHeaderArtwork(items);
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                });
    }

    /**
     * Loads the first track's thumbnail twice: once blurred into the background, and once into the
     * icon with a listener. It needs a non-empty list.
     */
    private void loadHeaderArtwork(List<Tracker> items) {
        Glide.with(activity)
                .load(ThumbnailUrls.getThumbnailUrl(items.get(0).getId()))
                .centerCrop()
                .bitmapTransform(new BlurTransformation(activity, 8))
                .crossFade()
                .into(headerBackground);

        Glide.with(activity)
                .load(ThumbnailUrls.getThumbnailUrl(items.get(0).getId()))
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        GlideBitmapDrawable drawable = ((GlideBitmapDrawable) resource.getCurrent());
                        // The palette is taken from the icon's loaded bitmap. Returning false lets
                        // Glide still put the image into headerIcon.
                        applyPalette(drawable.getBitmap());
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .crossFade()
                .into(headerIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The back stack is popped at once and the item is then passed to the superclass as
            // well.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Views are unbound first. clear() then disposes the current subscriptions but leaves the
        // composite open for later additions.
        unbinder.unbind();
        disposables.clear();
        super.onDestroyView();
    }
}
