/*
 * Shows the player's current playback queue as a drag-reorderable list and keeps the now-playing
 * row redrawn. onCreateView installs the toolbar and the adapter, then wires the drag callback so
 * that each move is applied to YoutubePlayerManager's queue before the adapter is told about it.
 * It then fills the list from the manager and subscribes to the manager's video id stream. Each
 * emitted id is matched to an adapter index on a computation thread, and that row is refreshed on
 * the main thread. onDestroyView disposes the subscription and detaches the adapter.
 */
package obrelia.s10.mp3player.youtube.fragment;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.ATE;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.DragReorderCallback;
import obrelia.s10.mp3player.youtube.binders.QueueTrackerBinder;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class QueueFragment extends Fragment {

    private AsyncTask loadTask = null;
    private RecyclerView recyclerView;
    private MultiTypeAdapter adapter;
    /**
     * Holds the video id subscription made in onCreateView so onDestroyView can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queue, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.playing_queue);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the notifyItemChanged and notifyItemMoved calls below update rows
        // without animated transitions.
        recyclerView.setItemAnimator(null);
        adapter = new MultiTypeAdapter();
        recyclerView.setAdapter(adapter);

        final DragReorderCallback callback = new DragReorderCallback();
        callback.setDragHandleId(R.id.reorder);
        // The player's queue is reordered first and the adapter only hears about the move
        // afterwards. For example, a drag from 2 to 5 moves that track in the manager, then
        // redraws the row at slot 5.
        callback.setOnItemMovedListener((fromPosition, toPosition) -> {
            Log.d("queue", "onItemMoved " + fromPosition + " to " + toPosition);
            YoutubePlayerManager.getInstance().moveTrack(fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);
        });
        recyclerView.addItemDecoration(callback);
        recyclerView.addOnItemTouchListener(callback);
        recyclerView.addOnScrollListener(callback.getScrollListener());
        // This listener completes a scroll that scrollToQueuePosition could not finish before the
        // target row was laid out.
        recyclerView.addOnScrollListener(scrollListener);

        loadQueue();

        // LATEST keeps only the newest id when ids arrive faster than they are matched, so a burst
        // of track changes costs one lookup.
        disposables.add(YoutubePlayerManager.getInstance().videoIdSubject.toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.computation())
                .map(videoId -> {
                    List<?> items = adapter.getItems();
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            Tracker t = (Tracker) items.get(i);
                            if (t.getId().equals(videoId)) {
                                return i;
                            }
                        }
                        return -1;
                    } else {
                        return -1;
                    }
                })
                .filter((Predicate<Integer>) index -> index != -1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> adapter.notifyItemChanged(index), throwable -> ThrowableExtension.printStackTrace(throwable)));

        return view;
    }

    /**
     * Reads the manager's queue as it is now; the list is not reloaded when the queue changes
     * elsewhere, only single rows are refreshed.
     */
    private void loadQueue() {
        List<Tracker> items = YoutubePlayerManager.getInstance().getPlaylistItems();
        adapter.register(Tracker.class, new QueueTrackerBinder((AppCompatActivity) getActivity()));
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                try {
                    // Home removes this fragment with its own transaction. Any exception, such as
                    // commit refusing after the activity state was saved, is printed and the item
                    // still counts as handled.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return true;
            }
        }
        // Returning false leaves every other menu item to the activity or other fragments.
        return false;
    }

    /**
     * Target row of a scroll that must be finished in onScrolled; it is only meaningful while
     * scrollPending is true.
     */
    private int pendingPosition;
    private boolean scrollPending;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The flag is cleared before the retry so the retry does not run again on every scroll
            // event. scrollToQueuePosition sets it again if the row is still beyond the last
            // child.
            if (scrollPending) {
                scrollPending = false;
                scrollToQueuePosition(pendingPosition);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    /**
     * Brings a queue row to the top of the list, using the range of attached children. With rows 3
     * to 8 attached, position 1 jumps straight there and position 5 scrolls by the top of child 2
     * so that row is at the top. Position 12 first jumps near it and marks a pending retry, which
     * aligns it once its view exists. It needs at least one attached child.
     */
    private void scrollToQueuePosition(int position) {
        int first = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        int last = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
        if (position < first) {
            recyclerView.scrollToPosition(position);
        } else if (position <= last) {
            int visibleIndex = position - first;
            if (visibleIndex >= 0 && visibleIndex < recyclerView.getChildCount()) {
                View selectedView = recyclerView.getChildAt(visibleIndex);
                int top = selectedView.getTop();
                recyclerView.scrollBy(0, top);
            }
        } else {
            recyclerView.scrollToPosition(position);
            this.scrollPending = true;
            this.pendingPosition = position;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected here are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops two items that other screens add to the shared menu while the queue is shown.
        menu.removeItem(R.id.action_ads);
        menu.removeItem(R.id.action_search);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The dark_theme preference picks the theme key, and it defaults to light when unset.
        boolean isDarkTheme = sp.getBoolean("dark_theme", false);
        if (isDarkTheme) {
            ATE.apply(this, "dark_theme");
        } else {
            ATE.apply(this, "light_theme");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing first stops any pending row refresh before the adapter is detached.
        disposables.dispose();
        recyclerView.setAdapter(null);
    }
}
