/*
 * Shows the genre tab: each genre with at least one song in the current library, sorted by
 * section, in an AlbumListAdapter. loadGenres recombines DataManager's genre and song streams on
 * every emission and looks up each genre's songs in MusicDatabase. It keeps genres with a match
 * and diffs them against the list in shownGenres; the main thread then swaps the adapter data and
 * dispatches the diff. A home-banner ad event can refresh the first row. When no genre qualifies,
 * a no-data panel offers a button that opens ScanActivity.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.activities.ScanActivity;
import obrelia.s10.mp3player.adapters.AlbumListAdapter;
import obrelia.s10.mp3player.diff.SongDiffCallback;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class GenresFragment extends BaseFragment {

    private AlbumListAdapter adapter;
    private RecyclerView recyclerView;

    private AppPreferences genreHelper;
    private ProgressBar progressBar;
    private View noDataLayout;


    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Baseline for the next diff. loadGenres resets it to empty, so the first diff treats every
     * genre as inserted.
     */
    private List<NamedItem> shownGenres = new ArrayList<>();

    public GenresFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genreHelper = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noDataLayout = rootView.findViewById(R.id.no_data_layout);

        String themeName = ThemeHelper.getThemeKey(getActivity());
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, Config.j(getActivity(), themeName), false);

        adapter = new AlbumListAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // The adapter is attached before loading so the first diff can be dispatched to it.
        setupLayoutManager();
        loadGenres();

        // refresh the first row on home banner events
        disposables.add(PlayerBroadcasts.adReadySubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(placement -> {
                    if (placement == AdPlacement.HOME_BANNER) {
                        // Row 0 is refreshed only when currentTab equals 5, or 6 while
                        // playerTypeListening is true.
                        int visibleItemCount = 5 + (PlayerBroadcasts.playerTypeListening ? 1 : 0);
                        if (PlayerBroadcasts.currentTab == visibleItemCount) {
                            // Skips the refresh when the list has no rows, since row 0 wouldn't
                            // exist.
                            if (adapter.getItemCount() <= 0) return;
                            adapter.notifyItemChanged(0);
                        }
                    }
                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                }));

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports a page view each time the tab becomes visible to the user.
        if (getUserVisibleHint()) {

            Analytics2.trackPageView(getActivity(), "Genres页面");

        }
    }

    @Override
    public void onDestroyView() {
        // Clearing before super cancels the load and ad subscriptions, so no callback touches the
        // destroyed views.
        disposables.clear();
        super.onDestroyView();
    }

    private void setupLayoutManager() {
        WrapLinearLayoutManager linearLayoutManager = new WrapLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void loadGenres() {
        // The context is captured once here and reused inside the combiner for each database
        // query.
        Context context = getActivity();
        shownGenres = new ArrayList<>();
        disposables.add(Observable.combineLatest(
                DataManager.getInstance().getGenres(),
                DataManager.getInstance().getSongs(),
                (genres, mediaSongs) -> {
                    List<NamedItem> genres2 = new ArrayList<>();
                    for (NamedItem genre : genres) {
                        // One database query per genre on every emission of either stream.
                        List<Song> genreSongs = MusicDatabase.getInstance().getSongsForGenre(context, genre.itemId);

                        List<Song> songs = com.annimon.stream.Stream.of(mediaSongs).filter((com.annimon.stream.function.Predicate<Song>) song -> {
                            return com.annimon.stream.Stream.of(genreSongs).anyMatch((com.annimon.stream.function.Predicate<Song>) song1 -> song1.id == song.id);
                        }).toList();

                        // Genres with no song in the library are left out. Each kept genre is
                        // changed in place: song becomes its first matching library song, and
                        // order becomes the match count (3 matches give order 3).
                        if (songs.size() > 0) {
                            genre.song = songs.get(0);
                            genre.order = songs.size();

                            genres2.add(genre);
                        }
                    }

                    return genres2;
                })

                .flatMapSingle(genres -> {
                    IndexSorter.sortBySection(genres);// todo 性能问题，每次都会排序,算是一个bug
                    // The diff compares the sorted new list with the previously computed list,
                    // which the adapter holds once earlier results are applied in order.
                    DiffUtil.DiffResult diffResult = DiffUtil
                            .calculateDiff(new SongDiffCallback(genres, shownGenres));
                    // Recorded inside the stream, off the main thread, as the baseline the next
                    // emission diffs against.
                    shownGenres = genres;
                    return Single.fromCallable(() -> Pair.create(genres, diffResult));
                })

                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Results arriving after the fragment is detached are dropped.
                    if (!isAdded())
                        return;
                    // New data goes in before dispatchUpdatesTo, so the notified positions refer
                    // to the list the adapter now holds.
                    adapter.setAlbums((List) result.first);
                    ((DiffUtil.DiffResult) result.second).dispatchUpdatesTo(adapter);

                    // The progress bar hides after the first result, whether or not it is empty.
                    progressBar.setVisibility(View.GONE);
                    if (((List) result.first).isEmpty()) {
                        showNoData();
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }

                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                }));
    }

    private void showNoData() {
        noDataLayout.setVisibility(View.VISIBLE);
        // scanButton and viewById are the same view. Its click opens the scanner, and its text and
        // border colors come from the current theme.
        FancyButton scanButton = (FancyButton) noDataLayout.findViewById(R.id.scan_button);
        View viewById = noDataLayout.findViewById(R.id.scan_button);
        viewById.setOnClickListener(view -> {
            openScanner();
        });
        TextView tipTextView = (TextView) noDataLayout.findViewById(R.id.tip_text);

        FragmentActivity activity = getActivity();
        tipTextView.setTextColor(obrelia.s10.mp3player.model.ThemeHelper.getAccentColor(activity));
        scanButton.setTextColor(obrelia.s10.mp3player.model.ThemeHelper.getThemeColor(activity));
        scanButton.setBorderColor(obrelia.s10.mp3player.model.ThemeHelper.getThemeColor(activity));
    }

    private void openScanner() {
        Intent intent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Declares no options menu for this fragment; the framework calls onCreateOptionsMenu only
        // for fragments that have set it to true.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the sort and show-as menus after whatever the superclass adds.
        inflater.inflate(R.menu.album_sort_by, menu);
        inflater.inflate(R.menu.menu_show_as, menu);
    }
}
