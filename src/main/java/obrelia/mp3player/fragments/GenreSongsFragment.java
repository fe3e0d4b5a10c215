/*
 * Lists the songs of one genre, identified by the genre_id argument, in a RecyclerView backed by
 * AlbumSongAdapter. loadSongs combines the library song stream from DataManager with the genre's
 * song ids from MusicDatabase and keeps the library songs whose id is in the genre list. It
 * recomputes whenever either source emits. Playing-state changes from PlayerBroadcasts redraw
 * every row. The host must be a BaseActivity, because the fragment registers there as a
 * PlaybackListener in onCreateView and unregisters in onDestroyView.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.BaseActivity;
import obrelia.s10.mp3player.adapters.AlbumSongAdapter;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.utils.PlayerBroadcasts;

import java.util.ArrayList;
import java.util.List;

public class GenreSongsFragment extends Fragment implements PlaybackListener {

    AlbumSongAdapter adapter;
    /**
     * Stays -1 when no arguments were supplied.
     */
    int genreId = -1;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * First visible row, captured before each list swap so the scroll position can be restored.
     */
    private int lastVisiblePosition;
    private AsyncTask loadTask = null;

    private CompositeDisposable disposables = new CompositeDisposable();

    public static GenreSongsFragment newInstance(int genreId) {
        GenreSongsFragment fragment = new GenreSongsFragment();
        Bundle args = new Bundle();
        args.putInt("genre_id", genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            genreId = getArguments().getInt("genre_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist_music, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_songs);
        setupRecycler();
        ((BaseActivity) getActivity()).addListener(this);

        // distinctUntilChanged skips repeats of the same state, and each change rebinds every row
        // against the new state.
        disposables.add(PlayerBroadcasts.playingStateSubject.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                }));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        // Detaching the adapter lets the RecyclerView release its view holders.
        recyclerView.setAdapter(null);
        ((BaseActivity) getActivity()).removeListener(this);
    }

    /**
     * Left empty; row refreshes come from the playingStateSubject subscription.
     */
    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onComplete() {

    }

    private void setupRecycler() {
        layoutManager = new LinearLayoutManager(getActivity());
        // The adapter starts with an empty list that loadSongs fills, and it also receives
        // genreId.
        adapter = new AlbumSongAdapter(getActivity(), new ArrayList<>(), genreId);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadSongs();
    }

    private void loadSongs() {
        Observable<List<Song>> observable = MusicDatabase.getInstance().getGenreSongIds(genreId);
        // Filtering is a nested scan. For library songs with ids 1, 2, 3 and genre entries 3, 1,
        // the result is songs 1 and 3 in library order. The cost grows with library size times
        // genre entries.
        disposables.add(Observable.combineLatest(DataManager.getInstance().getSongs(), observable, (songs, ids) -> {
            return com.annimon.stream.Stream.of(songs).filter((com.annimon.stream.function.Predicate<Song>) candidate -> {
                return com.annimon.stream.Stream.of(ids).anyMatch((com.annimon.stream.function.Predicate<Song>) songInGenre -> songInGenre.id == candidate.id);
            }).toList();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    // Results arriving after the fragment is detached are dropped.
                    if (!isAdded()) return;
                    adapter.setSongs(songs);
                    // The position is read before notifyDataSetChanged and reapplied after, so a
                    // refresh doesn't jump the list back to the top.
                    lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(lastVisiblePosition);
                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                }));
    }
}
