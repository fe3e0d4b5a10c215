/*
 * Shows the current playback queue as a reorderable list and keeps it in step with the player.
 * loadQueue reads the queue ids from MusicController off the main thread and keeps the DataManager
 * songs whose id is in the queue. It sorts them into queue order, diffs them against the adapter's
 * current list and applies both on the main thread. onPlay, onQueueChanged and queue-changed
 * broadcasts each trigger a reload. A drag moves the row in the adapter at once and sends the move
 * to MusicController in the background. A menu item cycles the repeat mode and shows an icon for
 * the current mode. Every Rx subscription goes into subscriptions, which onDestroyView clears
 * along with any pending load.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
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

import com.annimon.stream.function.IndexedPredicate;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.activities.BaseActivity;
import obrelia.s10.mp3player.adapters.PlayingQueueAdapter;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.diff.FolderDiffCallback;
import obrelia.s10.mp3player.helpers.LoopMode;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.widgets.DragReorderCallback;

import java.util.ArrayList;
import java.util.List;

public class QueueFragment extends Fragment implements PlaybackListener {

  private RecyclerView recyclerView;
  private PlayingQueueAdapter queueAdapter;
  private CompositeDisposable subscriptions = new CompositeDisposable();
  /**
   * Set when the target row lay below the laid-out rows; the scroll listener finishes the
   * alignment on the next onScrolled.
   */
  private boolean scrollPending;
  private int pendingScrollPosition;
  private Disposable loadSubscription;
  /**
   * Only the first applied load scrolls to the song whose id matches PlayerBroadcasts.songId.
   */
  private boolean firstLoad = true;
  // Indexed by LoopMode ordinal
  private int[] repeatIcons = new int[] {
      R.drawable.ic_order_loop_all, R.drawable.ic_order_shuffle_all, R.drawable.ic_order_loop_none,
      R.drawable.ic_order_loop_one
  };
  /**
   * Null until onCreateOptionsMenu runs; updateRepeatIcon does nothing while it is null.
   */
  private MenuItem shuffleMenuItem;


  /**
   * Picks one of three cases from the laid-out range. With rows 10 to 15 on screen, position 4
   * jumps straight there. Position 12 gives i = 2, and scrolling by that child's top puts row 12
   * at the top. Position 30 is first brought into view and marked pending, so a second call can
   * align it once laid out.
   */
  private void scrollToQueuePosition(int position) {
    Log.e("QueueFragment", "Smooth scroll to position" + position);
    int first = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
    int last =
        recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
    if (position < first) {
      recyclerView.scrollToPosition(position);
    } else if (position <= last) {
      int i = position - first;
      // Keeps i within the attached children before getChildAt is used.
      if ((i < 0) || (i >= recyclerView.getChildCount())) {
        return;
      }
      int top = recyclerView.getChildAt(i).getTop();
      recyclerView.scrollBy(0, top);
    } else {
      recyclerView.scrollToPosition(position);
      scrollPending = true;
      pendingScrollPosition = position;
    }
  }

  @Override public void onPlay() {
    loadQueue();
  }

  @Override public void onComplete() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_queue, container, false);
    Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.playing_queue);
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // With no item animator, diff updates and drag moves show at once, without animation.
    recyclerView.setItemAnimator(null);
    // Starts empty; the first loadQueue fills it through setQueue and the diff.
    queueAdapter = new PlayingQueueAdapter(getActivity(), new ArrayList<Song>());
    recyclerView.setAdapter(queueAdapter);
    DragReorderCallback dragReorderCallback = new DragReorderCallback();
    dragReorderCallback.setDragHandleId(R.id.reorder);
    // The adapter is updated first so the row follows the drag at once. The controller move runs
    // in the background, and its disposable is cleared with the view.
    dragReorderCallback.setOnItemMovedListener((fromPosition, toPosition) -> {
      Log.d("queue", "onItemMoved " + fromPosition + " to " + toPosition);
      Song song = queueAdapter.getSong(fromPosition);
      queueAdapter.removeSong(fromPosition);
      queueAdapter.insertSong(toPosition, song);
      queueAdapter.notifyItemMoved(fromPosition, toPosition);
      subscriptions.add(BackgroundExecutor.execute(() -> {
        MusicController.moveQueueItem(fromPosition, toPosition);
      }));
    });
    recyclerView.addItemDecoration(dragReorderCallback);
    recyclerView.addOnItemTouchListener(dragReorderCallback);
    recyclerView.addOnScrollListener(dragReorderCallback.getScrollListener());
    recyclerView.addOnScrollListener(scrollListener);

    // Start loading queue
    if (MusicController.isConnected()) {
      loadQueue();
    }

    ((BaseActivity) getActivity()).addListener(this);

    subscriptions.add(PlayerBroadcasts.playingStateSubject.share()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(aBoolean -> {
          // Rebinds every row so each one shows the new playing state.
          queueAdapter.notifyItemRangeChanged(0, queueAdapter.getItemCount());
        }, ThrowableExtension::printStackTrace));

    // Reload when the queue changes
    subscriptions.add(PlayerBroadcasts.intentSubject
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(intent -> {
          // Other broadcast actions on this subject are ignored.
          if (intent.getAction().equals("obrelia.s10.mp3player.queuechanged")) {
            loadQueue();
          }
        }, throwable -> Logger.error("Queue", "PlayerPresenter: Error sending broadcast",
            throwable)));

    // Register for repeat mode broadcast
    subscriptions.add(PlayerBroadcasts.repeatModeChangedSubject.observeOn(AndroidSchedulers.mainThread())
        .subscribe(aBoolean -> {
          // Shows the toast and re-enables the shuffle item, which onOptionsItemSelected disables
          // while a mode change is in flight.
          updateRepeatIcon(true);

          if (shuffleMenuItem != null) shuffleMenuItem.setEnabled(true);
        }, ThrowableExtension::printStackTrace));


    return view;
  }

  private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      // The flag is cleared before the call, so if the target is still off screen,
      // scrollToQueuePosition can set it again for the next scroll.
      if (scrollPending) {
        scrollPending = false;
        scrollToQueuePosition(pendingScrollPosition);
      }
    }

    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
    }
  };

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.menu_shuffle:
        if (!isAdded()) return false;

        // Disabled so repeated taps do not stack changes. Schedulers.single also runs the cycle
        // calls one at a time. Success re-enables the item through repeatModeChangedSubject; an
        // error re-enables it here.
        item.setEnabled(false);

        subscriptions.add(
            io.reactivex.Completable.fromAction(() -> MusicController.cycleRepeatMode()).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                  PlayerBroadcasts.repeatModeChangedSubject.onNext(true);
                }, throwable -> {
                  ThrowableExtension.printStackTrace(throwable);
                  item.setEnabled(true);
                }));
        break;
      case android.R.id.home:
        // commit throws once the activity's state has been saved; that failure is only logged.
        try {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction().remove(this);
          transaction.commit();
        } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
        }
        return true;
    }
    // Other items return false and are left to the activity or other fragments.
    return false;
  }

  /**
   * Reads the mode off the main thread and maps LoopMode.MAX to LOOP_ALL. It uses the mode's
   * ordinal to pick a drawable from repeatIcons, tints it and, when withToast is set, shows a
   * toast and sends an analytics event.
   */
  public void updateRepeatIcon(boolean withToast) {
    if (!isAdded() || shuffleMenuItem == null) return;

    Disposable subscribe = Single.fromCallable(() -> MusicController.getRepeatMode())
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(loopMode -> {
          // The fragment may have been detached while the mode was being read.
          if (!isAdded()) return;
          if (loopMode == LoopMode.MAX) loopMode = LoopMode.LOOP_ALL;
          Drawable drawable = android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), repeatIcons[loopMode.ordinal()]);

          // A ScaleDrawable draws nothing at level 0. At level 100 with scale 0.2, each side
          // shrinks by 0.2 × 9900/10000 = 19.8%, so the icon is drawn at about 80% of its size.
          Drawable wrap = new ScaleDrawable(drawable, 0, 0.2f, 0.2f);
          wrap.setLevel(100);
          shuffleMenuItem.setIcon(wrap);
          int primaryColor = getActivity().getTitleColor();
          // getPrimaryColor returning -1 (opaque white as an ARGB int) switches the tint from the
          // title color to black.
          if (ThemeHelper.getPrimaryColor(getActivity()) == -1) primaryColor = Color.BLACK;
          shuffleMenuItem.getIcon().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
          if (withToast) {
            int strResId = 0;
            // The toast text comes from strResId. action is only the label sent with the analytics
            // event.
            String action = "";

            switch (loopMode) {
              case LOOP_ALL:
                strResId = R.string.repeat_loop;
                action = "循环";
                break;
              case LOOP_ONE:
                strResId = R.string.repeat_repeat;
                action = "单曲循环";
                break;
              case SHUFFLE_ALL:
                strResId = R.string.repeat_shuffle;
                action = "随机";
                break;
              // Covers LOOP_NONE and any other mode with the order-playback text.
              default:
                strResId = R.string.repeat_order;
                action = "顺序";
            }
            // A toast failure is caught so the analytics event below is still sent.
            try {
              ToastView.createWithChecker(getActivity(), getString(strResId), false, 0)
                  .show2();
            } catch (Throwable t) {
              ThrowableExtension.printStackTrace(t);
            }
            Analytics2.trackEvent(getActivity(), "播放器队列循环模式", action);
          }
        }, e -> ThrowableExtension.printStackTrace(e));
    subscriptions.add(subscribe);
  }


  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_play_mode, menu);

    menu.removeItem(R.id.action_ads);
    menu.removeItem(R.id.action_search);
    // Kept so updateRepeatIcon can change its icon; the call below sets the first icon without a
    // toast.
    shuffleMenuItem = menu.findItem(R.id.menu_shuffle);

    updateRepeatIcon(false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The "dark_theme" preference chooses which of the two theme keys is applied to this fragment.
    if (sharedPreferences.getBoolean("dark_theme", false)) {
      com.afollestad.appthemeengine.ATE.apply(this, "dark_theme");
    } else {
      com.afollestad.appthemeengine.ATE.apply(this, "light_theme");
    }
  }

  @Override public void onStart() {
    super.onStart();
    Analytics2.trackPageView(getActivity(), "播放队列界面");
  }

  @Override public void onQueueChanged() {
    loadQueue();
  }

  @Override public void onPlaybackPaused() {

  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // The pending load is cancelled first so its result cannot reach the adapter. clear() disposes
    // the subscriptions but leaves the composite usable if a new view is created.
    cancelLoad();
    subscriptions.clear();
    recyclerView.setAdapter(null);
    ((BaseActivity) getActivity()).removeListener(this);
  }

  private void loadQueue() {
    cancelLoad();

    // Copied on the main thread before the background work, because the diff runs on another
    // thread while the adapter's list may change.
    final List<Song> oldQueue = new ArrayList<>(queueAdapter.getQueue());
    loadSubscription =
        Single.fromCallable(() -> {
          List<Long> queue = new ArrayList<>();
          // Boxed into a List so anyMatch and indexOf can be used on it.
          for (long id : MusicController.getQueueIds()) queue.add(id);

          Pair<List<Song>, android.support.v7.util.DiffUtil.DiffResult> songsj = DataManager.getInstance()
              .getFilteredSongs(
                  song -> com.annimon.stream.Stream.of(queue).anyMatch((com.annimon.stream.function.Predicate<Long>) value -> value == song.id))
              .map(songs -> {
                com.annimon.stream.Stream<Song> songStream = com.annimon.stream.Stream.of(songs);
                // Sorts by queue index. For ids [7, 3, 9] and songs [3, 7, 9], the keys are 1, 0
                // and 2, which gives the order 7, 3, 9.
                songStream = songStream.sortBy((com.annimon.stream.function.Function<Song, Integer>) song -> queue.indexOf(song.id));
                return songStream.toList();
              })
              .map(songs -> Pair.create(songs,
                  android.support.v7.util.DiffUtil.calculateDiff(new FolderDiffCallback(songs, oldQueue))))
              .blockingFirst();
          return songsj;
        }).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(listDiffResultj -> {
              // A result that arrives after detach is dropped.
              if (!isAdded() || listDiffResultj == null) return;
              // The new list is set before dispatchUpdatesTo, so the change notifications match
              // the adapter's contents.
              queueAdapter.setQueue(listDiffResultj.first);
              listDiffResultj.second.dispatchUpdatesTo(queueAdapter);
              if (firstLoad) {
                firstLoad = false;
                // Scroll to position after first load
                subscriptions.add(
                    Single.fromCallable(() -> {
                      return com.annimon.stream.Stream.of(listDiffResultj.first)
                          .findIndexed((IndexedPredicate<Song>) (i, song) -> song.id == PlayerBroadcasts.songId);
                    }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(found -> {
                      if (found.isPresent()) scrollToQueuePosition(found.get().getFirst());
                    }, throwable -> ThrowableExtension.printStackTrace(throwable)));
              }
            }, e -> ThrowableExtension.printStackTrace(e));
  }

  private void cancelLoad() {
    // loadSubscription is nulled only when a live load is disposed, so the next loadQueue call
    // starts cleanly.
    if (loadSubscription != null && !loadSubscription.isDisposed()) {
      loadSubscription.dispose();
      loadSubscription = null;
    }
  }
}
