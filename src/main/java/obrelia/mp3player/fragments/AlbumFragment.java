/*
 * Shows the albums from DataManager in a two-column grid that is filled from a reactive album
 * stream and updated through DiffUtil. When a card ad is available, position 2 widens to a full
 * row. onCreateView wires up the views, layout, decoration and adapter, then starts loadAlbums and
 * subscribes to the ad-ready and album-art broadcasts. Every subscription goes into one
 * CompositeDisposable, which onDestroyView clears. When the page resumes or becomes visible to the
 * user, the ad network is initialised after a one-second delay off the main thread, and ads are
 * then preloaded and loaded on the main thread. An empty result shows a layout whose button opens
 * the scan screen.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.utils.WrapGridLayoutManager;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.ads.AlbumCardAdManager;
import obrelia.s10.mp3player.activities.BaseActivity;
import obrelia.s10.mp3player.activities.ScanActivity;
import obrelia.s10.mp3player.adapters.AlbumAdapter;
import obrelia.s10.mp3player.diff.AlbumDiffCallback;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

public class AlbumFragment extends BaseFragment implements PlaybackListener {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View noDataLayout;

    private GridLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration = null;
    private AppPreferences settings;
    private AlbumAdapter adapter;
    /**
     * Holds every Rx subscription made for the current view. onDestroyView calls clear rather than
     * dispose, so this same instance still accepts new subscriptions when the view is created
     * again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read later by refreshEmptyState for the album sort order and the grid or list mode.
        settings = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        noDataLayout = v.findViewById(R.id.no_data_layout);
        // Tints the progress bar with a colour looked up for the current theme key, so the loading
        // indicator matches the theme.
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, Config.j(getActivity(), ThemeHelper.getThemeKey(getActivity())), false);
        setupLayoutManager();
        // The adapter starts with an empty list, so the first diff in loadAlbums runs against an
        // empty previous list and every album arrives as an insert.
        adapter = new AlbumAdapter(getActivity(),new ArrayList<AlbumArt>());
        recyclerView.setAdapter(adapter);
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // With change animations off, the notifyItemChanged and notifyDataSetChanged calls below
        // redraw items in place without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        setupItemDecoration();
        loadAlbums();
        ((BaseActivity)getActivity()).addListener(this);

        // Reacts only to the album banner placement, and is observed on the main thread because it
        // touches the adapter.
        disposables.add(PlayerBroadcasts.adReadySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placement -> {
                    if (placement != AdPlacement.ALBUM_BANNER)
                        return;

                    // Needs at least four items before it rebinds position 2. With three albums,
                    // for example, the event is ignored.
                    if (adapter.getItemCount() < 4)
                        return;

                    // Rebinding position 2 makes RecyclerView lay it out again, and the span
                    // lookup then gives it both columns once hasAd is true.
                    adapter.notifyItemChanged(2);
                }, e -> ThrowableExtension.printStackTrace(e))
        );

        disposables.add(PlayerBroadcasts.albumArtChangedSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignore -> {
                    // Rebinds every item so that changed artwork is reloaded. Nothing happens
                    // while the list is still empty.
                    if (adapter.getItemCount() > 0)
                        adapter.notifyDataSetChanged();
                }, e -> ThrowableExtension.printStackTrace(e))
        );

        return v;
    }

    private void showEmptyView() {
        noDataLayout.setVisibility(View.VISIBLE);
        // This lookup and the next one return the same scan_button view: one cast is used for
        // colouring and the other for the click listener.
        FancyButton btnModeToggle = (FancyButton) noDataLayout.findViewById(R.id.scan_button);
        View btnScan = noDataLayout.findViewById(R.id.scan_button);
        btnScan.setOnClickListener(v -> openScanActivity());

        TextView tipText = (TextView) noDataLayout.findViewById(R.id.tip_text);
        FragmentActivity activity = getActivity();
        tipText.setTextColor(obrelia.s10.mp3player.model.ThemeHelper.getAccentColor(activity));
        btnModeToggle.setTextColor(obrelia.s10.mp3player.model.ThemeHelper.getThemeColor(activity));
        btnModeToggle.setBorderColor(obrelia.s10.mp3player.model.ThemeHelper.getThemeColor(activity));
    }

    private void openScanActivity() {
        Intent intent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("AlbumFragment", "onStart isVisible:" + getUserVisibleHint());
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a 1000 ms timer, AdmobNetwork.init runs on a new thread. preloadAd and loadAds
        // follow on the main thread only if init completes without an error.
        if (getUserVisibleHint())
        {
            disposables.add(io.reactivex.Completable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.newThread())
                    .andThen(io.reactivex.Completable.fromAction(() -> com.obrobex.admob.AdmobNetwork.init(getActivity())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        AlbumCardAdManager.getInstance().preloadAd(getActivity());
                        AlbumCardAdManager.getInstance().loadAds(getActivity());
                    }, e -> ThrowableExtension.printStackTrace(e)));
        }
        Log.d("AlbumFragment", "onResume isVisible:" + getUserVisibleHint());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets RecyclerView release its bound view holders before the view
        // hierarchy is dropped.
        recyclerView.setAdapter(null);
        // Cancels the album stream, the broadcast subscriptions and any pending ad timer, so no
        // callback touches the destroyed views.
        disposables.clear();
        ((BaseActivity)getActivity()).removeListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Schedules the same delayed ad setup as onResume whenever the page becomes visible, and
        // also records a page view for analytics.
        if (getUserVisibleHint())
        {
            disposables.add(io.reactivex.Completable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.newThread())
                    .andThen(io.reactivex.Completable.fromAction(() -> com.obrobex.admob.AdmobNetwork.init(getActivity())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        AlbumCardAdManager.getInstance().preloadAd(getActivity());
                        AlbumCardAdManager.getInstance().loadAds(getActivity());
                    }, e -> ThrowableExtension.printStackTrace(e)));

            Analytics2.trackPageView(getActivity(), "Albums页面");
            Log.d("AlbumFragment", "UserVisibleHint");
        }

    }

    private void setupLayoutManager() {
        // Two spans per row, scrolling vertically. Each item takes one span unless the lookup
        // below widens it.
        layoutManager = new WrapGridLayoutManager(getActivity(), 2,GridLayoutManager.VERTICAL, false);

        // The item at position 2 spans the whole row when an ad is available
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With an ad, items 0 and 1 fill the first row, item 2 fills the second row alone,
                // and items 3 and 4 share the third row.
                if (position==2 && AlbumCardAdManager.getInstance().hasAd())
                    return 2;
                else
                    return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Adds the same padding on all four sides of every item. With spacing 8, neighbouring cards
     * are 16 px apart and the outer edges get 8 px.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.top = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

        }


    }

    private void setupItemDecoration() {
        // The dimension resource is converted to whole pixels for the decoration.
        int space = getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_card_album_grid);
        itemDecoration = new SpacingDecoration(space);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private void refreshEmptyState() {
        // Section headers are enabled only when the sort order is "album_key" and the list mode is
        // not grid. Every other combination disables them.
        if (settings.getAlbumSortOrder().equals("album_key") && !settings.isAlbumGrid()) {
            adapter.setSectionsEnabled(true);
        } else {
            adapter.setSectionsEnabled(false);
        }
    }


    private void loadAlbums() {
        // A copy of the adapter's current albums is the baseline for the first diff.
        final ArrayList<AlbumArt> previous = new ArrayList<>(adapter.getAlbums());
        disposables.add(DataManager.getInstance().getAlbums()
                .flatMapSingle(albums -> {
                    // Albums are sorted by name first and then reordered by
                    // IndexSorter.sortBySection before diffing, so the diff sees the final display
                    // order.
                    Collections.sort(albums, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
                    IndexSorter.sortBySection(albums);
                    // The diff is taken against the previously emitted list, and the sorted
                    // list is paired with the result.
                    android.support.v7.util.DiffUtil.DiffResult result = android.support.v7.util.DiffUtil.calculateDiff(new AlbumDiffCallback(albums, previous));
                    // previous now holds this emission, so the next emission is diffed against it
                    // rather than against the original list.
                    previous.clear();
                    previous.addAll(albums);
                    return Single.fromCallable(() -> Pair.create(albums, result));
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integerListPair -> {
                    // Results that arrive after the fragment is detached are dropped without
                    // touching the views.
                    if (!isAdded())
                        return;

                    // The adapter receives the new list before the diff is dispatched, so the
                    // items it rebinds read the new data.
                    adapter.setAlbums(integerListPair.first);
                    refreshEmptyState();
                    integerListPair.second.dispatchUpdatesTo(adapter);
                    // The progress bar is hidden once the first result arrives, whether or not it
                    // is empty.
                    progressBar.setVisibility(View.GONE);

                    // An empty result shows the scan prompt. Any non-empty result hides it again.
                    if (integerListPair.first.isEmpty())
                        showEmptyView();
                    else
                        noDataLayout.setVisibility(View.GONE);
                }, e -> ThrowableExtension.printStackTrace(e)));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }


    /**
     * The fragment registers as a playback listener in onCreateView and removes itself in
     * onDestroyView, but none of these callbacks changes the album grid.
     */
    @Override
    public void onStop2() {

    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onComplete() {

    }
}
