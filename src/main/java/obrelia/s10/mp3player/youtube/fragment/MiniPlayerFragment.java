/*
 * Shows the mini YouTube player screen by borrowing the shared player view from
 * YoutubePlayerManager, placing it in player_container and driving the title, background, progress
 * bar and control buttons from it. onCreate caches the activity and window, and onCreateView
 * relies on them. onCreateView binds the views, attaches the player and a PlayerCallback, then
 * fills every view from the manager's current state. After that, the callback's state, second,
 * duration and video-id events push updates into the views. Seek bar streams feed user seeks back
 * to the player, and favourite lookups and toggles run on the io scheduler. onDestroyView detaches
 * the listeners and clears the subscriptions, because the player view outlives this fragment's
 * views.
 */
package obrelia.s10.mp3player.youtube.fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.github.ybq.android.spinkit.SpinKitView;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.BaseFragment2;
import obrelia.mp3player.fragments.ToastView;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.AlbumArtUtils;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ForegroundTracker;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.widgets.PlayPauseButton;
import obrelia.s10.mp3player.widgets.PlayPauseDrawable;
import obrelia.s10.mp3player.youtube.activity.YoutubeQueueActivity;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.YouTubePlayer;
import musicplayer.youtube.player.listeners.PlayerCallback;
import musicplayer.youtube.player.listeners.PlayerListener;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class MiniPlayerFragment extends BaseFragment2 {

    @BindView(R.id.background_image)
    ImageView backgroundView;
    @BindView(R.id.song_elapsed_time)
    TextView elapsedtime;
    @BindView(R.id.song_artist)
    TextView songartist;
    @BindView(R.id.song_duration)
    TextView songduration;
    @BindView(R.id.song_title)
    TextView songtitle;

    /**
     * One drawable serves as the floating button's icon; setupPlaybackControls sets its first
     * state and setPlayingState switches it on each player state change.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    @BindView(R.id.favourite)
    ImageView favourite;
    String albumArtPath;
    @BindView(R.id.shuffle)
    ImageView shuffle;
    private ForegroundTracker.ForegroundListener connectivityListener;
    @BindView(R.id.loading_view)
    SpinKitView loadingView;
    @BindView(R.id.playpause)
    PlayPauseButton mPlayPause;
    @BindView(R.id.song_progress)
    SeekBar mProgress;
    @BindView(R.id.next)
    MaterialIconView next;
    @BindView(R.id.previous)
    MaterialIconView previous;
    /**
     * True between a seek bar start-touch and stop-touch event; while it is set, updateProgress
     * leaves the bar alone so player ticks do not pull the thumb away from the user's finger.
     */
    private boolean isSeeking;
    /**
     * Holds only the two seek bar subscriptions; onDestroyView clears it, and the favourite
     * Singles are not added here.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Non-null only while a sizing pass is pending; adjustPlayerLayout subscribes only when this
     * is null, and the subscriber disposes itself and resets this after one sizing.
     */
    private Disposable layoutSubscription;
    private PlayerListener playerListener;
    @BindView(R.id.playpausefloating)
    FloatingActionButton playPauseFloating;
    /**
     * The shared player view handed out by YoutubePlayerManager; this fragment only adds and
     * removes its own listener and does not release the view.
     */
    IFrameYouTubePlayerView playerView;
    @BindView(R.id.player_container)
    FrameLayout player_container;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    int themeColor;
    Unbinder unbinder;
    @BindView(R.id.fullscreen_mode)
    ImageView fullscreenMode;
    private int sdkVersion;


    private Activity activity;
    private Window window;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Cached because onCreateView and the click handlers use activity and window directly;
        // onAttach runs before onCreate and also sets activity.
        activity = getActivity();
        window = activity.getWindow();
        super.onCreate(savedInstanceState);
        // The album art path and theme colour are read once per fragment creation; the theme
        // colour later tints the seek bar and floating button.
        albumArtPath = AlbumArtUtils.getAlbumArtPath(getActivity());
        themeColor = ThemeHelper.getThemeColor(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mini_youtube, container, false);
        // Uses the window cached in onCreate, so onCreate must have run before the view is
        // created.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Binding must come first, since every later setup step reads the bound views.
        unbinder = ButterKnife.bind(this, rootView);


        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Order matters here: the listener goes on before the view is attached, and sizing waits
        // for the container's next global layout.
        playerView = YoutubePlayerManager.getInstance().getPlayerView(getActivity());
        playerView.addListener(getPlayerListener());
        attachPlayerView();
        adjustPlayerLayout();


        // Runs after playerView is set, because setupViews reads its playing state, position and
        // duration.
        setupViews();
        registerNetworkListener();
        return rootView;
    }


    /**
     * Attaches without checking the container, unlike reattachPlayerView; it is used at view
     * creation and when the player comes to the foreground.
     */
    private void attachPlayerView() {

        YoutubePlayerManager.getInstance().attachPlayerTo(player_container);
    }

    /**
     * Re-attaches only when the container is empty, so a player already inside it is not added
     * twice; it does nothing when the fragment is detached or its views are unbound.
     */
    private void reattachPlayerView() {
        if (!isAdded() || player_container == null)
            return;
        if (player_container.getChildCount() < 1) {
            YoutubePlayerManager.getInstance().attachPlayerTo(player_container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics2.trackPageView(getActivity(), "Online播放界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        reattachPlayerView();
        ATEActivity.applySystemBars(activity);
    }

    // Once laid out, sizes the player to 16:9 within the parent, docking it to the bottom when the parent is too wide.
    private void adjustPlayerLayout() {
        if (layoutSubscription == null)
            layoutSubscription = com.jakewharton.rxbinding2.view.RxView.globalLayouts(player_container)
                    .debounce(30L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(view -> {
                        RelativeLayout parent = (RelativeLayout) player_container.getParent();
                        // The width starts at 85% of the parent. With a 1000x400 parent: 850/400 =
                        // 2.125 is wider than 16:9 (1.78), so the width becomes 16*400/9 = 711 and
                        // the height stays 400. With a 1000x1600 parent the else branch gives the
                        // height 9*850/16 = 478.
                        int parentWidth = (int) (parent.getMeasuredWidth() * 0.85f);
                        int parentHeight = parent.getMeasuredHeight();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) player_container.getLayoutParams();

                        double ratio = 16d / 9d;
                        if (parentWidth * 1f / parentHeight > ratio) {
                            parentWidth = 16 * parentHeight / 9;
                            FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
                            // In the too-wide case, the parent gets a 60 dp top margin and the
                            // container is moved from the centre to the bottom.
                            parentParams.topMargin = DensityUtils.dpToPx(context, 60.0F);
                            // Passing 0 as the anchor removes the CENTER_IN_PARENT rule, so it no
                            // longer overrides the bottom alignment.
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        } else {
                            parentHeight = 9 * parentWidth / 16;
                        }

                        layoutParams.width = parentWidth;
                        layoutParams.height = parentHeight;
                        player_container.setLayoutParams(layoutParams);
                        // Disposing after the first sizing keeps later layouts, including the one
                        // that setLayoutParams itself triggers, from resizing again. Resetting to
                        // null lets a future call subscribe anew.
                        layoutSubscription.dispose();
                        layoutSubscription = null;

                    }, err -> err.printStackTrace());
    }

    /**
     * Controls are set up before updatePlayState, which drives playPauseDrawable. The player's
     * duration overwrites the track's stored duration (set by updateSongInfo) only when the player
     * is already playing.
     */
    private void setupViews() {
        setupToolbar();
        setupPlaybackControls();
        updateSongInfo();
        updatePlayState();
        updateProgress((int) playerView.getCurrentPosition());
        setupShuffleButton();
        bindSeekBar();
        if (playerView.isPlaying()) {
            updateDuration((int) playerView.getDuration());
        }
    }


    /**
     * Only called from updateSongInfo after its null check, so tracker is non-null here. It loads
     * the track thumbnail blurred and darkened, and on failure loads the bundled default image the
     * same way.
     */
    private void loadBackgroundArt() {
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        final RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable> requestListener =
                new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        // A load failure can arrive after the fragment is detached, so the
                        // fallback load is skipped then.
                        if (!isAdded())
                            return false;

                        // The 0x77000000 filter lays translucent black over the blur so the white
                        // text stays readable; the fallback blurs with sampling 4 where the
                        // thumbnail uses 1.
                        Glide.with(context)
                                .load(obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big)
                                .centerCrop()
                                .bitmapTransform(new BlurTransformation(context, 8, 4),
                                        new ColorFilterTransformation(context, 0x7700_0000))
                                .crossFade()
                                .into(backgroundView);

                        // Returning false in both callbacks leaves Glide's normal handling of the
                        // target in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                };


        Glide
                .with(context)
                .load(ThumbnailUrls.getDefaultThumbnailUrl(tracker.getId()))
                .centerCrop()
                .listener(requestListener)
                .bitmapTransform(new BlurTransformation(getActivity(), 8, 1),
                        new ColorFilterTransformation(context, 0x7700_0000))
                .crossFade()
                .into(backgroundView);
    }


    @OnClick(R.id.develop_with_youtube)
    public void onDevelopWithYoutubeClicked() {
        if (!isAdded())
            return;
        Analytics2.trackEvent(
                activity, "在线音乐播放界面点击情况","在Youtube观看点击量");
        // Asks for confirmation before leaving the app; only the positive button opens the video.
        new MaterialDialog
                .Builder(getActivity())
                .content(R.string.watch_video_on_youtube)
                .positiveText(R.string.button_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive((dialog, which) -> openYoutubeVideo())
                .show();
    }

    private void openYoutubeVideo() {
        if (!isAdded())
            return;
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (tracker == null)
            return;
        Analytics2.trackEvent(
                activity, "在线音乐播放界面点击情况","在youtube观看跳转量");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(ThumbnailUrls.getWatchUri(tracker.getId()));
        // startActivity throws when no app handles the watch URI; the catch logs that or any other
        // failure instead of crashing.
        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.play_queue)
    public void onQueueClicked() {
        if (!isAdded())
            return;
        Analytics2.trackEvent(
                activity, "在线音乐播放界面点击情况","队列按钮点击量");
        getActivity().startActivity(new Intent(getActivity(), YoutubeQueueActivity.class));
    }


    /**
     * Each click cycles the manager's loop mode, then refreshes the icon and shows a toast. The
     * trailing call shows the current mode as soon as the screen opens.
     */
    private void setupShuffleButton() {
        shuffle.setOnClickListener((v) -> {
            Analytics2.trackEvent(
                    activity, "在线音乐播放界面点击情况","模式切换");
            YoutubePlayerManager.getInstance().cycleLoopMode();
            updateRepeatIcon();
            showRepeatMode();
        });

        updateRepeatIcon();
    }


    private void showRepeatMode() {
        String analyticsLabel;
        int message;
        // Reads the mode after cycleLoopMode has changed it. Each value picks both the toast text
        // and an analytics label, and any value other than 0, 1 or 3 falls to the default.
        switch (YoutubePlayerManager.getInstance().getLoopMode()) {
            case 3:
                message = R.string.repeat_repeat;
                analyticsLabel = "单曲循环";
                break;
            case 0:
                message = R.string.repeat_loop;
                analyticsLabel = "循环";
                break;
            case 1:
                message = R.string.repeat_shuffle;
                analyticsLabel = "随机";
                break;
            default:
                message = R.string.repeat_order;
                analyticsLabel = "顺序";
                break;
        }
// Any Throwable from building or showing the toast is logged, so a failed toast never aborts the
// click or skips the analytics call.
try{
        ToastView.createWithChecker(getActivity(), getString(message), false,  Toast.LENGTH_SHORT).show2();
}catch (Throwable t){
    t.printStackTrace();
}

        Analytics2.trackEvent(getActivity(),"Youtube全屏播放器点击情况" ,analyticsLabel);
    }

    @OnClick(R.id.fullscreen_mode)
    public void onFullscreenMode() {
        if (!isAdded())
            return;
        Analytics2.trackEvent(
                activity, "在线音乐播放界面点击情况","全屏点击量");
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        String fragmentTagName = FullScreenPlayerFragment.class.getSimpleName();
        // The tag lookup stops a second tap from stacking another full-screen fragment on top of
        // the first.
        if (fragmentManager.findFragmentByTag(fragmentTagName) != null) {
            return;
        }
        FullScreenPlayerFragment fragment = new FullScreenPlayerFragment();
        try {
            // The back stack entry lets Back return to this screen. commitAllowingStateLoss lets
            // the commit go through after the activity has saved its state, at the cost of that
            // transaction possibly not being restored.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment, fragmentTagName)
                    .addToBackStack(fragmentTagName)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at setup and on every new video id; with no current track it keeps the previous text.
     * The track's stored duration is shown first, and onVideoDuration later replaces it with the
     * player's value.
     */
    private void updateSongInfo() {
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (tracker == null)
            return;
        songtitle.setText(tracker.getTitle());
        songartist.setText(tracker.getArtist());
        loadBackgroundArt();
        updateDuration(tracker.getDuration());
        updateFavouriteIcon();
    }


    private void setupPlaybackControls() {
        if (mPlayPause != null && getActivity() != null) {
            mPlayPause.setColor(Color.WHITE);
        }
        if (playPauseFloating != null) {
            playPauseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            playPauseFloating.setImageDrawable(playPauseDrawable);
            // The first icon state follows whether the player is playing; later changes come
            // through setPlayingState.
            if (playerView.isPlaying()) {
                playPauseDrawable.setPlaying(false);
            } else {
                playPauseDrawable.setPaused(false);
            }
        }
        if (playPauseFloating != null) {
            playPauseFloating.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        }
        if (mProgress != null) {
            // SRC_ATOP tints both the progress track and the thumb with the theme colour.
            mProgress.getProgressDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
            mProgress.getThumb().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (playPauseFloating != null) {
            playPauseFloating.setOnClickListener((v) -> {
                if (!isAdded())
                    return;
                Analytics2.trackEvent(
                        activity, "在线音乐播放界面点击情况","暂停/播放");
                // Only toggles playback; the icon and spinner change later, when the player
                // reports a state change to the listener.
                YoutubePlayerManager.getInstance().togglePlayback();
            });
        }
        next.setOnClickListener((v) -> {
            Analytics2.trackEvent(
                    activity,
                    "在线音乐播放界面点击情况",
                    "下一曲");
            YoutubePlayerManager.getInstance().playNext();
        });

        previous.setOnClickListener((v) -> {
            Analytics2.trackEvent(
                    activity,
                    "在线音乐播放界面点击情况",
                    "上一曲");
            YoutubePlayerManager.getInstance().playPrevious();
        });
    }


    private void setupToolbar() {
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }
    }


    private void bindSeekBar() {
        if (mProgress != null) {
            // One shared stream feeds both subscribers below, so the SeekBar gets one change
            // listener. LATEST backpressure keeps the newest event when the main thread falls
            // behind.
            Flowable<com.jakewharton.rxbinding2.widget.SeekBarChangeEvent> seekChangeStream = com.jakewharton.rxbinding2.widget.RxSeekBar.changeEvents(mProgress)
                    .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                    .ofType(com.jakewharton.rxbinding2.widget.SeekBarChangeEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .share();
            subscriptions.add(seekChangeStream
                    .subscribe((event) -> {
                        if (event instanceof SeekBarStartChangeEvent) {
                            isSeeking = true;
                        } else if (event instanceof SeekBarStopChangeEvent) {
                            isSeeking = false;
                        }
                    }, err -> {
                        Logger.error(getClass().getSimpleName(), "Error in seek change event", err);
                    })
            );

            // Only progress changes made by the user seek the player.
            subscriptions.add(seekChangeStream
                    .ofType(com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent.class)
                    .filter((io.reactivex.functions.Predicate<com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent>) com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent::fromUser)
                    .debounce(15L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(seek -> seekToPosition((float) seek.progress()), err -> {
                        Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", err);
                    })
            );
        }
    }

    private void seekToPosition(float seek) {
        if (!isAdded())
            return;
        playerView.seekTo(seek);
        // Updates the elapsed text at once instead of waiting for the next onCurrentSecond tick.
        updateElapsedTime((int) seek);
    }

    private void updatePlayState() {
        // Logs before the isAdded check, so it also logs for a detached fragment.
        Log.d("YoutubePlayer", "Youtube player:" + playerView.isPlaying());
        if (!isAdded())
            return;
        setPlayingState(playerView.isPlaying());
        // While the player is loading, the spinner replaces the floating button; otherwise the
        // button shows and the spinner hides.
        if (playerView.isLoading()) {
            playPauseFloating.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            playPauseFloating.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    public void setPlayingState(boolean isPlaying) {
        if (isPlaying) {
            playPauseDrawable.setPlaying(isPlaying);
        } else {
            playPauseDrawable.setPaused(true);
        }
    }

    /**
     * Uses the same 0, 1, 3 and default mapping as showRepeatMode. The white tint is reapplied
     * after each image change.
     */
    private void updateRepeatIcon() {
        int resId;
        switch (YoutubePlayerManager.getInstance().getLoopMode()) {
            case 0:
                resId = R.drawable.ic_order_loop_all;
                break;
            case 1:
                resId = R.drawable.ic_order_shuffle_all;
                break;
            case 3:
                resId = R.drawable.ic_order_loop_one;
                break;
            default:
                resId = R.drawable.ic_order_loop_none;
        }
        shuffle.setImageResource(resId);
        com.afollestad.appthemeengine.util.TintHelper.setTint(shuffle, Color.WHITE);
    }

    private void updateFavouriteIcon() {

        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (!isAdded() || favourite == null || tracker == null)
            return;


        // The database lookup runs on the io scheduler and the icon is set on the main thread. The
        // Single is not kept in subscriptions, so its result is checked with isAdded before it
        // touches the views.
        Single.fromCallable(() -> PlaylistDatabase.isInOnlineFavourite(getActivity(), tracker.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isFavourite -> {
                    if (!isAdded())
                        return;

                    if (isFavourite) {
                        favourite.setImageResource(R.drawable.ic_song_favourite_added);
                        favourite.setColorFilter(ThemeHelper.getCurrentThemeColor(getActivity()));
                    } else {
                        favourite.setImageResource(R.drawable.ic_song_favourite_add);
                        favourite.setColorFilter(Color.WHITE);
                    }
                }, err -> {
                    err.printStackTrace();
                });
    }

    // Toggles the current track in the online favourites playlist and updates the icon.
    @OnClick(R.id.favourite)
    public void onFavouriteClicked() {
        if (!isAdded())
            return;
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (tracker == null)
            return;
        // The lookup and the change run in one io callable. A remove that fails leaves the result
        // true, and an add that returns an id of 0 or less leaves it false, so the icon shows the
        // stored state and not the intended one.
        Single.fromCallable(() -> {
            boolean isFavourite = PlaylistDatabase.isInOnlineFavourite(getActivity(), tracker.getId());
            if (isFavourite) {
                Analytics2.trackEvent(
                        getActivity(), "在线音乐播放界面点击情况","收藏/取消");
                if (PlaylistDatabase.removeTrackFromPlaylist(tracker.getId(),
                        PlaylistDatabase.getOnlineFavouritePlaylistId(getActivity()))) {
                    isFavourite = false;
                }
            } else {
                Analytics2.trackEvent(
                        getActivity(), "在线音乐播放界面点击情况","收藏/加入");
                long id = PlaylistDatabase.addTracksToPlaylist(
                        PlaylistDatabase.getOnlineFavouritePlaylistId(getActivity()),
                        Collections.singletonList(tracker.getId()));
                if (id > 0)
                    isFavourite = true;
            }
            return isFavourite;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(added -> {
                    if (!isAdded())
                        return;
                    if (added) {
                        favourite.setImageResource(R.drawable.ic_song_favourite_added);
                        favourite.setColorFilter(ThemeHelper.getCurrentThemeColor(getActivity()));
                    } else {
                        favourite.setImageResource(R.drawable.ic_song_favourite_add);
                        favourite.setColorFilter(Color.WHITE);
                    }
                }, error -> error.printStackTrace());
    }

    private void updateProgress(int progress) {
        // While the user drags, only the elapsed text follows the player; the bar itself stays
        // where the finger put it.
        if (mProgress != null && !isSeeking) {
            mProgress.setProgress(progress);
        }
        updateElapsedTime(progress);
    }

    private void updateElapsedTime(int progress) {
        if (elapsedtime != null) {
            elapsedtime.setText(MpUtils.formatDuration(getActivity(), progress));
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener because the shared player view outlives this view, and its
        // callbacks would otherwise reach unbound fields.
        playerView.removeListener(playerListener);
        ForegroundTracker.getInstance().removeListener(connectivityListener);
        // clear() disposes the current subscriptions but keeps the composite usable for the next
        // onCreateView, whereas dispose() would make later adds dispose at once.
        subscriptions.clear();
        if (layoutSubscription != null) {
            layoutSubscription.dispose();
            layoutSubscription = null;
        }

        // Unbinding comes last, after every listener that could touch the bound views has been
        // removed.
        unbinder.unbind();
        super.onDestroyView();
    }

    public static MiniPlayerFragment newInstance() {
        MiniPlayerFragment playerFragment = new MiniPlayerFragment();
        return playerFragment;
    }

    /**
     * Created once and cached, so onDestroyView removes the same instance that onCreateView added,
     * even after the view is recreated.
     */
    public PlayerListener getPlayerListener() {
        if (playerListener == null) {
            playerListener = new PlayerCallback() {
                @Override
                public void onStateChange(YouTubePlayer.PlayerState state) {
                    updatePlayState();
                }

                @Override
                public void onCurrentSecond(float second) {
                    updateProgress((int) second);
                }

                @Override
                public void onVideoDuration(float duration) {
                    // Ignores the callback's argument and reads the duration from playerView
                    // instead.
                    updateDuration((int) playerView.getDuration());
                }

                @Override
                public void onVideoId(String videoId) {
                    updateSongInfo();
                }
            };
        }
        return playerListener;
    }

    /**
     * The bar's max is set to the duration, so progress values and seek positions share the
     * player's units.
     */
    private void updateDuration(int duration_) {
        if (songduration != null) {
            songduration.setText(MpUtils.formatDuration(getActivity(), duration_));
        }
        if (mProgress != null) {
            mProgress.setMax(duration_);
        }
    }

    /**
     * Only onPlayerForeground acts: it attaches the player view into this container whenever the
     * fragment is still added. The listener is removed in onDestroyView.
     */
    private void registerNetworkListener() {
        connectivityListener = new ForegroundTracker.ForegroundListener() {
            @Override
            public void onBackground() {
            }

            @Override
            public void onForeground() {
            }

            @Override
            public void onPlayerForeground() {
                if (!isAdded())
                    return;
                attachPlayerView();
            }

            @Override
            public void onPlayerBackground() {
            }
        };
        ForegroundTracker.getInstance().addListener(connectivityListener);
    }
}
