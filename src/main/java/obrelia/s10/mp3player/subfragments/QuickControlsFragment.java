/*
 * Runs the player header: it shows the current song's title, artist, album art and a blurred copy
 * of the art, keeps a progress bar and a seek bar in step with playback, and turns taps on
 * play/pause, next, previous and queue into MusicController calls on BackgroundExecutor. Data
 * flows in from the PlayerBroadcasts subjects and the PlaybackTicker stream, and every Rx
 * subscription is kept in one CompositeDisposable that is cleared in onDestroyView. onCreateView
 * must bind the views before anything touches them; it also registers the fragment as a
 * PlaybackListener, which requires the host activity to be a BaseActivity. onDestroyView undoes
 * these steps in the reverse order.
 */
package obrelia.s10.mp3player.subfragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.request.target.Target;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.BaseActivity;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.mp3player.fragments.QueueFragment;
import obrelia.s10.mp3player.glide.AlbumArtModel;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlaybackTicker;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.TouchGestureHandler;
import obrelia.s10.mp3player.widgets.PlayPauseButton;

import java.util.concurrent.TimeUnit;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * The header containing the album art, and playback controls (play, pause, next, previous)
 */

public class QuickControlsFragment extends Fragment implements PlaybackListener {


    /**
     * Last song received from songSubject, or null before the first one; the cover-change handler
     * and onPause2 do nothing while it is null.
     */
    protected Song currentSong;
    private View rootView;
    /**
     * True between the start and stop touch events of the seek bar, so updateProgress stops moving
     * the thumb while the user's finger is on it.
     */
    private boolean isSeeking;
    /**
     * Starts at 0 and is written only by loadAlbumArt. A song with an unchanged id reloads its art
     * only when PlayerBroadcasts.coverChangeTimes has an entry for that id.
     */
    private long lastSongId;
    private Unbinder unbinder;
    /**
     * Each bound view is set by ButterKnife.bind in onCreateView and set back to null by
     * unbinder.unbind in onDestroyView, so it is valid only between those calls.
     */
    @BindView(R.id.topContainer) View topContainer = null;
    @BindView(R.id.quick_controls_frame) View quickControlFrame;
    @BindView(R.id.song_progress_normal) ProgressBar mProgress;
    @BindView(R.id.song_progress) SeekBar mSeekBar;

    @BindView(R.id.playpause) PlayPauseButton mPlayPauseExpanded;
    @BindView(R.id.play_pause) ImageView mPlayPause;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.song_title) TextView mTitleExpanded;
    @BindView(R.id.artist) TextView mArtist;
    @BindView(R.id.song_artist) TextView mArtistExpanded;
    @BindView(R.id.album_art_nowplayingcard) ImageView mAlbumArt;
    @BindView(R.id.blurredAlbumart) ImageView mBlurredArt;
    @BindView(R.id.iv_open_play_queue) ImageView mPlayQueue;
    @BindView(R.id.playpausewrapper) View playPauseWrapperExpanded;
    @BindView(R.id.previous) MaterialIconView previous;
    @BindView(R.id.next) MaterialIconView next;

    /**
     * Stays null unless gestures are enabled in AppPreferences when the view is created.
     */
    TouchGestureHandler fullScreenGesture = null;

    /**
     * Holds every Rx subscription made here, including seeks started from the seek bar. clear()
     * disposes them but leaves the container usable, so a new view can add to it again.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private View.OnClickListener playPauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that arrive after the fragment is detached would find getActivity() null, so
            // they are ignored.
            if (!isAdded()) {
                return;
            }
            // The icon is chosen from PlayerBroadcasts.isPlaying as it reads before the toggle is
            // queued below.
            if (PlayerBroadcasts.isPlaying) {
                Analytics2.trackEvent(getActivity(), "主界面小播放器", "暂停");
                try {
                    // Below API 21 the drawable goes through AppCompatResources, which can also
                    // inflate vector drawables on those versions; from API 21 the platform loads
                    // it directly.
                    if (Build.VERSION.SDK_INT < 21) {
                        mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), obrelia.mp3player.R.drawable.ic_pause));
                    } else {
                        mPlayPause.setImageResource(obrelia.mp3player.R.drawable.ic_pause);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                Analytics2.trackEvent(getActivity(), "主界面小播放器", "播放");
                try {
                    if (Build.VERSION.SDK_INT < 21) {
                        mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), obrelia.mp3player.R.drawable.ic_play));
                    } else {
                        mPlayPause.setImageResource(obrelia.mp3player.R.drawable.ic_play);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            // The toggle runs off the main thread; the click handler does not wait for it.
            BackgroundExecutor.execute(() -> MusicController.togglePlayPause());
        }
    };
    /**
     * Flips the expanded button's own played flag and starts its animation at once, before the
     * player toggles, so the button answers the tap without waiting for a state broadcast.
     */
    private View.OnClickListener expandedPlayPauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isAdded()) {
                return;
            }
            if(!mPlayPauseExpanded.isPlayed()) {
                Analytics2.trackEvent(getActivity(), "主界面小播放器", "播放");
                mPlayPauseExpanded.setPlayed(true);
                mPlayPauseExpanded.startAnimation();
            } else {
                Analytics2.trackEvent(getActivity(), "主界面小播放器", "暂停");
                mPlayPauseExpanded.setPlayed(false);
                mPlayPauseExpanded.startAnimation();
            }
            BackgroundExecutor.execute(() -> MusicController.togglePlayPause());
        }
    };
    private View.OnClickListener queueClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isAdded()) {
                return;
            }
            Analytics2.trackEvent(getActivity(), "主界面小播放器", "队列");

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Index of the top back-stack entry; with an empty back stack it is -1 and the check
            // below is skipped.
            int thisIndex = fm.getBackStackEntryCount() - 1;
            if (thisIndex >= 0) {
                if ("QueueFragment".equals(fm.getBackStackEntryAt(thisIndex).getName())) {
                    try {
                        fm.popBackStack();
                        // The queue was already visible, so pop the back stack to close it
                    } catch (Throwable error) {
                        ThrowableExtension.printStackTrace(error);
                    }
                    return;
                }
            }
            // The queue is not on top, so the fragment now in the container is hidden rather than
            // replaced and the queue is added under the back-stack name that the check above looks
            // for. commitAllowingStateLoss keeps a tap made after state is saved from throwing.
            Fragment newState = new QueueFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            Fragment prevState = fm.findFragmentById(obrelia.mp3player.R.id.fragment_container);
            try {
                if (prevState != null) {
                    transaction.hide(prevState);
                }
                transaction.add(obrelia.mp3player.R.id.fragment_container, newState).addToBackStack("QueueFragment").commitAllowingStateLoss();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

        }
    };
    private AsyncTask albumArtTask = null;


    /**
     * mProgress always follows the position; the seek bar only follows it while no drag is in
     * progress. Example: with both maxima set to a duration of 240000, a position of 60000 puts
     * both at a quarter, but during a drag only mProgress moves.
     */
    private void updateProgress(int progress) {
        if (!isAdded()) {
            return;
        }
        mProgress.setProgress(progress);
        if (!isSeeking) {
            mSeekBar.setProgress(progress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Unbinder is kept so onDestroyView can release the bindings.
        View view = inflater.inflate(obrelia.mp3player.R.layout.fragment_playback_controls, container, false);
        unbinder = ButterKnife.bind(this, view);
        rootView = view;

        mPlayPause.setOnClickListener(playPauseClick);

        mPlayQueue.setOnClickListener(queueClick);

        playPauseWrapperExpanded.setOnClickListener(expandedPlayPauseClick);

        // This white is only the starting color; applyTheme replaces it with the theme color in
        // onStart.
        mPlayPauseExpanded.setColor(Color.WHITE);

        // Must come after ButterKnife.bind, because bindSeekBar returns early when mSeekBar is
        // still null.
        bindSeekBar();


        next.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            Analytics2.trackEvent(getActivity(), "主界面小播放器", "下一曲");

            BackgroundExecutor.execute(() -> MusicController.next());
        });
        previous.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            Analytics2.trackEvent(getActivity(), "主界面小播放器", "上一曲");
            BackgroundExecutor.execute(() -> MusicController.playPrevious(getActivity(), false));
        });

        // The preference is read once per view creation; a single tap anywhere on root_view opens
        // the now-playing screen.
        if (AppPreferences.getInstance(getActivity()).isGesturesEnabled()) {
            fullScreenGesture = new TouchGestureHandler() {
                @Override
                public void onSingleTap() {
                    if (!isAdded()) {
                        return;
                    }
                    Analytics2.trackEvent(getActivity(), "主界面小播放器", "进入全屏播放器");
                    NavigationHelper.openNowPlaying(getActivity(), false);
                }
            };
            fullScreenGesture.attach(view.findViewById(obrelia.mp3player.R.id.root_view));
        }

        subscribeTimeText();
        // LATEST keeps only the newest state if the main thread falls behind, and
        // distinctUntilChanged drops repeats. The emitted value is ignored; updatePlayPauseIcon
        // reads PlayerBroadcasts.isPlaying instead.
        subscriptions.add(PlayerBroadcasts.playingStateSubject.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> updatePlayPauseIcon(), error -> {
                    ThrowableExtension.printStackTrace(error);
                })
        );
        subscriptions.add(PlayerBroadcasts.songSubject.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(song -> {
                    // Position updates restart only when the id changes after an earlier song; the
                    // first song, with currentSong still null, does not trigger them.
                    if (currentSong != null && currentSong.id != song.id) {
                        startPositionUpdates();
                    }
                    currentSong = song;
                    mTitle.setText(song.title);
                    // Selecting the title lets it scroll if the layout gives it marquee
                    // ellipsizing.
                    mTitle.setSelected(true);
                    mArtist.setText(song.artistName);
                    mTitleExpanded.setText(song.title);
                    mArtistExpanded.setText(song.artistName);
                    loadAlbumArt(song);
                    // The song duration becomes the maximum of both bars, so ticker positions must
                    // use the same unit.
                    setMaxProgress(song.duration);
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                })
        );
        // The slide value is given to topContainer as its alpha and its complement to
        // quickControlFrame. Example: going from 0.7 to 1.0, the frame's alpha drops from 0.3 to 0
        // and the frame becomes GONE; going back from 1.0 to 0.8, topContainer's alpha falls, so
        // the hidden frame is shown again with alpha 0.2.
        subscriptions.add(PlayerBroadcasts.panelSlideSubject.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(alpha -> {
                    if (topContainer.getAlpha() > alpha && !quickControlFrame.isShown()) {
                        quickControlFrame.setVisibility(View.VISIBLE);
                    }
                    topContainer.setAlpha(alpha);
                    float alphaVal = quickControlFrame.getAlpha();
                    quickControlFrame.setAlpha(1 - alpha);
                    if (quickControlFrame.getAlpha() < 0.0001 && alphaVal > quickControlFrame.getAlpha() && quickControlFrame.isShown()) {
                        quickControlFrame.setVisibility(View.GONE);
                    }
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                })
        );
        // Every emission reloads the art of the current song; there is no distinctUntilChanged
        // here, and the emitted value is unused.
        subscriptions.add(PlayerBroadcasts.songCoverChangedSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isPlaying -> {
                    if (currentSong == null) {
                        return;
                    }
                    loadAlbumArt(currentSong);
                }));

        ((BaseActivity) getActivity()).addListener(this);

        return view;
    }

    /**
     * One-shot read of MusicController.getDuration on the io scheduler; the filter lets the value
     * through only while playback is stopped. Example: stopped with a duration of 180000 gives
     * updateProgress(180000); while playing nothing reaches the bars.
     */
    private void startPositionUpdates() {
        subscriptions.add(Single.fromCallable(() -> MusicController.getDuration())
                .filter((io.reactivex.functions.Predicate<Long>) l -> {
                    return !MusicController.isPlaying();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> updateProgress(l.intValue()), error -> ThrowableExtension.printStackTrace(error))
        );
    }

    /**
     * Each position from the shared PlaybackTicker reaches updateProgress on the main thread until
     * the subscriptions are cleared.
     */
    private void subscribeTimeText() {
        subscriptions.add(PlaybackTicker.getInstance().getTicker()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> updateProgress(position.intValue()), error -> {
                    Logger.error("QueueFragment", "PlayerPresenter: Error refreshing time text", error);
                })
        );
    }

    /**
     * RxSeekBar installs the seek bar's change listener, which releaseListeners later sets to
     * null. share() lets the two subscribers below use one listener.
     */
    private void bindSeekBar() {
        if (mSeekBar == null) {
            return;
        }
        Flowable<SeekBarChangeEvent> seekEvents = com.jakewharton.rxbinding2.widget.RxSeekBar.changeEvents(mSeekBar)
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .ofType(SeekBarChangeEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .share();

        // The first subscriber only tracks isSeeking from the start and stop events.
        subscriptions.add(seekEvents.subscribe((io.reactivex.functions.Consumer<SeekBarChangeEvent>) event -> {
            if (event instanceof com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent) {
                isSeeking = true;
            } else if (event instanceof com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent) {
                isSeeking = false;
            }
        }, (io.reactivex.functions.Consumer<Throwable>) error -> {
            Logger.error(getClass().getSimpleName(), "Error in seek change event", error);
        }));


        // The second subscriber takes only changes made by the user and debounces them by 15 ms,
        // so a fast drag sends just the value that stays for 15 ms. Each value is sent to
        // MusicController.seek on Schedulers.single, which runs seeks one at a time in order, and
        // then goes to seekTo on the main thread.
        subscriptions.add(seekEvents
                .ofType(SeekBarProgressChangeEvent.class)
                .filter((io.reactivex.functions.Predicate<SeekBarProgressChangeEvent>) SeekBarProgressChangeEvent::fromUser)
                .debounce(15L, TimeUnit.MILLISECONDS)
                .subscribe(event -> {
                    // The seek is added to subscriptions so that clearing them also disposes a
                    // seek still waiting to run.
                    subscriptions.add(io.reactivex.Completable.fromAction(() -> {
                        MusicController.seek(event.progress());
                    })
                            .subscribeOn(Schedulers.single())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                seekTo(event.progress());
                            }, error -> ThrowableExtension.printStackTrace(error))
                    );

                }, error -> {
                    Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", error);
                })
        );
    }

    /**
     * Performs the seek on the single scheduler, then moves mProgress to the same position on the
     * main thread; it does nothing once the fragment is detached.
     */
    private void seekTo(int position) {
        if (!isAdded()) {
            return;
        }
        subscriptions.add(io.reactivex.Completable.fromAction(() -> {
            MusicController.seek(position);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    mProgress.setProgress(position);
                }, error -> ThrowableExtension.printStackTrace(error))
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Uses the bound views, so it must run before unbinder.unbind, and the host must still be the
     * BaseActivity the listener was added to.
     */
    private void releaseListeners() {
        ((BaseActivity) getActivity()).removeListener(this);
        mPlayPause.setOnClickListener(null);
        playPauseWrapperExpanded.setOnClickListener(null);
        mPlayQueue.setOnClickListener(null);
        mSeekBar.setOnSeekBarChangeListener(null);
        next.setOnClickListener(null);
        previous.setOnClickListener(null);
        // Only created when gestures are enabled
        if (fullScreenGesture != null) {
            fullScreenGesture.detach();
        }
        fullScreenGesture = null;
        playPauseClick = null;
        expandedPlayPauseClick = null;
        queueClick = null;
    }

    /**
     * Clearing subscriptions first stops any Rx callback from reaching views that are about to be
     * unbound; the bindings are released last because the earlier steps still use them.
     */
    @Override
    public void onDestroyView() {
        subscriptions.clear();
        super.onDestroyView();
        releaseListeners();
        MpUtils.cancelTask(albumArtTask);
        albumArtTask = null;
        unbinder.unbind();
    }

    /**
     * Both bars share one scale so a position means the same fraction on each.
     */
    private void setMaxProgress(int max) {
        mProgress.setMax(max);
        mSeekBar.setMax(max);
    }

    /**
     * Shows the default song icon at once, then builds the same fallback drawable on
     * Schedulers.single and, back on the main thread, asks Glide for the song's art in mAlbumArt
     * and for a blurred, color-filtered copy in mBlurredArt.
     */
    private void loadAlbumArt(Song song) {
        if (mAlbumArt == null) {
            return;
        }
        // This skips a reload when the same song is emitted again, unless
        // PlayerBroadcasts.coverChangeTimes has an entry for its id.
        if (song.id != lastSongId || PlayerBroadcasts.coverChangeTimes.containsKey(song.id)) {
            // The id is stored before the asynchronous load starts, so the same song emitted again
            // during the load does not start a second load.
            lastSongId = song.id;

            // Replacing the image right away keeps the previous song's art from showing while the
            // new art loads.
            mAlbumArt.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), ThemeHelper.getDefaultSongIcon(getActivity(), false)));
            subscriptions.add(Single.fromCallable(() -> android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), ThemeHelper.getDefaultSongIcon(getActivity(), false)))
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(fallBackDrawable -> {
                        // The context is read when the fallback arrives on the main thread and is
                        // used for all Glide requests below.
                        Context context = getActivity();

                        com.bumptech.glide.Glide.with(context)
                                .load(song)
                                .placeholder(fallBackDrawable)
                                .error(fallBackDrawable)
                                .dontAnimate()
                                .into(mAlbumArt);
                        com.bumptech.glide.Glide.with(context)
                                .load(song)
                                .centerCrop()
                                .listener(new com.bumptech.glide.request.RequestListener<AlbumArtModel, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, AlbumArtModel model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean first) {
                                        if (!isAdded()) {
                                            return false;
                                        }
                                        com.bumptech.glide.Glide.with(context)
                                                .load(obrelia.mp3player.R.drawable.ic_music_default_big)
                                                .centerCrop()
                                                .bitmapTransform(new com.zjs.glidetransform.BlurTransformation(context, 8, 4),
                                                        new com.zjs.glidetransform.ColorFilterTransformation(context, 0x77000000))
                                                .dontAnimate()
                                                .into(mBlurredArt);
                                        return true;
                                    }

                                    // Returning false lets Glide put the loaded drawable into
                                    // mBlurredArt as usual.
                                    @Override
                                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, AlbumArtModel model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean from, boolean first) {

                                        return false;
                                    }
                                })
                                .bitmapTransform(
                                        new com.zjs.glidetransform.BlurTransformation(getActivity(), 8, 4),
                                        new com.zjs.glidetransform.ColorFilterTransformation(context, 0x77000000)
                                )
                                .dontAnimate()
                                .into(mBlurredArt);

                    }, error -> ThrowableExtension.printStackTrace(error))
            );

        }
    }

    /**
     * The theme is applied on every start, so a theme changed elsewhere shows when the fragment
     * becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyTheme();
    }

    /**
     * Syncs the play/pause icon first, then colors the views from the current theme. The
     * translucent topContainer background is set only for light themes and is never reset in the
     * other case.
     */
    private void applyTheme() {
        updatePlayPauseIcon();
        final FragmentActivity ctx = getActivity();
        final String theme = obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity());
        Config.h(getActivity(), theme);
        if (ThemeHelper.isLightTheme(ctx)) {
            topContainer.setBackgroundColor(0x19FFFFFF);
        }
        int primaryColor = ThemeHelper.getCurrentThemeColor(ctx);
        mTitle.setTextColor(Config.n(getActivity(), theme));
        mArtist.setTextColor(Config.p(getActivity(), theme));

        try {
            // Same API 21 switch as for the play/pause icon.
            if (Build.VERSION.SDK_INT < 21) {
                mPlayQueue.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(ctx, obrelia.mp3player.R.drawable.ic_queue_red));
            } else {
                mPlayQueue.setImageResource(obrelia.mp3player.R.drawable.ic_queue_red);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // The primary theme color tints the buttons, both progress drawables, the seek-bar thumb
        // and the expanded play/pause button.
        com.afollestad.appthemeengine.util.TintHelper.setTint(mPlayPause, primaryColor);
        com.afollestad.appthemeengine.util.TintHelper.setTint(mPlayQueue, primaryColor);
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(mProgress, primaryColor, false);

        mProgress.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getThumb().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        mPlayPauseExpanded.setColor(primaryColor);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * While playback is stopped, the value from MusicController.getDuration is read on the single
     * scheduler and passed to updateProgress on the main thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!PlayerBroadcasts.isPlaying) {
            subscriptions.add(Single.fromCallable(() ->
                    MusicController.getDuration()
            )
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(dur -> {
                        updateProgress((int) dur.intValue());
                    }, e -> ThrowableExtension.printStackTrace(e)));
        }

    }

    /**
     * Sets the small icon from PlayerBroadcasts.isPlaying and animates the expanded button only
     * when its played flag disagrees. Example: if a tap already set the flag to true and a playing
     * state then arrives, no second animation runs.
     */
    public void updatePlayPauseIcon() {
        if (PlayerBroadcasts.isPlaying) {
            try {
                if (Build.VERSION.SDK_INT < 21) {
                    mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), obrelia.mp3player.R.drawable.ic_pause));
                } else {
                    mPlayPause.setImageResource(obrelia.mp3player.R.drawable.ic_pause);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            if(!mPlayPauseExpanded.isPlayed()) {
                mPlayPauseExpanded.setPlayed(true);
                mPlayPauseExpanded.startAnimation();
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT < 21) {
                    mPlayPause.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), obrelia.mp3player.R.drawable.ic_play));
                } else {
                    mPlayPause.setImageResource(obrelia.mp3player.R.drawable.ic_play);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            if(mPlayPauseExpanded.isPlayed()) {
                mPlayPauseExpanded.setPlayed(false);
                mPlayPauseExpanded.startAnimation();
            }
        }
    }

    /**
     * Of the PlaybackListener callbacks, only onPause2 does any work.
     */
    @Override
    public void onComplete() {

    }

    /**
     * Reloads the current song's art when the player pauses, subject to the lastSongId check in
     * loadAlbumArt.
     */
    @Override
    public void onPause2() {
        if (currentSong == null) {
            return;
        }
        loadAlbumArt(currentSong);
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onStop2() {
    }
}
