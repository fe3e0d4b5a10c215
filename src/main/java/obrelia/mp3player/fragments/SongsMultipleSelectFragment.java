/*
 * Shows a list of songs the user can tick, together with two bottom actions: add to playlist and
 * delete. When a source is given, the list is narrowed to one album, one artist or one directory.
 * newInstance stores the source in the arguments, and onCreate reads it back. onCreateView binds
 * the views, installs the toolbar, builds the adapter and starts loadSongs, which builds the list
 * off the main thread and hands it to the adapter on the main thread. The adapter reports each
 * selection change, which refreshes the title and the button state. Both actions look up the
 * selected songs again off the main thread before acting, and every subscription sits in
 * disposables until onDestroyView clears it.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.annimon.stream.function.Predicate;
import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.SongSelectionListAdapter;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.SelectedSong;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.FileUtils2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongsMultipleSelectFragment extends Fragment {

    /**
     * Bound views are assigned during ButterKnife.bind in onCreateView and set back to null by
     * unbinder.unbind() in onDestroyView, so they must not be touched outside that window.
     */
    @BindView(R.id.list) RecyclerView recyclerView;
    @BindView(R.id.bottom_layout) View bottomLayout;
    @BindView(R.id.add_to_playlist_icon) ImageView addToPlaylistImageView;
    @BindView(R.id.delete_icon) ImageView deleteImageView;
    @BindView(R.id.add_to_playlist_title) TextView addToPlaylistTitleTextView;
    @BindView(R.id.delete_title) TextView deleteTitleTextView;
    @BindView(R.id.add_to_playlist_layout) View addToPlaylistView;
    @BindView(R.id.delete_layout) View deleteView;
    @BindView(R.id.seporator_line) View separateLine;

    @Nullable private SelectionListener listener;
    /**
     * When this is null, loadSongs shows every song; otherwise its runtime type picks the filter
     * applied there.
     */
    @Nullable private Serializable source;
    private Unbinder unbinder;
    private SongSelectionListAdapter adapter;

    /**
     * Holds the load subscription and both action subscriptions; clear() disposes them while
     * leaving the container usable if the view is created again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The source is written only when it is non-null, so a null source leaves the "Arg_source" key
     * absent and onCreate reads null back.
     */
    public static SongsMultipleSelectFragment newInstance(@Nullable Serializable source) {
        SongsMultipleSelectFragment fragment = new SongsMultipleSelectFragment();
        Bundle args = new Bundle();
        if(source != null) {
            args.putSerializable("Arg_source", source);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = getArguments().getSerializable("Arg_source");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        // Binding has to come before setupToolbar, because that method already uses separateLine
        // and bottomLayout.
        unbinder = ButterKnife.bind(this, view);
        setupToolbar(view);

        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The "select all" header is inflated without a parent and is shown because of
        // setShowHeader(true) below.
        final View header = LayoutInflater.from(context).inflate(R.layout.header_select_all, null, false);
        adapter = new SongSelectionListAdapter(getActivity(),
                Collections.emptyList(), header, (oldSize, newSize) -> {
                    if(!isAdded()) {
                        return;
                    }
                    // Buttons only change state when the selection becomes empty or non-empty
                    if( newSize == 0 || oldSize == 0) {
                        updateActionButtons();
                    }
                    // The title refreshes on every change: going from 2 to 3 selected skips
                    // updateActionButtons but still retitles to the 3-track plural.
                    showSelectedCount(newSize);
        });
        adapter.setShowHeader(true);
        recyclerView.setAdapter(adapter);

        // The adapter starts with an empty list, and the songs arrive later on the main thread.
        loadSongs();
        return view;
    }

    private void showSelectedCount(int count) {
        // Depends on the host being an AppCompatActivity whose support action bar is the toolbar
        // set in setupToolbar.
        String actionbarTitle = MpUtils.getQuantityText(
                getActivity(), R.plurals.NNNtracks_selected, count);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(actionbarTitle);
    }

    /**
     * Makes the fragment's toolbar the activity's action bar with up navigation, titles it for
     * zero selected tracks, colours the bottom bar, and hides the separator line under a light
     * theme.
     */
    private void setupToolbar(View view) {
        Context context =  view.getContext();
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(MpUtils.getQuantityText(context, R.plurals.NNNtracks_selected, 0));

        updateBottomLayoutColor();

        if(obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(context)) {
            separateLine.setVisibility(View.GONE);
        }
        else {
            separateLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no selection, icons and titles turn gray and both action layouts are disabled.
     * Otherwise titles take mainTextColor and the layouts are enabled. Under a light theme the
     * icons are also tinted mainTextColor; under any other theme they take the value from Config.h
     * unless it equals -1, and in that case the icons keep whatever filter they had before.
     */
    private void updateActionButtons() {
        if(!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();

        String theme = ThemeHelper.getThemeKey(activity);
        @ColorInt int mainTextColor = Config.n(activity, theme);
        @ColorInt int iconColorFromTheme = Config.h(getActivity(), theme);

        if(adapter.getSelectedIds().isEmpty()) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(
                    Color.GRAY,
                    PorterDuff.Mode.SRC_IN);
            addToPlaylistImageView.setColorFilter(filter);
            deleteImageView.setColorFilter(filter);
            addToPlaylistTitleTextView.setTextColor(Color.GRAY);
            deleteTitleTextView.setTextColor(Color.GRAY);
            addToPlaylistView.setEnabled(false);
            deleteView.setEnabled(false);
        }
        else {
            if(obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(activity)) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(
                        mainTextColor,
                        PorterDuff.Mode.SRC_IN);
                addToPlaylistImageView.setColorFilter(filter);
                deleteImageView.setColorFilter(filter);
            }
            else {
                if (iconColorFromTheme != -1) {
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(
                            iconColorFromTheme,
                            PorterDuff.Mode.SRC_IN);
                    addToPlaylistImageView.setColorFilter(filter);
                    deleteImageView.setColorFilter(filter);
                }
            }

            addToPlaylistTitleTextView.setTextColor(mainTextColor);
            deleteTitleTextView.setTextColor(mainTextColor);
            addToPlaylistView.setEnabled(true);
            deleteView.setEnabled(true);
        }
    }

    /**
     * Picks the bottom bar background from the value Config.h returns for the current theme key: 0
     * uses Config.e, 1 to 7 use the matching bottom_player_theme_bg resource (3 gives bg3), and
     * any other value gives white.
     */
    private void updateBottomLayoutColor() {
        final FragmentActivity activity = getActivity();
        final String theme = ThemeHelper.getThemeKey(activity);
        final @ColorInt int iconColorFromTheme
                = Config.h(getActivity(), theme);

        int bgColor;
        if(iconColorFromTheme == 0) {
            bgColor = Config.e(activity, theme);
        }
        else {
            switch (iconColorFromTheme) {
                case 1:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg1);
                    break;
                case 2:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg2);
                    break;
                case 3:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg3);
                    break;
                case 4:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg4);
                    break;
                case 5:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg5);
                    break;
                case 6:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg6);
                    break;
                case 7:
                    bgColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.bottom_player_theme_bg7);
                    break;
                default:
                    bgColor = Color.WHITE;
            }
        }
        bottomLayout.setBackgroundColor(bgColor);
    }


    private void loadSongs() {
        Observable<List<Song>> songsObservable;
        if(source == null) {
            songsObservable = DataManager.getInstance().getSongs();
        }
        else {
            // AlbumArt matches on albumId against id, ArtistItem matches on artistId against
            // itemId, and SimpleItem keeps songs whose path FileUtils2.isInSameDirectory reports
            // as sharing the directory in subtitle.
            Predicate<Song> predicate = song -> {
                if(source instanceof AlbumArt) {
                    return song.albumId == ((AlbumArt)source).id;
                }
                else if(source instanceof ArtistItem) {
                    return song.artistId == ((ArtistItem)source).itemId;
                }
                else if(source instanceof SimpleItem) {
                    return FileUtils2.isInSameDirectory(song.path, ((SimpleItem)source).subtitle);
                }
                // A source of any other Serializable type lets every song through.
                return true;
            };
            songsObservable = DataManager.getInstance().getFilteredSongs(predicate);
        }

        disposables.add(
                songsObservable.map((Function<List<Song>, List<SelectedSong>>) songs -> {
                    List<SelectedSong> output = new ArrayList<>();
                    List<Long> selectedIds = adapter.getSelectedIds();
                    // Keep only selections whose songs are still in the list
                    List<Long> validSelectedIds =
                            com.annimon.stream.Stream.of(selectedIds)
                                    .filter((Predicate<Long>) id ->
                                            com.annimon.stream.Stream.of(songs).anyMatch((Predicate<Song>) s -> id.equals(s.id)))
                                    .toList();
                    // The list is cleared and refilled in place. For example, with ids 5 and 9
                    // selected and a new list of songs 5 and 7, the selection becomes just 5, song
                    // 5 is marked and song 7 is not.
                    selectedIds.clear();
                    selectedIds.addAll(validSelectedIds);

                    for(Song song: songs) {
                        SelectedSong selectedSong = new SelectedSong(song);
                        selectedSong.marked = com.annimon.stream.Stream.of(selectedIds).anyMatch((Predicate<Long>) id -> id.equals(song.id));

                        output.add(selectedSong);
                    }
                    // Sorting runs after marking, and each mark is stored on its own SelectedSong,
                    // so the new order does not change which songs are marked.
                    IndexSorter.sortBySection(output);
                    return output;
                })
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(songs -> {
                            // The whole list is replaced and fully redrawn; on error the trace is
                            // only printed and the previous list stays on screen.
                            adapter.setSongs(songs);
                            adapter.notifyDataSetChanged();
                        }, error -> {
                            ThrowableExtension.printStackTrace(error);
                        }));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Clearing disposes pending loads and actions so their main-thread callbacks cannot reach
        // views that unbind has just nulled.
        disposables.clear();
    }

    /**
     * Off the main thread, takes the first list from getSongs() (or an empty list if none is
     * emitted), keeps songs whose id is in the adapter's selection and collects their paths. The
     * paths then go to the add-to-playlist dialog on the main thread.
     */
    @OnClick(R.id.add_to_playlist_layout)
    public void onAddToPlaylistClicked() {
        if(!isAdded()) {
            return;
        }

        disposables.add(Single.fromCallable(() ->
                com.annimon.stream.Stream.of(DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList()))
                        .filter((Predicate<Song>) song ->
                        com.annimon.stream.Stream.of(adapter.getSelectedIds())
                                .anyMatch((Predicate<Long>) selectedId ->
                                        selectedId.equals(song.id)))
                        .map((com.annimon.stream.function.Function<Song, String>) song -> song.path)
                        .toList())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songPaths -> {
                            // Checked again because the fragment may have been detached while the
                            // lookup was running.
                            if(!isAdded()) {
                                return;
                            }
                            PlaylistBackup.showAddToPlaylistDialog(getActivity(), songPaths);
                        },
                        error -> ThrowableExtension.printStackTrace(error)));
    }

    /**
     * Gathers the selected Song objects the same way as onAddToPlaylistClicked and publishes them
     * as a DeleteRequest on PlayerBroadcasts.playerEventSubject; this method only publishes the
     * request.
     */
    @OnClick(R.id.delete_layout)
    public void onDeleteClicked() {
        if(!isAdded()) {
            return;
        }

        disposables.add(Single.fromCallable(() ->
                com.annimon.stream.Stream.of(DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList()))
                        .filter((Predicate<Song>) song ->
                            com.annimon.stream.Stream.of(adapter.getSelectedIds())
                                    .anyMatch((Predicate<Long>) selectedId ->
                                            selectedId.equals(song.id)))
                            .toList())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(selectedSong -> {
                            // Skips publishing if the fragment was detached while the lookup ran,
                            // since getActivity() would give no activity to build the request
                            // with.
                            if(!isAdded()) {
                                return;
                            }
                            PlayerBroadcasts.playerEventSubject.onNext(
                                    new DeleteRequest(getActivity(), selectedSong));
                        },
                        error -> ThrowableExtension.printStackTrace(error)));
    }

    public interface SelectionListener {
        void onSelectionChanged(int selectionSize);
    }
}
