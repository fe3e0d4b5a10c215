/*
 * Lists every artist in a RecyclerView with a progress bar and an empty state. Each view creation
 * builds a fresh ArtistAdapter, sets its section mode and starts loadArtists, which sorts the
 * artists off the main thread, then diffs them against the adapter's current list and applies the
 * result on the main thread. The same view also subscribes to ad-ready events to refresh the first
 * row. Both subscriptions live in one CompositeDisposable that is cleared in onDestroyView.
 */
package obrelia.mp3player.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.ScanActivity;
import obrelia.s10.mp3player.adapters.ArtistAdapter;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.diff.PlaylistDiffCallback;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;

import java.util.ArrayList;
import java.util.Collections;

import mehdi.sakout.fancybuttons.FancyButton;

public class ArtistsFragment extends BaseFragment {

    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;

    /**
     * Supplies the artist sort order and the grid flag read by updateSortOrder.
     */
    private AppPreferences settings;

    private CompositeDisposable disposables = new CompositeDisposable();

    public ArtistsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.no_data_layout);
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar,
                Config.j(getActivity(), obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity())), false);

        // A WrapLinearLayoutManager is used in place of the standard LinearLayoutManager.
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new ArtistAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // Sets section mode before any data arrives; loadArtists sets it again after the swap.
        updateSortOrder();
        loadArtists();

        disposables.add(PlayerBroadcasts.adReadySubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> {

                    if (action == AdPlacement.HOME_BANNER) {

                        // Reacts only to HOME_BANNER when currentTab is 5 while
                        // playerTypeListening is set, or 4 otherwise. An empty list is skipped.
                        // Row 0 is redrawn and the list is nudged by one pixel.
                        if (PlayerBroadcasts.currentTab == ((PlayerBroadcasts.playerTypeListening ? 1 : 0) + 4)) {

                            if (adapter.getItemCount() <= 0) return;
                            adapter.notifyItemChanged(0);
                            recyclerView.scrollBy(0, 1);
                        }
                    }
                }, error -> error.printStackTrace()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


    }


    @Override
    public void onDestroyView() {
        disposables.clear();

        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getUserVisibleHint()) {
            Analytics2.trackPageView(getActivity(), "Artists页面");
        }

    }

    /**
     * Sections are on only when the order is exactly "artist_key" and the grid layout is off.
     */
    private void updateSortOrder() {

        String sortOrder = settings.getArtistSortOrder();
        if (sortOrder.equals("artist_key")
                && !settings.isArtistGrid()) {
            adapter.setSectionsEnabled(true);
        } else {
            adapter.setSectionsEnabled(false);
        }

    }

    private void loadArtists() {

        disposables.add(DataManager.getInstance().getArtists()
                .map(artists -> {
                    // sort
                    Collections.sort(artists, (a1, a2) -> a1.name.compareTo(a2.name));

                    IndexSorter.sortBySection(artists);
                    return artists;
                }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(artists -> {
                    if (!isAdded()) return;
                    // The diff is computed while the adapter still holds the old list; the new
                    // list is swapped in next, and only then are the updates dispatched, which
                    // needs exactly this order.
                    DiffUtil.DiffResult result = DiffUtil.calculateDiff(new PlaylistDiffCallback(artists, adapter.getArtists()));

                    adapter.setArtists(artists);
                    updateSortOrder();
                    result.dispatchUpdatesTo(adapter);
                    // The spinner is hidden once any result arrives, even an empty one.
                    progressBar.setVisibility(View.GONE);
                    if (artists.isEmpty()) {

                        showEmptyState();

                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                }, error -> error.printStackTrace()));
    }

    /**
     * Shows the no-data layout and wires its scan button to ScanActivity, coloring the tip text
     * with the accent color and the button text and border with the theme color.
     */
    private void showEmptyState() {

        emptyView.setVisibility(View.VISIBLE);
        FancyButton scan_button = emptyView.findViewById(R.id.scan_button);
        emptyView.findViewById(R.id.scan_button).setOnClickListener(v -> openScanner());

        TextView tipsTV = emptyView.findViewById(R.id.tip_text);

        FragmentActivity activity = getActivity();
        tipsTV.setTextColor(ThemeHelper.getAccentColor(activity));
        scan_button.setTextColor(ThemeHelper.getThemeColor(activity));
        scan_button.setBorderColor(ThemeHelper.getThemeColor(activity));
    }

    private void openScanner() {
        Intent mIntent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(mIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This tab contributes no options menu.
        setHasOptionsMenu(false);
    }

}
