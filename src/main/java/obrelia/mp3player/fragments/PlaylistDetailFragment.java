/*
 * Shows one playlist's songs and lets stored playlists be reordered by drag. onCreate reads the
 * Playlist from the arguments and decides whether it is editable. onCreateView builds the toolbar,
 * the themed shuffle header and the adapter, and adds drag handling only for editable lists.
 * onViewCreated subscribes to the playlist's songs and to the player's playing state. Each song
 * emission replaces the adapter's list, the song count and the cover. Every subscription and
 * background move goes into one CompositeDisposable, which onDestroyView clears.
 */
package obrelia.mp3player.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.adapters.SongsListAdapter;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.widgets.DragReorderCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * One local playlist: its songs, played from a tap or from the shuffle header. Stored playlists
 * also take more songs (the header's add button), lose one (the song menu) and reorder by drag;
 * the built-in lists (last added, recently played, top tracks) are read-only. The song list
 * follows the database, so those changes show up without a reload.
 */
public class PlaylistDetailFragment extends ToolbarColorFragment {

    /**
     * Set in onCreate from the arguments, so it is non-null by the time onCreateView and the
     * listeners use it.
     */
    private Playlist playlist;
    /**
     * True only for the NativeList type. It is passed to the adapter and decides whether drag
     * reordering is wired up at all.
     */
    private boolean editable;

    private RecyclerView recyclerView;
    private ImageView playlistArt;
    private TextView playlistName;
    private TextView playlistDetails;
    private Toolbar toolbar;

    private SongsListAdapter adapter;
    /**
     * Holds the songs stream, the playing-state subscription and each background move.
     * onDestroyView uses clear(), not dispose(), so this same instance still accepts new work if
     * the view is created again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public PlaylistDetailFragment() {
    }

    /**
     * The transition name is stored only when transition is true.
     */
    public static PlaylistDetailFragment newInstance(Playlist playlist, boolean transition, String transitionName) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable, which is why onCreate casts it back to Playlist.
        args.putSerializable("playlist", playlist);
        args.putBoolean("transition", transition);
        if (transition) args.putString("transition_name", transitionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; a fragment built with the empty constructor
        // alone has no arguments, and this line would throw.
        playlist = (Playlist) getArguments().getSerializable("playlist");
        editable = Playlist.PlaylistType.fromId(playlist.playlistId) == Playlist.PlaylistType.NativeList;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_detail, container, false);

        playlistArt = view.findViewById(R.id.playlist_art);
        playlistName = view.findViewById(R.id.playlist_name);
        playlistDetails = view.findViewById(R.id.playlist_details);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerview);
        collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        // Names the art view so a shared-element transition started by the caller lands on it;
        // without the flag the view keeps no transition name.
        if (getArguments().getBoolean("transition")) {
            playlistArt.setTransitionName(getArguments().getString("transition_name"));
        }

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String theme = obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity());
        // The favourites list is stored under the my_favourite_title string and shown as
        // my_favourite. For example, a playlist named exactly like getString(my_favourite_title)
        // is titled with the my_favourite text, and any other name is shown unchanged.
        String name = getString(R.string.my_favourite_title).equals(playlist.name)
                ? getString(R.string.my_favourite) : playlist.name;
        collapsingToolbar.setTitle(name);
        playlistName.setText(name);
        playlistName.setTextColor(Config.n(getActivity(), theme));
        playlistDetails.setTextColor(Config.p(getActivity(), theme));

        // The adapter puts the header in row 0; its add button shows only for stored playlists.
        View header = inflater.inflate(R.layout.header_shuffle_songs, null);
        ((ImageView) header.findViewById(R.id.shuffle_image_view))
                .setColorFilter(ThemeHelper.getCurrentThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);
        // manage_songs stays hidden on this screen whatever the playlist type.
        header.findViewById(R.id.manage_songs).setVisibility(View.GONE);

        // Starts with an empty list that loadSongs fills. The last flag is editable, so read-only
        // lists get a non-editing adapter.
        adapter = new SongsListAdapter(getActivity(), new ArrayList<>(), header, true, true, editable);
        adapter.setPlaylistInfo(playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        if (editable) {
            DragReorderCallback dragReorderCallback = new DragReorderCallback();
            dragReorderCallback.setDragHandleId(R.id.reorder);
            // Negative positions and drops onto the same row are ignored, so a cancelled drag
            // writes nothing. Otherwise the song is moved in the adapter first and then in the
            // database, using the same two indexes, so adapter order and stored order must stay
            // index for index alike.
            dragReorderCallback.setOnItemMovedListener((fromPosition, toPosition) -> {
                if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition) {
                    return;
                }
                Song moved = adapter.getSong(fromPosition);
                adapter.removeSong(fromPosition);
                adapter.insertSong(toPosition, moved);
                // Notified after the list change, so the move animation matches the data already
                // in the adapter.
                adapter.notifyItemMoved(fromPosition, toPosition);
                // The stored order is updated off the main thread; the task's Disposable joins the
                // others and is cleared with the view.
                disposables.add(BackgroundExecutor.execute(
                        () -> PlaylistDatabase.moveTrackInPlaylist(playlist, fromPosition, toPosition)));
            });
            // The callback is registered in all three roles it offers, and only for editable
            // lists, so read-only lists get no drag handling.
            recyclerView.addItemDecoration(dragReorderCallback);
            recyclerView.addOnItemTouchListener(dragReorderCallback);
            recyclerView.addOnScrollListener(dragReorderCallback.getScrollListener());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only once the views exist, because every emission writes into the adapter, the
        // details text and the art view.
        loadSongs();

        // Redraws the rows so the playing indicator follows the current track.
        disposables.add(obrelia.mp3player.utils.PlayerBroadcasts.playingStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> adapter.notifyItemRangeChanged(0, adapter.getItemCount()),
                        error -> error.printStackTrace()));
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics2.trackPageView(getActivity(), "Playlist详情页面");
    }

    private void loadSongs() {
        // The songs are fetched on the io scheduler and delivered on the main thread. Each
        // emission rebuilds the whole list rather than patching it.
        disposables.add(playlist.getSongs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    // Drops an emission that was already queued on the main thread after the
                    // fragment left its activity.
                    if (!isAdded()) return;
                    // The adapter gets a fresh mutable copy of each emission, so drag moves change
                    // the copy and not the emitted list.
                    adapter.setSongs(new ArrayList<>(songs));
                    adapter.notifyDataSetChanged();
                    adapter.refreshHeader();
                    // The plural resource picks the form from the count; for example, 1 song and
                    // 12 songs use different plural forms.
                    playlistDetails.setText(MpUtils.getQuantityText(getActivity(), R.plurals.Nsongs, songs.size()));
                    // The cover is reloaded on every emission, so a new first song changes the
                    // art.
                    loadCover(songs);
                }, error -> error.printStackTrace()));
    }

    /**
     * The first song's art stands for the playlist, and its palette colours the toolbar.
     */
    private void loadCover(List<Song> songs) {
        // One drawable serves as the art for an empty list, the image while loading, and the
        // fallback on error.
        Drawable placeholder = AppCompatResources.getDrawable(getActivity(),
                ThemeHelper.getDefaultSongIcon(getActivity(), true));
        if (songs.isEmpty()) {
            playlistArt.setImageDrawable(placeholder);
            return;
        }
        // The request runs with the application context, so it is not tied to the activity's
        // lifecycle; that is why both callbacks check isAdded before touching views.
        Glide.with(getActivity().getApplicationContext())
                .load(songs.get(0))
                .asBitmap()
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (!isAdded()) return;
                        playlistArt.setImageBitmap(resource);
                        applyPalette(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        if (!isAdded()) return;
                        playlistArt.setImageDrawable(errorDrawable);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Colour 0 is fully transparent, which leaves the collapsing toolbar's scrim to colour the
        // bar.
        toolbar.setBackgroundColor(0);
        // Reapplies toolbarColor to the scrim when the fragment resumes, unless it is still -1.
        if (toolbarColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the songs stream, the playing-state updates and pending moves, so none of them
        // reach views that no longer exist.
        disposables.clear();
        adapter.dismissPopup();
        // Detaching the adapter lets the RecyclerView release its row views while the adapter
        // field outlives the view.
        recyclerView.setAdapter(null);
    }
}
