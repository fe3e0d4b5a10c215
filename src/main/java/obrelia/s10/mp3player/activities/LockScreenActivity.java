/*
 * Runs a music player shown over the lock screen. It displays the clock, the song title, album
 * art, a blurred background and a seek bar, and it finishes when the user slides the full-width
 * drawer closed, when an unlock broadcast arrives, or when lock-screen play is turned off. Song,
 * position and play-state data come through Rx streams from PlayerBroadcasts and PlaybackTicker,
 * and each stream is observed on the main thread before it touches views. Commands go back through
 * MusicController, mostly off the main thread. A WeakHandler drives the repeating clock refresh
 * and slide-prompt highlight.
 */
package obrelia.s10.mp3player.activities;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.ATEActivity;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.MusicService;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.helpers.WeakHandler;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.BitmapUtils;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.PlaybackTicker;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.widgets.HighLightTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 锁屏播放页面
 */
public class LockScreenActivity extends BaseNoThemeActivity implements DrawerLayout.DrawerListener, View.OnClickListener, WeakHandler.HandlerCallback, HighLightTextView.SlideListener {

    /**
     * Message ids for the WeakHandler; handleMessage dispatches on them, and scheduleMessage uses
     * them to keep at most one pending copy of each.
     */
    private static final int MESSAGE_UPDATE_CLOCK = 101;
    private static final int MESSAGE_SHOW_SLIDE_PROMPT = 103;
    private static final int MESSAGE_UNLOCK = 8192;

    /**
     * Both formats use the device locale captured when the activity is constructed; updateClock
     * formats the same Date with each, so date and time always agree.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    DrawerLayout drawerLayout;
    View drawer;

    TextView dateText;
    TextView timeText;

    ImageView albumArt;
    TextView songTitleText;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    TextView songPositionText;
    TextView songDurationText;
    SeekBar progressBar;

    HighLightTextView slidePrompt;
    ImageView popupMenuButton;

    ImageView backgroundImage;

    /**
     * Posts delayed messages back to handleMessage; it is created in onCreate, so scheduleMessage
     * must not run before that.
     */
    WeakHandler<LockScreenActivity> presenter;

    /**
     * Display width in pixels, read once in onCreate and used as the drawer width so the drawer
     * covers the whole screen.
     */
    int screenWidth;

    /**
     * Kept apart from the composite so the layout callback can dispose its own subscription once
     * the album art parent is square.
     */
    Disposable albumArtSubscription;

    /**
     * Album id of the last song whose art was loaded; updateSong compares against it to skip
     * reloading when the next song is on the same album.
     */
    private long lastAlbumId;
    private BroadcastReceiver unlockReceiver;

    // 是否点击了播放按钮
    private boolean userToggledPlayback;
    /**
     * True between a seek bar start event and stop event; updateProgress reads it so ticker
     * updates don't move the thumb while the user drags it.
     */
    private boolean seeking;
    /**
     * Holds every subscription made here; onDestroy clears it, which disposes them all while
     * leaving the container reusable.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Finishes without inflating a layout if lock-screen play is off or storage permission is
     * missing. Otherwise it sets window flags, binds views and starts all subscriptions. The
     * early-finish path leaves views and the receiver null, and onDestroy checks for that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 锁屏已关闭时直接退出
        if (!AppPreferences.getInstance(this).isScreenLockPlay())
            finish();
        else if (!PermissionUtils.hasStoragePermission(this)) {
            // 无存储权限的情况下，也直接退出
            finish();
        } else {
            // 允许在锁屏状态下显示, 并解除非安全锁屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );

            // 设置全面屏适配效果
            allowCutoutLayout();

            ATEActivity.setTranslucentStatusBar(this);

            getWindow().setBackgroundDrawableResource(R.drawable.lock_screen_bg);
            setContentView(R.layout.activity_lock_screen_drawer);

            // Must exist before setupViews, because setupViews calls updateClock, which schedules
            // its next run through this handler.
            presenter = new WeakHandler<>(this);
            screenWidth = getResources().getDisplayMetrics().widthPixels;

            // 绑定全部的View引用
            bindViews();
            setupViews();

            registerUnlockReceiver();

            // 更新进度
            disposables.add(PlaybackTicker.getInstance().getTicker().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            position -> updateProgress(position),
                            e -> Logger.error("LockScreenActivity", "PlayerPresenter: Error refreshing time text", e)
                    ));

            // 未在播放时, 主动获取一次当前进度
            if (!PlayerBroadcasts.isPlaying)
                disposables.add(Single.fromCallable(() -> MusicController.getPosition())
                        .subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe((position) -> updateProgress(position), e -> ThrowableExtension.printStackTrace(e))
                );

            // 订阅快进
            if (progressBar != null) {
                // One change-event stream is shared by two subscribers: one tracks the seeking
                // flag, the other performs seeks. LATEST backpressure keeps only the newest event
                // when the main thread falls behind.
                Flowable<SeekBarChangeEvent> seekChanges = RxSeekBar.changeEvents(progressBar)
                        .toFlowable(io.reactivex.BackpressureStrategy.LATEST).ofType(SeekBarChangeEvent.class).observeOn(AndroidSchedulers.mainThread())
                        .share();

                // 订阅进度调整事件
                disposables.add(seekChanges
                        .subscribe(f -> {
                            // Start and stop events bracket a user drag; progress events match
                            // neither branch and leave the flag as it is.
                            if (f instanceof SeekBarStartChangeEvent)
                                seeking = true;
                            else if (f instanceof SeekBarStopChangeEvent)
                                seeking = false;
                        }, (Throwable error) -> {
                            Logger.error(getClass().getSimpleName(), "Error in seek change event", error);
                        })
                );

                // Only user-made progress changes seek, so the setProgress calls in updateProgress
                // never trigger a seek. Debounce waits for 15 ms of quiet: a drag emitting every
                // 10 ms seeks once, to the last position, after the finger pauses.
                disposables.add(
                        seekChanges.ofType(SeekBarProgressChangeEvent.class)
                                .filter(SeekBarProgressChangeEvent::fromUser)
                                .debounce(15, TimeUnit.MILLISECONDS)
                                .subscribe(event -> {
                                    // The seek runs on the single scheduler to keep the main
                                    // thread free; the position text changes on the main thread
                                    // only after the seek completes, using the same millisecond
                                    // progress.
                                    disposables.add(
                                            io.reactivex.Completable.fromAction(() -> {
                                                MusicController.seek(event.progress());
                                            })
                                                    .subscribeOn(Schedulers.single())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(() -> showPositionText(event.progress()), e -> ThrowableExtension.printStackTrace(e))
                                    );
                                }, (Throwable error) -> {
                                    Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", error);
                                })
                );
            }

            // 订阅播放状态变化
            disposables.add(PlayerBroadcasts.playingStateSubject.share().observeOn(AndroidSchedulers.mainThread()).subscribe(
                            (playing) -> updatePlayPauseIcon(), e -> ThrowableExtension.printStackTrace(e)
                    ));

            // 订阅播放器广播
            subscribeBroadcasts();

            // 订阅当前播放的歌曲
            subscribeSongInfo();

            // 订阅专辑图片
            subscribeSquareAlbumArt();
        }
    }

    /**
     * On API 28 and newer, lets content extend into a display cutout on the short edges and makes
     * the status bar translucent; any exception from these window calls is printed and the default
     * layout remains.
     */
    private void allowCutoutLayout() {
        try {
            // 刘海屏: 内容延伸到短边的刘海区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Asks for confirmation before turning lock-screen play off; only the positive button acts,
     * while cancel just dismisses the dialog.
     */
    private void showDisableDialog() {
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this);
        builder.title(R.string.lock_screen_disable_confirm)
                .content(R.string.enable_lock_screen_tip)
                .negativeText(R.string.dialog_cancel)
                .positiveText(R.string.lock_screen_turn_off)
                .onPositive((dialog, which) -> disableLockScreen())
        ;
        builder.show();
    }

    /**
     * Records the event and persists the off setting, so the check at the top of onCreate finishes
     * at once next time, then closes this screen.
     */
    private void disableLockScreen() {
        Analytics2.trackEvent(this, "锁屏播放器", "关闭锁屏");
        AppPreferences.getInstance(this).disableScreenLockPlay();
        finish();
    }

    /**
     * Registers the shared player receivers, then maps each broadcast action to a callback: meta
     * and play-state changes to onPause2, refresh to onStop2, and playlist changes to onComplete.
     * Any other action is ignored, and LATEST keeps only the newest intent if delivery outpaces
     * the main thread.
     */
    private void subscribeBroadcasts() {
        PlayerBroadcasts.registerBroadcastReceivers();
        disposables.add(PlayerBroadcasts.intentSubject.toFlowable(io.reactivex.BackpressureStrategy.LATEST).observeOn(AndroidSchedulers.mainThread()).subscribe((intent) -> {
            String action = intent.getAction();
            if (action.equals("obrelia.s10.mp3player.metachanged")) {
                onPause2();
            } else if (action.equals("obrelia.s10.mp3player.playstatechanged")) {
                onPause2();
            } else if (action.equals("obrelia.s10.mp3player.refresh")) {
                onStop2();
            } else if (action.equals("obrelia.s10.mp3player.playlistchanged")) {
                onComplete();
            }
        }, e -> Logger.error("LockScreenActivity", "PlayerPresenter: Error sending broadcast", e)));
    }

    /**
     * One second after the service connects, checks on the single scheduler whether
     * MusicController.service is still null, and only then starts MusicService with an action
     * marking the UI as recreated.
     */
    private void startMusicService() {
        disposables.add(io.reactivex.Completable.timer(1, TimeUnit.SECONDS).observeOn(Schedulers.single())
                .subscribe(
                        () -> {
                            if (MusicController.service == null) {
                                Intent intent = new Intent(this, MusicService.class);
                                intent.setAction("obrelia.s10.mp3player.ui_recreated");
                                // API 26 and newer start the service through
                                // startForegroundService; older versions use startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    startForegroundService(intent);
                                } else {
                                    startService(intent);
                                }
                            }
                        },
                        e -> ThrowableExtension.printStackTrace(e)
                )
        );
    }

    /**
     * Integer division truncates to whole seconds before formatting, so 125999 ms is shown as 125
     * seconds.
     */
    private void showPositionText(int positionMillis) {
        songPositionText.setText(
                MpUtils.formatDuration(this, ((long) (positionMillis / 1000)))
        );
    }

    /**
     * The null guard makes repeated calls register only once; the receiver finishes this activity
     * when the user-present action arrives.
     */
    private void registerUnlockReceiver() {
        if (unlockReceiver == null) {
            unlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            registerReceiver(unlockReceiver, new IntentFilter("obrelia.s10.mp3player.user_present"));
        }
    }

    /**
     * Nulls the field after unregistering, so a second call, or a call after the early finish in
     * onCreate, does nothing.
     */
    private void unregisterUnlockReceiver() {
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
    }

    /**
     * Records a page view each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics2.trackPageView(this, "锁屏播放页面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing every subscription, including nested seek and blur tasks, stops callbacks that
        // would otherwise touch views of the destroyed activity.
        disposables.clear();
        // progressBar is still null when onCreate finished early, hence the check.
        if (progressBar != null)
            progressBar.setOnTouchListener(null);
        // 释放引用，帮助系统GC
        seekTouchListener = null;
        unregisterUnlockReceiver();
    }

    /**
     * Must run after setContentView and before setupViews, which dereferences these fields without
     * null checks.
     */
    private void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);
        timeText = (TextView) findViewById(R.id.tv_time);
        dateText = (TextView) findViewById(R.id.tv_date);
        albumArt = (ImageView) findViewById(R.id.iv_album_art);
        songTitleText = (TextView) findViewById(R.id.tv_song_title);
        prevButton = (ImageView) findViewById(R.id.iv_btn_pre);
        playPauseButton = (ImageView) findViewById(R.id.iv_btn_play_pause);
        nextButton = (ImageView) findViewById(R.id.iv_btn_next);
        songPositionText = (TextView) findViewById(R.id.tv_song_position);
        songDurationText = (TextView) findViewById(R.id.tv_song_duration);
        progressBar = (SeekBar) findViewById(R.id.sb_song_progress);
        slidePrompt = (HighLightTextView) findViewById(R.id.htv_slide_prompt);
        popupMenuButton = (ImageView) findViewById(R.id.iv_popup_menu);
        backgroundImage = (ImageView) findViewById(R.id.iv_bg);
    }

    /**
     * Opens the drawer at the end edge so the player panel starts visible; closing it later is the
     * slide-to-unlock gesture handled in onDrawerClosed.
     */
    private void setupViews() {
        drawerLayout.openDrawer(Gravity.END);
        drawerLayout.addDrawerListener(this); // 注册抽屉监听
        // 设定抽屉的宽度为屏幕宽度
        drawer.getLayoutParams().width = screenWidth;
        // 设定按钮的点击监听
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        popupMenuButton.setOnClickListener(this);
        // 进度控制事件
        progressBar.setOnTouchListener(seekTouchListener);
        // 进度条的滑块
        progressBar.setThumb(android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_progress, null));
        // 专辑信息
        songTitleText.setText("");
        // 设定用于提示用户滑动解锁的提示图标
        slidePrompt.setCompoundDrawablesWithIntrinsicBounds(android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_slide, null), null, null, null);
        // 让Hint亮起
        showSlidePrompt();
        // 更新时间
        updateClock();
    }

    /**
     * Initialized as a field, so it is already set when setupViews attaches it during onCreate.
     */
    private View.OnTouchListener seekTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // While a finger is down on the seek bar, the parent views may not intercept
                    // it, so a horizontal drag moves the thumb instead of sliding the drawer;
                    // lifting the finger allows interception again.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Forwards the event to the seek bar's own handler and always consumes it, so later
            // move and up events keep reaching this listener.
            view.onTouchEvent(motionEvent);
            return true;
        }
    };

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * Closing the drawer is the unlock gesture: the prompt animation stops and the activity
     * finishes.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        Analytics2.trackEvent(this, "锁屏播放器", "Slide to unlock");
        slidePrompt.stopHighlight();
        finish();
    }

    /**
     * 播放服务连接后, 确保服务已启动
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        startMusicService();
    }

    @Override
    public void onPause2() {
        super.onPause2();
    }

    /**
     * MESSAGE_UNLOCK finishes the activity, the clock message refreshes and reschedules itself,
     * and the prompt message restarts the highlight; the switch has no branch for other ids.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MESSAGE_UNLOCK:
                finish();
                break;

            case MESSAGE_UPDATE_CLOCK:
                updateClock();
                break;

            case MESSAGE_SHOW_SLIDE_PROMPT:
                showSlidePrompt();
                break;
        }
    }

    /**
     * Sends an empty delayed message only when none with that id is pending, so repeated calls
     * never queue several clock loops or prompt restarts.
     */
    private void scheduleMessage(int messageId, long delayMillis) {
        if (!presenter.hasMessages(messageId)) {
            presenter.sendEmptyMessageDelayed(messageId, delayMillis);
        }
    }

    /**
     * Each run schedules the next one 500 ms later. The message being handled has already left the
     * queue, so hasMessages is false and the loop continues, keeping minute changes visible within
     * half a second.
     */
    private void updateClock() {
        Date currentTime = new Date();
        dateText.setText(dateFormat.format(currentTime));
        timeText.setText(timeFormat.format(currentTime));
        // 循环更新时钟
        scheduleMessage(MESSAGE_UPDATE_CLOCK, 500);
    }

    /**
     * Position is in milliseconds, the same unit as the seek bar maximum set from the song
     * duration. For example, 65000 moves the bar to 65000 and formats 65 seconds.
     */
    private void updateProgress(long position) {
        if (progressBar != null) {
            // While the user drags, only the text follows playback; the thumb stays where the
            // finger put it.
            if (!seeking)
                progressBar.setProgress(((int) position));
            songPositionText.setText(MpUtils.formatDuration(this, (position / 1000)));
        }
    }

    /**
     * Starts the highlight sweep from the right side with this activity as listener, so onSlideEnd
     * fires when the sweep ends.
     */
    private void showSlidePrompt() {
        slidePrompt.startHighlight(HighLightTextView.Side.RIGHT, this);
    }

    /**
     * Restarts the prompt 800 ms after each sweep, which makes the highlight repeat;
     * scheduleMessage keeps only one restart queued.
     */
    @Override
    public void onSlideEnd() {
        scheduleMessage(MESSAGE_SHOW_SLIDE_PROMPT, 800);
    }

    /**
     * Reads the shared isPlaying flag rather than an emitted value, so the song stream and the
     * play-state stream can both call it.
     */
    private void updatePlayPauseIcon() {
        if (PlayerBroadcasts.isPlaying)
            playPauseButton.setImageResource(R.drawable.ic_lock_pause);
        else
            playPauseButton.setImageResource(R.drawable.ic_lock_play);
    }

    /**
     * distinctUntilChanged drops a song equal to the previous one, so a repeated emission does not
     * reload art or reset the bar maximum. LATEST keeps only the newest song if the main thread
     * lags.
     */
    private void subscribeSongInfo() {
        disposables.add(PlayerBroadcasts.songSubject.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
                .subscribe((Song song) -> {
                    updateSong(song);
                    updatePlayPauseIcon();

                    // 歌曲标题：[歌名] + " - " + [歌手名]
                    StringBuilder title = new StringBuilder(song.title)
                            .append(" - ").append(
                                    TextUtils.isEmpty(song.artistName) ? "<unknown>" : song.artistName
                            );
                    // For example, the title "Rain" with an empty artist name is shown as "Rain -
                    // <unknown>".
                    songTitleText.setText(title.toString());

                    long duration = song.duration;
                    songDurationText.setText(MpUtils.formatDuration(this, (duration / 1000)));
                    // The maximum is the duration in milliseconds, so bar progress, ticker
                    // positions and seek targets share one unit; the int cast limits it to about
                    // 24.8 days.
                    progressBar.setMax((int) duration);
                }, e -> ThrowableExtension.printStackTrace(e)));
    }

    /**
     * Loads the art into the image view, plus a separate 128 by 128 center-cropped bitmap that
     * becomes the blurred background; if that bitmap fails, the default art is blurred instead.
     */
    private void updateSong(Song song) {
        // For example, two consecutive songs from album 42 load art only for the first.
        if (song.albumId == lastAlbumId) // 本次专辑和上次专辑是同一个
            return;
        lastAlbumId = song.albumId;
        // 加载专辑图, 附带默认的专辑图
        com.bumptech.glide.Glide.with(getApplicationContext()).load(song).error(R.drawable.ic_music_default_big).into(albumArt);

        // Starts a new squaring subscription that watches the layout passes caused by the new art.
        subscribeSquareAlbumArt();
        com.bumptech.glide.Glide.with(this).load(song).asBitmap().centerCrop().override(128, 128).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                super.onLoadStarted(placeholder);
            }

            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> t) {
                applyBlurredBackground(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                com.bumptech.glide.Glide.with(getApplicationContext()).load(R.drawable.ic_music_default_big).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> t) {
                        applyBlurredBackground(resource);
                    }
                });
            }
        });
    }

    /**
     * Blurs and rounds the bitmap on the io scheduler. On the main thread it then makes the window
     * background transparent, so the image view's result replaces the lock_screen_bg drawable set
     * in onCreate.
     */
    private void applyBlurredBackground(Bitmap bitmap) {
        disposables.add(Single.fromCallable(
                () -> BitmapUtils.createBlurredRoundedDrawable(bitmap, this, 2, 25, 0x44000000)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                result -> {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    backgroundImage.setImageDrawable(result);
                }, e -> ThrowableExtension.printStackTrace(e)
        ));
    }

    // 让专辑图片的高度和宽度保持一致
    private void subscribeSquareAlbumArt() {
        // Debounce waits for 30 ms after the last layout pass before measuring. For example, a
        // 1080 by 1400 parent sizes the art to 1080 by 1080; once the parent measures square, the
        // subscription disposes itself.
        albumArtSubscription = com.jakewharton.rxbinding2.view.RxView.globalLayouts(albumArt).debounce(30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((tick) -> {
                    // 跟随父节点的宽度和高度保持一致
                    FrameLayout parent = (FrameLayout) albumArt.getParent();
                    int parentWidth = parent.getMeasuredWidth();
                    int parentHeight = parent.getMeasuredHeight();
                    if (parentWidth == parentHeight) {
                        // 父节点已经是正方形, 停止监听
                        albumArtSubscription.dispose();
                        return;
                    }
                    // 取宽高中较小的一个作为边长，使得专辑图片的宽度和高度保持一致
                    int minLength = Math.min(parentWidth, parentHeight);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) albumArt.getLayoutParams();
                    layoutParams.width = minLength;
                    layoutParams.height = minLength;
                    albumArt.setLayoutParams(layoutParams);
                }, e -> ThrowableExtension.printStackTrace(e));
        disposables.add(albumArtSubscription);
    }

    /**
     * Next is requested on the main thread, while play/pause and previous run on
     * BackgroundExecutor. The play/pause analytics label is picked from isPlaying before the
     * toggle, so tapping while playing logs the pause label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn_next:
                Analytics2.trackEvent(this, "锁屏播放器", "下一曲");
                MusicController.playNext(this);
                break;

            case R.id.iv_btn_play_pause:
                if (PlayerBroadcasts.isPlaying)
                    Analytics2.trackEvent(this, "锁屏播放器", "暂停");
                else
                    Analytics2.trackEvent(this, "锁屏播放器", "播放");
                userToggledPlayback = true;
                BackgroundExecutor.execute(() -> MusicController.togglePlayPause());
                break;

            case R.id.iv_btn_pre:
                Analytics2.trackEvent(this, "锁屏播放器", "上一曲");
                BackgroundExecutor.execute(() -> MusicController.playPrevious(this, true));
                break;

            case R.id.iv_popup_menu:
                Analytics2.trackEvent(this, "锁屏播放器", "更多");
                // The menu button offers only the dialog for turning lock-screen play off.
                showDisableDialog();
                break;
        }
    }

}
