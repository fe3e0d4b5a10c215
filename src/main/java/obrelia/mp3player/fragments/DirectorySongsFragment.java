/*
 * Lists the songs whose path lies in the directory given by the SimpleItem's subtitle, below a
 * header row with a shuffle icon and a button that opens multi-select for the directory.
 * onCreateView builds the list and header, starts the load, and subscribes to playing-state
 * changes so rows are rebound. Each load is compared with the adapter's current list through
 * DiffUtil, so only the changed rows are updated. All subscriptions share one CompositeDisposable,
 * which onDestroyView clears.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.SongsListAdapter;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.diff.FolderDiffCallback;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.FileUtils2;

import java.util.ArrayList;
import java.util.List;

public class DirectorySongsFragment extends Fragment {

    SimpleItem directory;
    private RecyclerView recyclerView;
    SongsListAdapter adapter;


    private LinearLayoutManager layoutManager;
    private CompositeDisposable disposables = new CompositeDisposable();


    public DirectorySongsFragment() {
    }


    public static DirectorySongsFragment newInstance(SimpleItem directory) {
        DirectorySongsFragment fragment = new DirectorySongsFragment();
        Bundle args = new Bundle();
        args.putSerializable("directory", directory);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            directory = (SimpleItem) getArguments().getSerializable("directory");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the artist songs layout, so the list is looked up by the same recycler_view_songs
        // id.
        View v = inflater.inflate(R.layout.fragment_artist_music, container, false);
        recyclerView = v.findViewById(R.id.recycler_view_songs);


        setupRecyclerView();

        // adapter is created in setupRecyclerView just above, so it exists before any event;
        // identical consecutive states are dropped by distinctUntilChanged.
        disposables.add(PlayerBroadcasts.playingStateSubject
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((playingState) -> {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, (throwable) -> ThrowableExtension.printStackTrace(throwable)));
        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        // Detaches the adapter from the view being destroyed; onCreateView makes a new adapter
        // next time.
        recyclerView.setAdapter(null);
    }


    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        View headerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.header_shuffle_songs, null);
        ImageView shuffleIcon = (ImageView) headerView.findViewById(R.id.shuffle_image_view);
        // The shuffle icon is tinted with the current theme color through SRC_IN, so only its
        // shape is kept.
        shuffleIcon.setColorFilter(ThemeHelper.getCurrentThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);

        ImageView manageSongs = headerView.findViewById(R.id.manage_songs);
        manageSongs.setVisibility(View.VISIBLE);
        // A click can still come in after the fragment is detached, when getActivity would no
        // longer give a usable host.
        manageSongs.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            NavigationHelper.openMultipleSelect(getActivity(), directory);
        });

        // The header view is handed to the adapter, which shows it as part of the list along with
        // the songs.
        adapter = new SongsListAdapter(getActivity(), new ArrayList<>(), headerView, false,
                false, false);
        recyclerView.setAdapter(adapter);

        loadSongs();
    }


    private void loadSongs() {
        // A song passes when its path is in the same directory as directory.subtitle, which serves
        // as the directory path.
        disposables.add(DataManager.getInstance().getFilteredSongs(song -> FileUtils2.isInSameDirectory(song.path,
                directory.subtitle))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((songs) -> {
                    if (!isAdded()) {
                        return;
                    }
                    // A null list is ignored and the current rows stay as they are.
                    if (songs == null) return;
                    // The diff must be computed before setSongs, while adapter.getSongs() still
                    // returns the old list; for example, 3 old songs against 4 new ones give one
                    // insert, whereas diffing after setSongs would compare the new list with
                    // itself and report nothing.
                    android.support.v7.util.DiffUtil.DiffResult result =
                            android.support.v7.util.DiffUtil.calculateDiff(new FolderDiffCallback(songs, adapter.getSongs()));
                    adapter.setSongs(songs);
                    // The diff is applied last, once the adapter already holds the new list and
                    // the header has been refreshed.
                    adapter.refreshHeader();
                    result.dispatchUpdatesTo(adapter);
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }


}
