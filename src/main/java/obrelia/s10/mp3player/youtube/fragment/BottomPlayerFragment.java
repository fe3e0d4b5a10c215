/*
 * Drives a compact bottom player bar around a shared YouTube player view. It hosts the player from
 * YoutubePlayerManager in a container resized to 16:9, and mirrors playback into title and artist
 * text, blurred artwork, play/pause icons and two progress bars. Updates come from a
 * PlayerCallback registered on the player view (state, current second, duration, video change) and
 * from Rx streams (PlaybackTicker ticks, panel slide fractions, seek bar events), all gathered in
 * one CompositeDisposable. onCreateView builds this wiring and onDestroyView takes it down,
 * removing the listener and gesture handler before unbinding views. Theme colors are applied when
 * the view is created and again on every start.
 */
package obrelia.s10.mp3player.youtube.fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.request.target.Target;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.PlaybackTicker;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.utils.TouchGestureHandler;
import obrelia.s10.mp3player.widgets.PlayPauseButton;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import java.util.concurrent.TimeUnit;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.YouTubePlayer;
import musicplayer.youtube.player.listeners.PlayerCallback;
import musicplayer.youtube.player.listeners.PlayerListener;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Uses getActivity() as a FragmentActivity for its support fragment manager and theme lookups, so
 * it must be hosted by one.
 */
public class BottomPlayerFragment extends Fragment {

  /**
   * Receives the shared player view through attachPlayer and is resized by subscribeLayout;
   * openQueue also looks up and adds fragments under this same id.
   */
  @BindView(R.id.fragment_container)
  FrameLayout playerContainer;

  @BindView(R.id.album_art)
  ImageView mAlbumArt;

  @BindView(R.id.title)
  TextView mTitle;

  @BindView(R.id.artist)
  TextView mArtist;

  @BindView(R.id.bottom_progress_bar)
  ProgressBar mProgress;

  @BindView(R.id.playback_seeker)
  SeekBar mSeekBar;

  @BindView(R.id.album_art_blurred)
  ImageView mBlurredArt;

  @BindView(R.id.play_queue)
  ImageView mPlayQueue;

  @BindView(R.id.play_pause)
  ImageView mPlayPause;

  @BindView(R.id.title_expanded)
  TextView mTitleExpanded;

  @BindView(R.id.artist_expanded)
  TextView mArtistExpanded;

  @BindView(R.id.top_container)
  View topContainer;

  @BindView(R.id.play_pause_wrapper)
  View playPauseWrapperExpanded;

  @BindView(R.id.play_pause_expanded)
  PlayPauseButton mPlayPauseExpanded;

  @BindView(R.id.previous)
  MaterialIconView previous;

  @BindView(R.id.next)
  MaterialIconView next;

  /**
   * Quick controls whose alpha runs opposite to topContainer while the panel slides.
   */
  @BindView(R.id.quick_control_frame)
  View quickControlFrame;

  /**
   * Comes from the YoutubePlayerManager singleton, so it outlives this fragment's view and any
   * listener added to it must be removed in onDestroyView.
   */
  private IFrameYouTubePlayerView playerView;
  /**
   * Built lazily by getPlayerListener and reset to null in onDestroyView, so a recreated view
   * registers a fresh instance.
   */
  private PlayerListener playerListener;

  /**
   * Last value seen in onVideoChanged; it starts null, so the first change always refreshes the
   * track info.
   */
  private String currentTitle;

  /**
   * True between a drag's start and stop events; while set, updateProgress leaves the seek bar
   * thumb where the finger holds it.
   */
  private boolean userSeeking;

  private Unbinder unbinder;

  /**
   * One-shot layout subscription; non-null only until the first debounced layout has been handled.
   */
  private Disposable layoutDisposable;

  /**
   * Cleared rather than disposed in onDestroyView, because a disposed CompositeDisposable would
   * dispose any later additions at once, breaking a recreated view.
   */
  private CompositeDisposable disposables = new CompositeDisposable();
  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager inserts the returned view itself.
    View layout = inflater.inflate(R.layout.fragment_playback_controls, container, false);
    unbinder = ButterKnife.bind(this, layout);

    rootView = layout;

    mPlayPauseExpanded.setColor(Color.WHITE);

    // Must follow ButterKnife.bind, since it reads mSeekBar.
    subscribeSeekBar();

    // initialize the touch controller
    if (AppPreferences.getInstance(getActivity()).isGesturesEnabled()) {
      // Created only when gestures are enabled, which is why releaseGesture null-checks it.
      gestureHandler = new TouchGestureHandler() {
        @Override
        public void onSingleTap() {
          // A tap can land after the fragment is detached, when getActivity() would return null.
          if (!isAdded()) return;

          Analytics2.trackEvent(getActivity(), "主界面小播放器", "进入全屏播放器");
          PlayerLauncher.launchYoutubePlayer((Context) getActivity());
        }
      };

      gestureHandler.attach(layout.findViewById(R.id.root_view));
    }

    // start listening for progress updates
    subscribeProgress();
    subscribeFade();

    // update track info
    updateTrackInfo();

    // add the player to view container
    attachPlayer();

    // Needs to be set before updatePlayPauseIcon below, which reads playerView.isPlaying().
    playerView = YoutubePlayerManager.getInstance().getPlayerView(getActivity());
    playerView.addListener(getPlayerListener());
    // Duration arrives in float seconds and is truncated, e.g. 215.7 becomes 215; both bars share
    // this max so the second-based positions from updateProgress line up.
    setDuration((int) playerView.getDuration());

    updatePlayPauseIcon();

    return layout;
  }

  /**
   * The fraction sets topContainer's alpha directly and quickControlFrame's alpha to 1 minus it;
   * LATEST backpressure keeps only the newest fraction if the main thread lags, and
   * distinctUntilChanged drops repeats.
   */
  private void subscribeFade() {
    disposables.add(PlayerBroadcasts.panelSlideSubject
        .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(fraction -> {
          // A new fraction below the current alpha means the panel is moving back, e.g. alpha 0.8
          // then fraction 0.5, so the quick controls are made visible before their alpha rises.
          boolean isReceding = topContainer.getAlpha() > fraction;
          if (isReceding && !quickControlFrame.isShown()) {
            quickControlFrame.setVisibility(View.VISIBLE);
          }

          topContainer.setAlpha(fraction);

          float prev = quickControlFrame.getAlpha();
          quickControlFrame.setAlpha(1.0f - fraction);

          // Hidden only once alpha is near zero and was falling, e.g. fraction 1.0 gives alpha 0
          // after a previous 0.1; the threshold avoids an exact float compare.
          if (quickControlFrame.getAlpha() < 0.0001) {
            if (prev > quickControlFrame.getAlpha() && quickControlFrame.isShown()) {
              quickControlFrame.setVisibility(View.GONE);
            }
          }
        }, Throwable::printStackTrace));
  }

  /**
   * Acts as a toggle: if the top back stack entry is the queue it is popped, otherwise a new queue
   * is pushed under the same name, so both strings must match.
   */
  @OnClick(R.id.play_queue)
  public void openQueue() {
    Analytics2.trackEvent( getActivity(), "主界面小播放器", "队列");

    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    int count = fragmentManager.getBackStackEntryCount();
    if (count > 0) {
      FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
      String entryName = backStackEntry.getName();
      if ("QueueFragment".equals(entryName)) {
        try {
          fragmentManager.popBackStack();
        } catch (Throwable th) {
          th.printStackTrace();
        }
        return;
      }
    }

    QueueFragment queueFragment = new QueueFragment();
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

    // The current fragment is hidden rather than removed, so popping the queue entry shows it
    // again.
    Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
    try {
      if (currentFragment != null) {
        transaction.hide(currentFragment);
      }
      transaction.add(R.id.fragment_container, queueFragment)
          .addToBackStack("QueueFragment")
          .commitAllowingStateLoss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Flips the expanded button's flag and animates at once, then toggles playback; when
   * onStateChange later calls updatePlayPauseIcon, the flag already matches, so the animation does
   * not replay.
   */
  @OnClick(R.id.play_pause_wrapper)
  public void playPauseInExpandedClicked() {
    if (!mPlayPauseExpanded.isPlayed()) {
      Analytics2.trackEvent(getActivity(), "主界面小播放器", "播放");

      mPlayPauseExpanded.setPlayed(true);
      mPlayPauseExpanded.startAnimation();
    } else {
      Analytics2.trackEvent(getActivity(), "主界面小播放器", "暂停");

      mPlayPauseExpanded.setPlayed(false);
      mPlayPauseExpanded.startAnimation();
    }

    YoutubePlayerManager.getInstance().togglePlayback();
  }

  /**
   * The icon here is chosen from isPlaying() read before togglePlayback; onStateChange then calls
   * updatePlayPauseIcon, which sets it from the new state.
   */
  @OnClick(R.id.play_pause)
  public void playPauseClicked() {
    if (playerView.isPlaying()) {
      Analytics2.trackEvent(getActivity(), "主界面小播放器", "暂停");

      try {
        // Below Lollipop the drawable is loaded through AppCompatResources, which can inflate
        // vector drawables that setImageResource cannot on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_pause));
        } else {
          mPlayPause.setImageResource(R.drawable.ic_pause);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Analytics2.trackEvent(getActivity(), "主界面小播放器", "播放");

      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_play));
        } else {
          mPlayPause.setImageResource(R.drawable.ic_play);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    YoutubePlayerManager.getInstance().togglePlayback();
  }

  /**
   * Only asks the manager to advance; new title and artwork arrive through onVideoChanged.
   */
  @OnClick(R.id.next)
  public void nextClicked() {
    Analytics2.trackEvent(getActivity(), "Youtube主界面小播放器", "下一曲");

    YoutubePlayerManager.getInstance().playNext();
  }

  @OnClick(R.id.previous)
  public void previousClicked() {
    Analytics2.trackEvent(getActivity(), "Youtube主界面小播放器", "上一曲");

    YoutubePlayerManager.getInstance().playPrevious();
  }

  /**
   * Returns one cached instance so addListener in onCreateView and removeListener in onDestroyView
   * act on the same object.
   */
  public PlayerListener getPlayerListener() {
    if (playerListener == null) {
      playerListener = new PlayerCallback() {
        @Override
        public void onReady() {
          super.onReady();

          // When the player becomes ready with no video id, the manager is asked to cue the
          // current video.
          if (TextUtils.isEmpty(playerView.getVideoId())) {
            YoutubePlayerManager.getInstance().cueCurrentVideo();
          }
        }

        @Override
        public void onStateChange(YouTubePlayer.PlayerState state) {
          updatePlayPauseIcon();
        }

        @Override
        public void onCurrentSecond(float v) {
          // Seconds are truncated to int to match the units given to setDuration.
          updateProgress( (int) v);
        }

        @Override
        public void onVideoDuration(float v) {
          setDuration( (int) v);
        }

        @Override
        public void onVideoChanged(String s) {
          // The displayed text comes from getCurrentTrack, not from this string; the comparison
          // only skips refreshes when the value repeats.
          if (!s.equals(currentTitle)) {
            currentTitle = s;
            updateTrackInfo();
          }
        }
      };
    }
    return playerListener;
  }

  /**
   * Returns early when the manager has no current track or the fragment is not added, leaving the
   * previous text and artwork in place.
   */
  private void updateTrackInfo() {
    Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
    if (tracker == null) return;
    if (!isAdded()) return;

    mTitle.setText(tracker.getTitle());
    mTitleExpanded.setText(tracker.getTitle());
    mArtist.setText(tracker.getArtist());
    mArtistExpanded.setText(tracker.getArtist());

    loadThumbnail(tracker);
  }

  private void attachPlayer() {
    YoutubePlayerManager.getInstance().attachPlayerTo(playerContainer);
    subscribeLayout();
  }

  /**
   * attachPlayer runs from both onCreateView and every onResume, so the null check keeps a second
   * layout subscription from starting while one is pending; the 30 ms debounce waits for layout
   * passes to settle.
   */
  private void subscribeLayout() {
    if (layoutDisposable == null) {
      layoutDisposable = com.jakewharton.rxbinding2.view.RxView.globalLayouts(playerContainer)
          .debounce(30, TimeUnit.MILLISECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(ignored -> {
            int height = playerContainer.getMeasuredHeight();

            Log.d("BottomFragment", "bottom player height:" + height);

            // keep the player container at a 16:9 aspect ratio
            int exactWidth = height * 16 / 9;
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)playerContainer.getLayoutParams();
            p.width = exactWidth;
            p.height = height;
            // setLayoutParams requests another layout, which would fire a new global layout event;
            // disposing right after keeps this to a single resize.
            playerContainer.setLayoutParams(p);

            if (layoutDisposable != null) {
              layoutDisposable.dispose();
              layoutDisposable = null;
            }

          }, error -> error.printStackTrace());
    }
  }

  /**
   * Ticker and player callbacks can arrive after detachment, hence the isAdded guard; the thin bar
   * always follows, the seek bar only when the user is not dragging.
   */
  private void updateProgress(int pos) {
    if (!isAdded()) return;

    mProgress.setProgress(pos);
    if (!userSeeking) {
      mSeekBar.setProgress( pos);
    }
  }

  /**
   * Both maxima are in whole seconds; a duration of 0 sets both to 0.
   */
  private void setDuration(int pos) {
    mProgress.setMax(pos);
    mSeekBar.setMax(pos);
  }

  /**
   * distinctUntilChanged drops repeated positions, and results are observed on the main thread
   * because updateProgress touches views.
   */
  private void subscribeProgress() {
    disposables.add(PlaybackTicker
        .getInstance().getTicker()
        .distinctUntilChanged()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(position -> {
          updateProgress(position.intValue());
        }, error -> {
          Logger.error("QueueFragment", "PlayerPresenter: Error refreshing time text", error);
        }));
  }

  /**
   * The null check on mAlbumArt returns when views are unbound; the track's default thumbnail URL
   * is loaded, blurred and darkened, into mBlurredArt.
   */
  private void loadThumbnail(Tracker tracker) {
    if (mAlbumArt == null) return;

    final Context context = getActivity();

    com.bumptech.glide.Glide.with(context)
        .load(ThumbnailUrls.getDefaultThumbnailUrl(tracker.getId()))
        .centerCrop()
        .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
          @Override
          public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
            // On failure the bundled default drawable is loaded into the same view with its own
            // blur settings and the same dark overlay color.
            if (!isAdded()) return false;

            // fallback to default mp3 thumbnail
            com.bumptech.glide.Glide.with(context)
                .load(obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big)
                .centerCrop()
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BlurTransformation(context, 8, 4),
                    new ColorFilterTransformation(context, 0x77000000)})
                .crossFade()
                .into(mBlurredArt);

            // Returning false lets Glide continue its normal failure handling for the original
            // request.
            return false;
          }

          @Override
          public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
          }
        })
        .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BlurTransformation(getActivity(), 8, 1),
            new ColorFilterTransformation(context, 0x77000000)})
        .crossFade()
        .into(mBlurredArt);
  }

  /**
   * Package-private; set only when gestures are enabled and cleared in releaseGesture.
   */
  TouchGestureHandler gestureHandler;

  /**
   * share() lets both subscribers run off one RxSeekBar subscription; a SeekBar holds a single
   * change listener, so a second unshared subscription would replace the first one's listener.
   */
  private void subscribeSeekBar() {
    if (mSeekBar != null) {
      Flowable<SeekBarChangeEvent> seekChanges = com.jakewharton.rxbinding2.widget.RxSeekBar
          .changeEvents(mSeekBar)
          .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
          .ofType(SeekBarChangeEvent.class)
          .observeOn(AndroidSchedulers.mainThread())
          .share();

      disposables.add(seekChanges
          .subscribe(seekBarProgressChangeEvent -> {
                // Start and stop events bracket a drag, and updateProgress reads this flag to skip
                // moving the thumb.
                if (seekBarProgressChangeEvent instanceof com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent) {
                  userSeeking = true;
                } else if (seekBarProgressChangeEvent instanceof SeekBarStopChangeEvent) {
                  userSeeking = false;
                }
              },
              error -> {
                Logger.error(getClass().getSimpleName(), "Error in seek change event", error);
              }));

      disposables.add(seekChanges
          .ofType(SeekBarProgressChangeEvent.class)
          .filter(SeekBarProgressChangeEvent::fromUser)
          .debounce(15, TimeUnit.MILLISECONDS)
          .subscribe(progressEvent -> {
            // After this seek completes, seekPlayback seeks again to the same value and then moves
            // the progress bar.
            disposables.add(io.reactivex.Completable
                .fromAction(() -> playerView.seekTo( progressEvent.progress()))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> seekPlayback( progressEvent.progress()),
                    error -> error.printStackTrace()));
          }, error -> Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", error)));
    }
  }

  /**
   * On completion the thin progress bar jumps to the seek target instead of waiting for the next
   * ticker emission.
   */
  private void seekPlayback(int pos) {
    if (!isAdded()) return;

    disposables.add(io.reactivex.Completable
        .fromAction(() -> playerView.seekTo(pos))
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> mProgress.setProgress(pos),
            error -> error.printStackTrace()));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Theme is applied here once views exist, and again on each onStart.
    applyTheme();
  }

  private void releaseGesture() {
    // Clears the listener RxSeekBar installed on the SeekBar.
    mSeekBar.setOnSeekBarChangeListener(null);

    // the handler only exists when gestures are enabled
    if (gestureHandler != null) {
      gestureHandler.detach();
      gestureHandler = null;
    }
  }

  @Override
  public void onDestroyView() {
    // Subscriptions are cleared first so no callback reaches the views after unbind below.
    disposables.clear();

    if (layoutDisposable != null) {
      layoutDisposable.dispose();
      layoutDisposable = null;
    }

    if (playerListener != null) {
      // The listener must come off the long-lived player view, or it would keep calling into this
      // fragment after its view is gone.
      playerView.removeListener(playerListener);
      playerListener = null;
    }

    releaseGesture();

    // Unbinding resets the bound view fields, so it runs after everything that uses them.
    unbinder.unbind();

    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    applyTheme();
  }

  /**
   * Maps the style number from the theme engine to one of five background colors; any other value
   * keeps white. The accent color then tints the icons, both bars and the seek thumb.
   */
  private void applyTheme() {
    updatePlayPauseIcon();

    int bgColor = Color.WHITE;

    FragmentActivity context = getActivity();

    String theme = ThemeHelper.getThemeKey(getActivity());
    int themeStyle = Config.h(getActivity(), theme);

    int accentColor = obrelia.s10.mp3player.model.ThemeHelper.getAccentColor(context);

    // bottom bar theme
    switch (themeStyle) {
      case 1:
        bgColor = ContextCompat.getColor(context, R.color.bottom_player_theme_bg1);
        break;
      case 2:
        bgColor = ContextCompat.getColor(context, R.color.bottom_player_theme_bg2);
        break;
      case 3:
        bgColor = ContextCompat.getColor(context, R.color.bottom_player_theme_bg3);
        break;
      case 4:
        bgColor = ContextCompat.getColor(context, R.color.bottom_player_theme_bg4);
        break;
      case 5:
        bgColor = ContextCompat.getColor(context, R.color.bottom_player_theme_bg5);
        break;
    }

    topContainer.setBackgroundColor(bgColor);
    mTitle.setTextColor(Config.n(getActivity(), theme));
    mArtist.setTextColor(Config.p(getActivity(), theme));

    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        mPlayQueue.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_queue_red));
      } else {
        mPlayQueue.setImageResource(R.drawable.ic_queue_red);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    com.afollestad.appthemeengine.util.TintHelper.setTint(mPlayPause, accentColor);
    com.afollestad.appthemeengine.util.TintHelper.setTint(mPlayQueue, accentColor);

    com.afollestad.appthemeengine.util.TintHelper.setTintAuto(mProgress, accentColor, false);

    mProgress.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    mSeekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

    mSeekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    mSeekBar.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

    // Replaces the white set in onCreateView with the accent color.
    mPlayPauseExpanded.setColor(accentColor);
  }

  @Override
  public void onStop() {
    super.onStop();

  }

  @Override
  public void onResume() {
    super.onResume();

    // When PlayerBroadcasts.isPlaying is false, the value from MusicController.getDuration is read
    // on a background scheduler and passed to updateProgress on the main thread.
    if (!PlayerBroadcasts.isPlaying) {
      disposables.add(Single.fromCallable(MusicController::getDuration)
          .subscribeOn(Schedulers.single())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(position -> {
            updateProgress(position.intValue());
          }, error -> error.printStackTrace()));
    }

    // The player is attached again; the layout resize reruns only if the earlier one-shot
    // subscription has already finished.
    attachPlayer();
  }

  /**
   * The compact icon is set on every call, while the expanded button animates only when its flag
   * disagrees with the player, so repeated calls in the same state do not replay the animation.
   */
  public void updatePlayPauseIcon() {
    if (playerView.isPlaying()) {
      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_pause));
        } else {
          mPlayPause.setImageResource(R.drawable.ic_pause);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (!mPlayPauseExpanded.isPlayed()) {
        mPlayPauseExpanded.setPlayed(true);
        mPlayPauseExpanded.startAnimation();
      }
    } else {
      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_play));
        } else {
          mPlayPause.setImageResource(R.drawable.ic_play);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (mPlayPauseExpanded.isPlayed()) {
        mPlayPauseExpanded.setPlayed(false);
        mPlayPauseExpanded.startAnimation();
      }
    }
  }
}
