/*
 * Shows one album's detail screen: the AlbumArt passed through the arguments drives the header,
 * the toolbar title, the cover image and a song list filtered to that album. onCreate reads the
 * arguments, onCreateView finds the views, and onViewCreated tints the FAB, starts the cover load
 * and runs loadData, which binds the toolbar, the text and the list in that order. Songs are
 * fetched and sorted off the main thread by the stored sort order, then handed to
 * AlbumSongsAdapter on the main thread; the sort menu saves a new order and refetches. Every Rx
 * subscription goes into one CompositeDisposable that is cleared when the view is destroyed.
 */
package obrelia.mp3player.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.AlbumSongsAdapter;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.FabTintHelper;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;

import java.io.Serializable;
import java.util.Collections;

public class AlbumDetailFragment extends ToolbarColorFragment {

    /**
     * Read from the "album" argument in onCreate; its id filters the songs and is passed to
     * playback, and its name and other fields fill the header.
     */
    AlbumArt album;
    RecyclerView recyclerView;
    AlbumSongsAdapter songsAdapter;
    ImageView albumArt;
    ImageView artistArt;
    TextView albumTitle;
    TextView albumDetails;
    Toolbar toolbar;
    FloatingActionButton fab;
    AppBarLayout appBar;


    /**
     * First visible row, saved just before the adapter is refreshed so the list can scroll back to
     * it afterwards.
     */
    private int scrollPosition;
    /**
     * Kept as a field so loadSongs can ask it for the first visible position.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Holds every subscription made while a view exists; cleared, not disposed, in onDestroyView,
     * so the same instance can still accept subscriptions when a new view is created.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Context context2;
    /**
     * Supplies the persisted album song sort order read by loadSongs and applySortOrder.
     */
    private AppPreferences settings;

    public AlbumDetailFragment() {
    }

    /**
     * The transition name is stored only when transition is true, and onCreateView reads it only
     * under the same flag.
     */
    public static AlbumDetailFragment newInstance(AlbumArt album, boolean transition, String transitionName) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("album", album);
        args.putBoolean("transition", transition);
        if (transition) args.putString("transition_name", transitionName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            album = (AlbumArt) getArguments().getSerializable("album");
        }

        // The activity is captured once here to build the preferences instance used for sort
        // orders.
        context2 = getActivity();
        settings = AppPreferences.getInstance(context2);
    }

    /**
     * setTransitionName exists only from Lollipop (API 21) on, which this annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_detail, container, false);

        albumArt = view.findViewById(R.id.album_art);
        artistArt = view.findViewById(R.id.artist_art);
        albumTitle = view.findViewById(R.id.album_title);
        albumDetails = view.findViewById(R.id.album_details);
        toolbar = view.findViewById(R.id.toolbar);
        fab = view.findViewById(R.id.fab);
        // Relies on the arguments set by newInstance being present.
        if (getArguments().getBoolean("transition")) {
            albumArt.setTransitionName(getArguments().getString("transition_name"));
        }
        recyclerView = view.findViewById(R.id.recyclerview);
        // collapsingToolbar is inherited from ToolbarColorFragment, which uses it together with
        // toolbarColor.
        collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        appBar = view.findViewById(R.id.app_bar);

        // The same manager later reports the first visible row in loadSongs.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics2.trackPageView(getActivity(),"Album详情页面");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending song loads, playback completions and play-state updates so that none of
        // them touch views that are being destroyed.
        disposables.clear();
        fab.setOnClickListener(null);
        recyclerView.setAdapter(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The FAB gets the theme color first; onToolbarColorChanged may re-tint it once the cover
        // result is known.
        setFabTint();

        // Load the album cover async and apply its palette
        loadAlbumArt();

        // Needs the view to exist already, because addShuffleHeader adds its header through
        // getView().
        loadData();

        // The FAB plays the whole album from position 0 with the Album category and the album id,
        // then opens Now Playing.
        fab.setOnClickListener(view1 -> {

            if (!isAdded()) return;

            // playTracks runs on the single-thread scheduler; the Now Playing screen opens on the
            // main thread only after it completes, and errors are only printed.
            disposables.add(Completable.fromAction(() -> {

                AlbumSongsAdapter adapter = (AlbumSongsAdapter) recyclerView.getAdapter();
                MusicController.playTracks(getActivity(), adapter.collectSongIds(), 0, album.id,
                        MpUtils.MediaCategory.Album, true);

            }).subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> NavigationHelper.openNowPlaying(getActivity(), false),
                            error -> error.printStackTrace()));

        });

        // distinctUntilChanged drops repeated equal states, so the rows are rebound only when the
        // playing state actually changes.
        disposables.add(PlayerBroadcasts.playingStateSubject.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(playing -> {

                    // Rebinds every row currently in the adapter, from 0 to getItemCount().
                    songsAdapter.notifyItemRangeChanged(0, songsAdapter.getItemCount());
                }, error -> error.printStackTrace()));

    }

    private void setFabTint() {
        // Uses the current theme color as a tint that is the same for every FAB state.
        final int color = ThemeHelper.getCurrentThemeColor(getActivity());
        final ColorStateList list = ColorStateList.valueOf(color);
        fab.setBackgroundTintList(list);
    }

    /**
     * Needs the host activity to be an AppCompatActivity; the cast throws otherwise.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 加载专辑封面
     */
    private void loadAlbumArt() {

        if (!isAdded()) return;

        Drawable drawable = AppCompatResources.getDrawable(getActivity(), ThemeHelper.getAlbumsIcon(getActivity()));
        // Glide is bound to the application context, so the request does not follow this
        // fragment's lifecycle; both callbacks therefore check isAdded before touching views.
        Glide.with(getActivity().getApplicationContext()).load(album)
                .asBitmap()
                .placeholder(drawable)
                .error(drawable)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (!isAdded()) return;
                        // On success the bitmap is shown and also passed to applyPalette, which is
                        // inherited.
                        albumArt.setImageBitmap(resource);
                        applyPalette(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        if (!isAdded()) return;
                        super.onLoadFailed(e, errorDrawable);
                        // -1 tells onToolbarColorChanged to use the theme color because no palette
                        // is available.
                        onToolbarColorChanged(-1);
                        albumArt.setImageResource(ThemeHelper.getAlbumsIcon(getActivity()));
                    }
                });
    }

    /**
     * Rebuilds the 30dp shuffle icon for the FAB, coloring it with MpUtils.contrastColor of
     * whatever color the FAB is tinted with.
     */
    @Override
    protected void onToolbarColorChanged(int color) {
        Activity activity = getActivity();
        if (activity == null) return;

        MaterialDrawableBuilder materialDrawableBuilder = MaterialDrawableBuilder.with(activity)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setSizeDp(30);

        // -1 is 0xFFFFFFFF, so a palette color of opaque white also takes the fallback branch.
        if (color != -1) {
            materialDrawableBuilder.setColor(MpUtils.contrastColor(color));
            FabTintHelper.tint(fab, color);
            fab.setImageDrawable(materialDrawableBuilder.build());
        } else {
            // The fallback takes the FAB tint from Config for the current theme key, and the icon
            // color is the contrast of that same value.
            FabTintHelper.tint(fab, Config.j(activity, obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity)));
            materialDrawableBuilder.setColor(MpUtils.contrastColor(Config.j(activity, obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity))));
            fab.setImageDrawable(materialDrawableBuilder.build());
        }

    }

    private void bindAlbumInfo() {

        collapsingToolbar.setTitle(album.name);

        // album.width is the count passed to the Nsongs plural resource.
        String songCount = MpUtils.getQuantityText(getActivity(), R.plurals.Nsongs, album.width);

        String date = "";
        // A height of 0 adds no suffix; a height of 2001, for example, makes the text end in " -
        // 2001".
        if (album.height != 0) {
            date = " - " + String.valueOf(album.height);
        }
        albumTitle.setText(album.name);
        albumDetails.setText(album.source + " - " + songCount + date);
    }

    /**
     * Adds the header, creates an empty adapter and starts the asynchronous load before attaching
     * the adapter; results are posted to the main thread, so they arrive after setAdapter.
     */
    private void setupRecycler() {
        addShuffleHeader();

        songsAdapter = new AlbumSongsAdapter(getActivity(), Collections.emptyList(), album.id);
        loadSongs();
        // Sets section mode for the stored order before the first bind; loadSongs applies it again
        // after the data arrives.
        applySortOrder();

        recyclerView.setAdapter(songsAdapter);
    }

    private void addShuffleHeader() {
        Activity activity = getActivity();
        View shuffleHeader = LayoutInflater.from(activity).inflate(R.layout.header_shuffle_songs, null);
        ImageView shuffleIcon = shuffleHeader.findViewById(R.id.shuffle_image_view);

        shuffleIcon.setColorFilter(ThemeHelper.getCurrentThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);

        ImageView manage_songs_icon = shuffleHeader.findViewById(R.id.manage_songs);
        manage_songs_icon.setVisibility(View.VISIBLE);
        // The manage-songs icon opens multi-select for this album, passing the album as a
        // Serializable.
        manage_songs_icon.setOnClickListener(view -> {
            NavigationHelper.openMultipleSelect((android.app.Activity) getActivity(), (Serializable) album);
        });

        String theme = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        int textColor1 = Config.n(activity, theme);
        int textColor2 = Config.p(activity, theme);
        int iconColor = Config.D(activity, theme);

        TextView countTextView = shuffleHeader.findViewById(R.id.tv_count);
        TextView titleTextView = shuffleHeader.findViewById(R.id.tv_title);
        countTextView.setTextColor(textColor2);
        // The title and the count take two different Config colors for the current theme key.
        titleTextView.setTextColor(textColor1);

        ImageView manageSongsImageView = shuffleHeader.findViewById(R.id.manage_songs);
        if (manageSongsImageView != null) {
            manageSongsImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }

        // A tap plays the ids now in the adapter on BackgroundExecutor, with -1 for both position
        // and id and the NA category, unlike the FAB, which passes 0, the album id and Album.
        shuffleHeader.setOnClickListener(view1 -> {
            if (!isAdded()) return;

            disposables.add(BackgroundExecutor.execute(
                    () -> MusicController.playTracks(getActivity(),
                            songsAdapter.collectSongIds(),
                            -1, -1, MpUtils.MediaCategory.NA, true)));
        });

        // Each call adds another header, so this must run once per created view; loadData is
        // reached once from onViewCreated.
        LinearLayout headerHolderLayout = getView().findViewById(R.id.header_layout);
        headerHolderLayout.addView(shuffleHeader);

    }

    /**
     * The toolbar is set before the title is bound, and the list is built last.
     */
    private void loadData() {
        setupToolbar();
        bindAlbumInfo();
        setupRecycler();
    }

    private void loadSongs() {
        // Keeps the songs whose albumId matches this album and sorts them by title for the
        // "title_key" orders (Z to A with DESC), else by ascending trackNumber, so tracks 3, 1, 2
        // come out as 1, 2, 3.
        String sortOrder = settings.getAlbumSongSortOrder();
        // sortOrder is read once per call, so an order changed while a load is running applies
        // only to the next load; each call adds its own subscription, and the filtering and
        // sorting run on the io scheduler.
        disposables.add(DataManager.getInstance().getFilteredSongs(song -> (song.albumId == album.id))
                .map(songs -> com.annimon.stream.Stream.of(songs)
                        .sorted((song1, song2) -> !sortOrder.startsWith("title_key") ? song1.trackNumber - song2.trackNumber
                                : (sortOrder.endsWith("DESC") ? -1 : 1) * song1.title.compareToIgnoreCase(song2.title)).toList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {

                    // Results that arrive after the fragment has been detached are dropped.
                    if (!isAdded()) return;

                    songsAdapter.setSongs(songs);
                    // Updates section mode for the order that was just applied.
                    applySortOrder();
                    // The first visible row is read before notifyDataSetChanged and restored
                    // afterwards, so a reorder keeps the user near the same row index.
                    scrollPosition = layoutManager.findFirstVisibleItemPosition();
                    songsAdapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(scrollPosition);
                }, error -> error.printStackTrace()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called with the sort menu.
        setHasOptionsMenu(true);
    }

    /**
     * Sections are on only for exactly "title_key"; "title_key DESC" sorts by title but gets no
     * sections, and "year DESC" gets none either.
     */
    private void applySortOrder() {

        String sortOrder = settings.getAlbumSongSortOrder();
        if (sortOrder.equals("title_key")) {
            songsAdapter.setSectionsEnabled(true);
        } else {
            songsAdapter.setSectionsEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.album_sort_by, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort item saves its order and then refetches; any other id goes to the superclass.
        switch (item.getItemId()) {

            case R.id.menu_sort_by_za:
                settings.setAlbumSongSortOrder("title_key DESC");
                loadSongs();
                return true;

            case R.id.menu_sort_by_az:
                settings.setAlbumSongSortOrder("title_key");
                loadSongs();
                return true;

            case R.id.menu_sort_by_year:
                settings.setAlbumSongSortOrder("year DESC");
                loadSongs();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A transparent toolbar leaves the collapsing header visible.
        toolbar.setBackgroundColor(0);

        // toolbarColor is inherited and -1 means no color is stored; a stored color is applied
        // again to the scrim and the FAB when the fragment resumes.
        if (toolbarColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);

            FabTintHelper.tint(fab, toolbarColor);
            obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity());

        }
    }

}
