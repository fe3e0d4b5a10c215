/*
 * Shows one online playlist: a header with icon, blurred background, title and song count, a
 * shuffle-all row, and a list of its tracks fetched by playlist id. Views are bound in
 * onCreateView, and the track request starts in onViewCreated and refills the adapter when it
 * answers. One stream from the shared player keeps the row of the playing track refreshed, and the
 * playlist id picks the header images, the binder mode and the analytics label. Adapter, activity
 * and stateLayout are shared by every step, so they must be set before the track request and the
 * player callbacks use them.
 */
package obrelia.s10.mp3player.youtube.fragment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Predicate;
import io.reactivex.Single;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;

import retrofit2.Response;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.ToolbarColorFragment;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.TipView;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.youtube.dao.YoutubeApi;
import obrelia.s10.mp3player.youtube.binders.TrackerBinder;
import obrelia.mp3player.youtube.playback.FloatPlayerManager;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.model.Playlist;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

/**
 * 播放列表详情页面
 */
public class PlaylistDetailsFragment extends ToolbarColorFragment {
    @BindView(R.id.top_chart_background)
    ImageView headerBackground;
    @BindView(R.id.top_chart_icon)
    ImageView headerIcon;
    @BindView(R.id.chart_title)
    TextView playlistTitle;
    @BindView(R.id.chart_details)
    TextView playlistDetail;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.header_layout)
    LinearLayout headerLayout;
    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Set in onAttach and used by every setup step, so it must exist before onCreateView runs.
     */
    private AppCompatActivity activity;
    Unbinder unbinder;
    private Playlist playlist;
    private MultiTypeAdapter adapter;

    @BindView(R.id.content)
    View contentView;
    /**
     * Wraps contentView and switches between loading (0), content (1), empty (2) and error (3);
     * its retry button calls loadTracks again.
     */
    private TipView stateLayout;

    /**
     * -1 means the app bar's total scroll range has not been read yet; it is read once, on the
     * first offset callback.
     */
    int scrollRange = -1;
    /**
     * True while the collapsed toolbar shows the playlist title, so titles are only set when the
     * state actually changes.
     */
    boolean collapsed;
    /**
     * Holds the player subscription; onDestroyView clears it so it no longer calls into the
     * adapter.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Adapter position of the track now playing, or -1 when none is known; used to refresh the old
     * row when the track changes.
     */
    private int selectedIndex = -1;

    /**
     * The fragment must be made here, because onCreate reads the playlist back under the same key
     * and has no fallback if the arguments are missing.
     */
    public static PlaylistDetailsFragment newInstance(Playlist playlist) {
        PlaylistDetailsFragment fragment = new PlaylistDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("Extra_youtube_playlist", playlist);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        playlist = (Playlist) args.getParcelable("Extra_youtube_playlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_playlist, container, false);
        unbinder = ButterKnife.bind(this, view);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);

        // The state view is built around contentView and the toast_position frame, then tinted
        // from the theme of the attached activity.
        stateLayout = new TipView(contentView, (FrameLayout) view.findViewById(R.id.toast_position));
        stateLayout.setIconColor(ThemeHelper.getThemeColor(activity));
        stateLayout.setButtonBackgroundColor(ThemeHelper.getThemeColor(activity));
        stateLayout.setTextColor(ThemeHelper.getTextColor(activity));

        stateLayout.setRetryListener((v) -> loadTracks());

        // Order matters: the adapter must exist before addShuffleHeader's click handler and
        // observeCurrentTrack read its items, and the header is bound before the tracks arrive.
        setupToolbar();
        bindHeader();
        setupRecyclerView();
        addShuffleHeader();

        setHasOptionsMenu(true);
        setupScrollListener();

        observeCurrentTrack();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics2.trackPageView(getActivity(), "Online视频列表界面");
    }

    /**
     * 实时更新正在播放的歌曲
     */
    private void observeCurrentTrack() {
        // Each video id from the player is matched on a computation thread by a linear search over
        // the adapter's items; ids not in this list give -1 and are filtered out. LATEST
        // backpressure keeps only the newest id if matching falls behind.
        disposables.add(YoutubePlayerManager.getInstance().videoIdSubject
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.computation())
                .map(videoId -> {
                    List<?> trackerList = adapter.getItems();
                    if (trackerList != null && trackerList.size() > 0) {
                        int i = 0;
                        while (i < trackerList.size()) {
                            // The cast holds because Tracker is the only type registered on the
                            // adapter; the shuffle row sits in headerLayout, not in the adapter.
                            Tracker track = (Tracker) trackerList.get(i);
                            if (track.getId().equals(videoId)) {
                                return i;
                            }
                            i++;
                        }
                    }
                    return -1;
                })
                .filter((Predicate<Integer>) (position) -> position != -1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> {
                    // Both the old and the new row are redrawn so the previous highlight goes
                    // away. For example, moving from position 2 to 5 refreshes 2, then 5, and
                    // stores 5.
                    if (selectedIndex != -1) {
                        adapter.notifyItemChanged(selectedIndex);
                    }
                    adapter.notifyItemChanged(position);
                    selectedIndex = position;
                }, error -> ThrowableExtension.printStackTrace(error)));

        // One-time lookup of the track already playing when the view opens; it only stores the
        // index without redrawing, and a null current track or an empty list gives -1.
        Single.fromCallable(() -> {
                    Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
                    if (tracker == null) {
                        return -1;
                    }

                    List<?> trackerList = adapter.getItems();
                    int index = -1;

                    if (trackerList != null && trackerList.size() > 0) {
                        for (int i = 0; i < trackerList.size(); i++) {
                            Tracker track = (Tracker) trackerList.get(i);
                            if (track.getId().equals(tracker.getId())) {
                                index = i;
                                break;
                            }
                        }
                    }

                    return index;
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> selectedIndex = position, error -> ThrowableExtension.printStackTrace(error));
    }

    private void setupScrollListener() {
        // The offset runs from 0 when expanded to minus the total scroll range when fully
        // collapsed. The work is posted so the range is read after layout. With a range of 400, an
        // offset of -400 sums to 0 and shows the title; any other offset hides it again.
        appBarLayout.addOnOffsetChangedListener((appBarLayout, offset) -> {
            appBarLayout.post(() -> {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                ActionBar supportActionBar = activity.getSupportActionBar();
                if (scrollRange + offset == 0 && !collapsed) {
                    collapsingToolbar.setTitle(playlist.getTitle());
                    collapsed = true;
                } else if (scrollRange + offset != 0 && collapsed) {
                    // Titles are set to a single space, not to the playlist title, while the bar
                    // is not fully collapsed.
                    supportActionBar.setTitle(" ");
                    collapsingToolbar.setTitle(" ");
                    collapsed = false;
                }
            });
        });
    }

    private void setupRecyclerView() {
        adapter = new MultiTypeAdapter();
        recyclerView.setAdapter(adapter);
        // Vertical, not reversed; the tracks are only supplied later by loadTracks.
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void bindHeader() {
        // Ids 1 to 7 use bundled background drawables; any other id uses the default background
        // from YoutubeApi. The icon always uses the default, so for id 3 the icon is the default
        // image and the background is spotify_bg.
        int defaultBackground = YoutubeApi.getDefaultBackground(playlist.getId());
        int background;

        switch (playlist.getId()) {
            case 1:
                background = obrelia.s10.mp3player.youtube.R.drawable.billboard_bg;
                break;
            case 2:
                background = obrelia.s10.mp3player.youtube.R.drawable.uk_bg;
                break;
            case 3:
                background = obrelia.s10.mp3player.youtube.R.drawable.spotify_bg;
                break;
            case 4:
                background = obrelia.s10.mp3player.youtube.R.drawable.itunes_bg;
                break;
            case 5:
                background = obrelia.s10.mp3player.youtube.R.drawable.youtube_bg;
                break;
            case 6:
                background = obrelia.s10.mp3player.youtube.R.drawable.trackers_top_bg;
                break;
            case 7:
                background = obrelia.s10.mp3player.youtube.R.drawable.trackers_news_bg;
                break;
            default:
                background = defaultBackground;
                break;
        }

        Glide.with(activity)
                .load(defaultBackground)
                .listener(new RequestListener<Integer, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                     boolean isFirstResource, boolean isFromMemoryCache) {
                        // The loaded icon's bitmap is handed to applyPalette; returning false in
                        // both callbacks lets Glide still set the image, or its error handling, on
                        // the view.
                        applyPalette(((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource.getCurrent()).getBitmap());
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model,
                                     Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .crossFade()
                .into(headerIcon);

        // The background is center-cropped and blurred with a BlurTransformation built with the
        // value 8.
        Glide.with(activity)
                .load(background)
                .centerCrop()
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.zjs.glidetransform.BlurTransformation(activity, 8)})
                .crossFade()
                .into(headerBackground);

        playlistTitle.setText(playlist.getTitle());
    }

    private void setupToolbar() {
        activity.setSupportActionBar(toolbar);
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle("");//不显示标题
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar itself stays transparent; the scrim color is only applied when toolbarColor
        // is not -1.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if (toolbarColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView has created stateLayout and the adapter.
        loadTracks();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu built by the superclass is reused, minus the ads item.
        menu.removeItem(R.id.action_ads);
    }

    private void addShuffleHeader() {
        View header = LayoutInflater.from(getActivity())
                .inflate(R.layout.header_shuffle_songs, null);
        ImageView manageIcon = (ImageView) header.findViewById(R.id.manage_songs);
        manageIcon.setVisibility(View.GONE);
        // The three colors come from the current theme key: the first two tint the title and count
        // text, the third tints the manage icon, which is then hidden anyway.
        String currentThemeName = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
        int primaryTextColor = com.afollestad.appthemeengine.Config.n(context, currentThemeName);
        int secondaryTextColor = com.afollestad.appthemeengine.Config.p(context, currentThemeName);
        int accentColor = com.afollestad.appthemeengine.Config.D(context, currentThemeName);
        TextView tvCount = (TextView) header.findViewById(R.id.tv_count);
        TextView tvTitle = ((TextView) header.findViewById(R.id.tv_title));
        tvTitle.setTextColor(primaryTextColor);
        tvCount.setTextColor(secondaryTextColor);
        if (manageIcon != null) {
            manageIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
        header.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            // Clicks are ignored once the fragment is detached or before any track has loaded.
            List<?> trackerList = adapter.getItems();
            if (trackerList.size() == 0) {
                return;
            }
            Runnable task = () -> {
                //检测"显示在顶部"权限
                if (!PermissionUtils.canDrawOverlays(activity)) {
                    PermissionUtils.showOverlayPermissionDialog(activity);
                    return;
                }

                Analytics2.trackEvent(getActivity(), "Online歌曲播放方式", "Shuffle All");
                // Every loaded track goes to the player, in adapter order, before the floating
                // player is shown and playback resumes.
                YoutubePlayerManager.getInstance().setPlaylist((List) adapter.getItems());
                FloatPlayerManager.getInstance().show();
                PlayerLauncher.resumePlayback(getActivity());
                reportChartPlayback();
            };
            // The task is handed to PlayerLauncher.runWithMobileDataConfirm instead of running
            // directly.
            PlayerLauncher.runWithMobileDataConfirm(activity, task);
        });
        headerLayout.addView(header);
    }

    private void reportChartPlayback() {
        // Ids 1 to 5 are logged under one chart category, 6 and 7 under another, and 8 to 19 under
        // a genre category; for example, id 9 logs "Hip Pop". Any other id logs nothing.
        switch (this.playlist.getId()) {
            case 1:
                Analytics2.trackEvent(activity, "排行榜播放情况", "Billboard");
                break;
            case 7:
                Analytics2.trackEvent(activity, "推荐播放情况", "New Tracks");
                break;
            case 6:
                Analytics2.trackEvent(activity, "推荐播放情况", "Top Tracks");
                break;
            case 2:
                Analytics2.trackEvent(activity, "排行榜播放情况", "UK Charts");
                break;
            case 3:
                Analytics2.trackEvent(activity, "排行榜播放情况", "Spotify");
                break;
            case 4:
                Analytics2.trackEvent(activity, "排行榜播放情况", "iTunes");
                break;
            case 5:
                Analytics2.trackEvent(activity, "排行榜播放情况", "Youtube");
                break;
            case 11:
                Analytics2.trackEvent(activity, "曲风播放情况", "EDM");
                break;
            case 8:
                Analytics2.trackEvent(activity, "曲风播放情况", "Pop");
                break;
            case 9:
                Analytics2.trackEvent(activity, "曲风播放情况", "Hip Pop");
                break;
            case 10:
                Analytics2.trackEvent(activity, "曲风播放情况", "Latin");
                break;
            case 12:
                Analytics2.trackEvent(activity, "曲风播放情况", "Country");
                break;

            case 13:
                Analytics2.trackEvent(activity, "曲风播放情况", "Alternative");
                break;
            case 14:
                Analytics2.trackEvent(activity, "曲风播放情况", "Rock");
                break;
            case 15:
                Analytics2.trackEvent(activity, "曲风播放情况", "Indie");
                break;
            case 16:
                Analytics2.trackEvent(activity, "曲风播放情况", "Regional Mexican");
                break;
            case 17:
                Analytics2.trackEvent(activity, "曲风播放情况", "Christian");
                break;
            case 18:
                Analytics2.trackEvent(activity, "曲风播放情况", "Electronic");
                break;
            case 19:
                Analytics2.trackEvent(activity, "曲风播放情况", "Metal");
                break;
        }
    }

    private void loadTracks() {
        if (!isAdded()) {
            return;
        }
        // loading
        stateLayout.setState(0);
        // Requests one playlist by id; only the first playlist in the answer is shown.
        YoutubeApi.getInstance().loadPlaylists(new int[]{this.playlist.getId()}, new retrofit2.Callback<List<Playlist>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Playlist>> call, Response<List<Playlist>> response) {
                // The response can arrive after the fragment has left or its view was destroyed;
                // its views are not touched then.
                if (!isAdded() || getView() == null) {
                    return;
                }
                // A null body, as for a non-success response, is shown as the error state, while
                // an empty list is shown as the empty state.
                List<Playlist> playlists = response.body();
                if (playlists == null) {
                    showLoadError();
                    return;
                }
                if (playlists.size() > 0) {
                    // content
                    stateLayout.setState(1);
                    Playlist playlist = playlists.get(0);
                    playlistDetail.setText(MpUtils.getQuantityText(getActivity(), R.plurals.Nsongs, playlist.getTrackerCount()));
                    // Ids 1 to 7 are the ones with bundled header art; for them the binder is
                    // built with the flag set to true.
                    boolean bind2Chart = playlist.getId() == 1 ||
                            playlist.getId() == 7 ||
                            playlist.getId() == 6 ||
                            playlist.getId() == 2 ||
                            playlist.getId() == 3 ||
                            playlist.getId() == 4 ||
                            playlist.getId() == 5;
                    // The binder is registered when data arrives, because it needs the playlist
                    // returned by the server.
                    adapter.register(Tracker.class, new TrackerBinder(activity, playlist, bind2Chart));
                    adapter.setItems(playlist.getTrackers());
                    adapter.notifyDataSetChanged();
                } else {
                    // empty
                    stateLayout.setState(2);
                }

            }

            @Override
            public void onFailure(retrofit2.Call<List<Playlist>> call, Throwable t) {
                // Goes through showLoadError, which skips the state change once the view is gone.
                showLoadError();
                ThrowableExtension.printStackTrace(t);
            }
        });
    }

    private void showLoadError() {
        if (!isAdded() || getView() == null) {
            return;
        }
        // error
        stateLayout.setState(3);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The back stack is popped at once; the item is still passed on to the superclass.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // clear, not dispose, is used, so the same CompositeDisposable can take the new
        // subscription if the view is created again.
        disposables.clear();
        unbinder.unbind();
        super.onDestroyView();
    }
}
