/*
 * Shows, in a vertical list, the songs whose artistId equals the id passed in the fragment
 * arguments. newInstance stores the id under "artist_id" and onCreate reads it back. onCreateView
 * builds the list, which starts loading, and then subscribes to the shared playing-state subject
 * so every row is rebound when playback changes. Both subscriptions go into one
 * CompositeDisposable that onDestroyView clears, so no callback reaches a destroyed view.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.ArtistSongsAdapter;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.PlayerBroadcasts;

import java.util.ArrayList;

public class ArtistMusicFragment extends Fragment {

  private RecyclerView recyclerView;
  ArtistSongsAdapter adapter;

  /**
   * Stays -1 when no arguments were set, and then only songs whose artistId is also -1 pass the
   * filter.
   */
  long artistId = -1;
  private LinearLayoutManager layoutManager;
  private int firstVisiblePosition;

  private CompositeDisposable disposables = new CompositeDisposable();

  public ArtistMusicFragment() {
  }


  public static ArtistMusicFragment newInstance(long artistId) {
    ArtistMusicFragment fragment = new ArtistMusicFragment();
    Bundle args = new Bundle();
    args.putLong("artist_id", artistId);
    fragment.setArguments(args);
    return fragment;
  }


  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      artistId = getArguments().getLong("artist_id");
    }
  }


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_artist_music, container, false);
    recyclerView = v.findViewById(R.id.recycler_view_songs);
    setupRecyclerView();

    // setupRecyclerView has already run, so adapter is non-null when the first event arrives;
    // distinctUntilChanged skips repeats of the same state, so only real changes rebind every row.
    disposables.add(PlayerBroadcasts.playingStateSubject
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((playingState) -> {
          adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }, (throwable) -> ThrowableExtension.printStackTrace(throwable)));
    return v;
  }


  @Override public void onDestroyView() {
    super.onDestroyView();
    disposables.clear();
    recyclerView.setAdapter(null);
  }


  private void setupRecyclerView() {
    layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    // Starts empty; loadSongs fills it once the filtered query returns.
    adapter = new ArtistSongsAdapter(getActivity(), new ArrayList<>(), artistId);
    recyclerView.setAdapter(adapter);

    loadSongs();
  }


  private void loadSongs() {
    // The predicate runs on the io scheduler, and the list is delivered on the main thread where
    // the adapter may be touched.
    disposables.add(DataManager.getInstance().getFilteredSongs((song) -> {
              return song.artistId == artistId;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((songs) -> {
              // The result can arrive after the fragment was removed, when the views must not be
              // updated.
              if (!isAdded()) {
                return;
              }
              adapter.setSongs(songs);
              // The first visible row is read before notifyDataSetChanged and restored after it,
              // so a reload keeps the user's place; for example, if row 12 is on top before the
              // reload, the list scrolls back to row 12.
              firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
              adapter.notifyDataSetChanged();
              recyclerView.scrollToPosition(firstVisiblePosition);
            }, throwable -> ThrowableExtension.printStackTrace(throwable)));
  }


}
