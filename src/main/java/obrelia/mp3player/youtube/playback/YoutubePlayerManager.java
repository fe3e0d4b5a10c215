/*
 * Holds the single embedded YouTube player view for the process, built on the application context,
 * and ties it to a PlaybackQueue. The queue's change listener, installed in getQueue, loads each
 * newly selected track into the view. Player callbacks feed back into the queue: an ENDED state
 * advances it, and a started video is marked as played. Screen, connectivity, media-button and
 * sleep-timer events pause or resume the view. Play and pause states push the current id into
 * videoIdSubject, which refreshes the media session after a one-second quiet period. Playing time
 * is summed across sessions and stored in settings. release tears the view, its receivers and its
 * subscriptions down, and the next getPlayerView call builds them again.
 */
package obrelia.mp3player.youtube.playback;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.firebase_analytics.FirebaseEventLogger;

import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.EqualizerPrefs;
import obrelia.mp3player.utils.ForegroundTracker;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.NetworkUtils;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.SleepTimer;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.dao.SettingsStore;
import obrelia.s10.mp3player.youtube.media.MediaButtonHelper;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.YouTubePlayer;
import musicplayer.youtube.player.listeners.PlayerCallback;

public class YoutubePlayerManager {

    public static YoutubePlayerManager getInstance() {
        return InstanceHolder.instance ;
    }

    /**
     * The holder class is initialised only on the first getInstance call. The JVM's class
     * initialisation makes that creation happen exactly once, even across threads.
     */
    private static final class InstanceHolder {
        private static final YoutubePlayerManager instance = new YoutubePlayerManager();
    }

    private YoutubePlayerManager() {
        subscribeSleepTimer();
    }

    /**
     * Called from the constructor, and again from registerReceivers after release has cleared the
     * disposables. When the countdown reports 3 and the timer is set to finish the song, the next
     * queue change is swallowed, so no new track loads. At 0 the player is paused.
     */
    private void subscribeSleepTimer() {
        disposables.add(SleepTimer.getInstance().getCountdown().subscribe((timeleft)->{
            Log.d("YoutubePlayerManager", "Sleep time:"+timeleft);
            if (timeleft == 3) {
                if( SleepTimer.getInstance().finishSong) {
                    suppressNextChange = true ;
                }
            }
            if (timeleft == 0) {
                pausePlayback();
            }
        } , (e)-> Logger.error("YoutubePlayerManager", "Error consuming SleepTimer observable", e)));
    }

    /**
     * A one-shot flag consumed by the queue listener in getQueue. While it is set, one track
     * change is ignored, and the listener then clears it. release also resets it.
     */
    private boolean suppressNextChange ;

    /**
     * Set only when pauseTemporarily actually paused a playing video. The screen receiver uses it
     * to resume once the device is unlocked.
     */
    private boolean pendingResume ;
    private PlaybackQueue queue ;
    private IFrameYouTubePlayerView playerView ;
    private MediaButtonHelper mediaSession ;
    private Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> coverTarget ;

    /**
     * Set by onReady and cleared by release. PlaybackQueue polls it through isPlayerReady before
     * running its change listener.
     */
    private boolean ready ;
    /**
     * Cleared by the queue listener for each new track, so the start-of-play analytics in
     * onStateChange fire once per track.
     */
    private boolean playCounted ;
    /**
     * Run once from onReady, and it sets itself to null. setPlaylist and playPlaylist install it
     * only while the player is not ready.
     */
    private Runnable onReadyAction ;
    /**
     * Holds the player initialisation until a network is connected. It nulls itself after running,
     * so the connectivity receiver can run it at most once.
     */
    private Runnable deferredInit ;

    /**
     * While the keyguard is showing, media-button actions and screen broadcasts are ignored.
     */
    private boolean isScreenLocked() {
        KeyguardManager myKM = (KeyguardManager) AppContext.getInstance().getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kept up to date by screenReceiver. onVideoStarted pauses any video that starts while the
     * screen is off.
     */
    private boolean screenOn = true ;

    /**
     * Called from the debounced videoIdSubject subscription, off the main thread. It returns early
     * if there is no media session or player view. The track number is 1-based: queue position 2
     * is published as track 3.
     */
    private void updateMediaSession() {
        MediaSessionCompat session = mediaSession.getMediaSession() ;
        if (session == null || playerView == null) {
            return ;
        }
        Tracker item = getQueue().getCurrentTrack() ;
        MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getDuration())
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getQueue().getPosition() + 1)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueue().getTracks().size())
                .build();
        session.setMetadata(metaData);
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, (long) playerView.getCurrentPosition(), 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS ).build());
        Log.d("YoutubePlayerManager", "Update media session");
    }

    /**
     * Example: on mobile data with the Wi-Fi-only preference on, this returns true, exactly as it
     * does with no connection at all.
     */
    private boolean isNetworkUnavailable(Context context) {
        return !NetworkUtils.isNetworkConnected(context) || ( !NetworkUtils.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly() ) ;
    }

    public List<Tracker> getPlaylistItems() {
        return this.queue.getTracks();
    }

    /**
     * Needs a current track and a created player view. It cues the video with the queue's stored
     * playback rate.
     */
    public void cueCurrentVideo() {
        Log.d("YoutubePlayerManager", "Cue video:" + queue.getCurrentTrack().getId());
        playerView.cueVideo(queue.getCurrentTrack().getId(), queue.getPlaybackRate());
    }

    /**
     * onReadyAction is assigned before the view is created, so onReady finds it. Shuffled playback
     * then starts at once. If the player is not ready, the queue keeps retrying its notification
     * until it is.
     */
    public void setPlaylist(List<Tracker> playlistItems) {
        if (!ready) {
            onReadyAction = () -> {
                if ( getQueue().getCurrentTrack() != null){
                    getQueue().notifyWhenPlayerReady();
                }
                onReadyAction = null ;
            } ;
            getPlayerView(AppContext.getInstance().getAppContext());
        }
        getQueue().playShuffled(playlistItems);
    }

    /**
     * The autoplay flag is true only while the view is not playing. So passing the same list and
     * position during playback leaves the playing video alone. getPlayerView also creates the view
     * if it does not exist yet.
     */
    public void playPlaylist(List<Tracker> playlistItems, int position) {
        Context appCtx = AppContext.getInstance().getAppContext() ;
        AppPreferences preferences = AppPreferences.getInstance(appCtx) ;

        if ( preferences.getPlayerType() == 0 ) {
            preferences.setPlayerType(1);
            android.support.v4.content.LocalBroadcastManager.getInstance(appCtx).sendBroadcast(new Intent("obrelia.s10.mp3player.player_type_change")) ;
        }

        if (!ready) {
            onReadyAction = () -> {
                if ( getQueue().getCurrentTrack() != null){
                    getQueue().notifyWhenPlayerReady();
                }
                onReadyAction = null ;
            } ;
        }
        this.getQueue().setQueue(playlistItems, position, !getPlayerView(appCtx).isPlaying());
    }

    public void playPrevious() {
        getQueue().playPrevious();
    }

    public void playNext() {
        getQueue().playNext();
    }

    public Tracker getCurrentTrack() {
        return getQueue().getCurrentTrack();
    }


    public void moveTrack(int fromPosition, int toPosition) {
        getQueue().moveTrack(fromPosition, toPosition);
    }

    public void removeTrack(Tracker track) {
        getQueue().removeTrack(track);
    }

    public void cycleLoopMode() {
        getQueue().cycleLoopMode() ;
    }

    public boolean isPlaying() {
        if (playerView == null) {
            return false ;
        }
        return playerView.isPlaying() ;
    }

    public int getLoopMode() {
        return getQueue().getLoopMode();
    }

    /**
     * Does nothing without a loaded video or while already paused. pendingResume is only set when
     * a pause really happened.
     */
    public void pauseTemporarily() {
        if (playerView == null) {
            return;
        }

        if (TextUtils.isEmpty(playerView.getVideoId())) {
            return ;
        }

        if ( playerView.isPlaying() ) {
            playerView.pause();
            pendingResume = true ;
        }
    }


    public boolean isPlayerReady() {
        return ready;
    }

    /**
     * Returns false until a view exists. An Android view can have only one parent, so the view is
     * first detached from its old one. Adding it at index 0 places it beneath the parent's other
     * children. While the player is not ready, the current track's thumbnail is shown as a cover,
     * and onReady hides it.
     */
    public boolean attachPlayerTo(FrameLayout parent) {
        if (playerView == null) {
            return false ;
        }

        playerView.isPlaying() ;
        if ( playerView.getParent() != null) {
            ((ViewGroup)playerView.getParent()).removeView(playerView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ;
        params.gravity = Gravity.CENTER ;
        parent.addView(playerView, 0);

        if ( ! ready && getCurrentTrack() != null) {
            Log.d("YoutubePlayerManager", "Show cover image");
            playerView.setCoverVisibility(View.VISIBLE) ;
            coverTarget = Glide.with(playerView.getContext()).load(ThumbnailUrls.getThumbnailUrl( getCurrentTrack().getId() )).into(playerView.getCoverImage());
        }

        return true ;
    }

    /**
     * Play time is summed before the null check, so a running segment is saved even without a
     * view. Teardown order: subscriptions, media buttons, the queue listener, a final id push, the
     * view, then the receivers. The flags are reset last, so a later getPlayerView starts from a
     * clean state.
     */
    public void release() {
        accumulatePlayTime();
        if (playerView == null) {
            return ;
        }

        disposables.clear();
        MediaButtonHelper.release(AppContext.getInstance().getAppContext(), mediaCallback);

        if ( queue != null) {
            queue.setChangeListener(null);
            if (queue.getCurrentTrack() != null) {
                videoIdSubject.onNext(queue.getCurrentTrack().getId());
            }
        }

        playerView.setKeepScreenOn(false);
        playerView.release() ;
        playerView = null ;

        unregisterReceivers();

        ready = false ;
        suppressNextChange = false ;
        pendingResume = false ;
    }

    /**
     * Creates the view on first use, or after release. Otherwise it returns the existing view.
     */
    public IFrameYouTubePlayerView getPlayerView(Context context) {
        ensurePlayerCreated(context);
        return playerView ;
    }

    /**
     * The listener is re-installed on every call, replacing any previous one. This restores it
     * after release has cleared it. The listener reads the current track and the view without null
     * checks, so the queue must only notify when both exist.
     */
    public PlaybackQueue getQueue() {
        if (queue == null) {
            queue = PlaybackQueue.getInstance(AppContext.getInstance().getAppContext());
        }
        queue.setChangeListener(()->{
            if ( suppressNextChange) {
                suppressNextChange = false ;
                return ;
            }

            final String id = queue.getCurrentTrack().getId() ;
            Log.e("YoutubePlayerManager", "Current video changed" + id);
            playCounted = false ;
            Analytics2.trackEventWithFlag(AppContext.getInstance().getAppContext(), "PlaySuccessPercent", "Online/Start", true);
            playerView.loadVideo(id, 0);
        });
        return queue;
    }

    /**
     * USER_PRESENT and SCREEN_ON are handled the same way. Both are ignored while the keyguard is
     * still up, then playback resumes if it was paused on screen-off, followed by the power-saving
     * tip unless it was hidden. SCREEN_OFF records the screen state and pauses temporarily.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() ;

            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if ( isScreenLocked() ) {
                    return ;
                }
                screenOn = true ;

                if (pendingResume) {
                    resumePlayback();
                    pendingResume = false ;
                    Activity activity = ForegroundTracker.getInstance().getCurrentActivity() ;
                    if ( ! AppPreferences.getInstance(context).isPowerSavingTipHidden() ) {
                        PlayerLauncher.showPowerSavingTip(activity) ;
                    }
                }
            }
            else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if ( isScreenLocked() ) {
                    return ;
                }
                screenOn = true ;

                if (pendingResume) {
                    resumePlayback();
                    pendingResume = false ;
                    Activity activity = ForegroundTracker.getInstance().getCurrentActivity() ;
                    if ( ! AppPreferences.getInstance(context).isPowerSavingTipHidden() ) {
                        PlayerLauncher.showPowerSavingTip(activity) ;
                    }
                }
            }
            else if(Intent.ACTION_SCREEN_OFF.equals(action)){

                screenOn = false ;
                pauseTemporarily();

            }
        }
    };


    /**
     * Returns at once if a view exists, so receivers are registered once per creation. The
     * anonymous subclass returns false from onTouchEvent so the view never consumes touches.
     */
    private void ensurePlayerCreated(Context context) {
        if ( playerView != null) {
            return ;
        }

        playerView = new IFrameYouTubePlayerView(context.getApplicationContext()){
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        } ;

        deferredInit = ()->{
            playerView.initialize(new PlayerCallback(){
                @Override
                public void onReady() {
                    // Marks the player ready for the queue's polling. It then removes the cover: a
                    // thumbnail load still in progress is cancelled before the image is cleared.
                    ready = true ;
                    Log.e("YoutubePlayerManager", "Hide Cover image");

                    // Hide cover image
                    if ( coverTarget != null && coverTarget.getRequest() != null && coverTarget.getRequest().isRunning()) {
                        Glide.clear(coverTarget);
                    }

                    playerView.getCoverImage().setImageDrawable(null);
                    playerView.setCoverVisibility(View.GONE) ;

                    if ( onReadyAction != null) {
                        onReadyAction.run() ;
                    }
                }

                @Override
                public void onError(YouTubePlayer.PlayerError playerError) {
                    super.onError(playerError);
                    Analytics2.trackAction(context, "Online播放错误", playerError.name());
                }

                @Override
                public void onStateChange(YouTubePlayer.PlayerState playerState) {
                    // The first switch handles loading and flow. BUFFERING shows the spinner.
                    // PLAYING logs start analytics once per track, hides the spinner, and pauses
                    // again if overlay permission is not granted. ENDED hands control to the
                    // queue's end-of-track logic.
                    switch (playerState) {
                        case BUFFERING: {
                            playerView.setLoading(true);
                            break;
                        }

                        case PLAYING: {
                            if ( ! playCounted ) {
                                FirebaseEventLogger.logEvent2(context, "总播放数", null, null) ;
                                FirebaseEventLogger.logEvent2(context, "Online播放数", null, null) ;
                                Analytics2.trackEventWithFlag(context, "PlaySuccessPercent", "Online/Success", true);
                                playCounted = true ;
                            }
                            playerView.setLoading(false);
                            if (!PermissionUtils.canDrawOverlays(AppContext.getInstance().getAppContext())) {
                                pausePlayback();
                            }
                        }
                        break;

                        case ENDED: {
                            queue.onTrackEnded();
                        }
                        break;
                    }

                    // The second switch does play-time accounting. PLAYING and BUFFERING start a
                    // segment only if none is running, so a buffer-then-play sequence counts once.
                    // ENDED and PAUSED close the segment. Every state listed here also pushes the
                    // current id for the media-session refresh.
                    switch (playerState) {
                        case PLAYING:
                        case BUFFERING: {
                            Tracker current = getCurrentTrack() ;
                            if ( current != null) {
                                videoIdSubject.onNext(current.getId());
                            }
                            if ( playStartMillis == -1) {
                                playStartMillis = System.currentTimeMillis();
                            }
                        } break ;
                        case ENDED:
                        case PAUSED:{
                            Tracker current = getCurrentTrack() ;
                            if ( current != null) {
                                videoIdSubject.onNext(current.getId());
                            }
                            accumulatePlayTime();
                        } break ;
                    }
                }

                @Override
                public void onPlaybackRateChange(float playbackRate) {
                    // The rate is stored in the queue, so cueCurrentVideo and togglePlayback reuse
                    // it for later loads.
                    queue.setPlaybackRate(playbackRate);
                }

                @Override
                public void onVideoStarted(String videoId) {
                    // Each started video is added to the shuffle history, which also triggers the
                    // history write.
                    if (!screenOn) {
                        playerView.pause();
                    }
                    queue.markAsPlayed(videoId);
                }
            });

            playerView.setLoading(true);
            playerView.setListener(current -> {
                // no-op
            });
            playerView.setKeepScreenOn(true);

            deferredInit = null;
        } ;

        // Without a connection, the initialisation waits in deferredInit, and the connectivity
        // receiver runs it later. The receivers are registered either way.
        if (NetworkUtils.isNetworkConnected(context) ) {
            deferredInit.run() ;
        }

        registerReceivers() ;
    }

    /**
     * Runs on every connectivity broadcast. Losing the network, or moving off Wi-Fi with the
     * Wi-Fi-only preference on, pauses playback. Otherwise any pending initialisation is run.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkUnavailable(context)) {
                Log.d("Tracker", "No wifi connected , pause youtube play");
                pausePlayback();
            } else {
                if ( deferredInit != null)
                    deferredInit.run();
            }
        }
    };


    /**
     * Start time in milliseconds of the current playing segment. A value of -1 means no segment is
     * running.
     */
    private long playStartMillis = -1 ;
    private final SettingsStore settings = DataRepositories.getInstance().getSettings() ;
    /**
     * The stored running total in seconds, read once when the manager is created.
     */
    private long totalPlayedSeconds = settings.getLong("TotalPlayedTime", 0L) ;

    /**
     * Example: a segment started at 10,000 ms and closed at 25,500 ms lasts 15,500 ms. Integer
     * division adds 15 seconds, and the remaining 500 ms is dropped. The segment is then closed so
     * it is never counted twice.
     */
    private void accumulatePlayTime(){
        if (playStartMillis != -1) {
            long duration = System.currentTimeMillis() - playStartMillis ;
            totalPlayedSeconds += duration/1000 ;
            saveTotalPlayTime();
            playStartMillis = -1 ;
        }
    }

    /**
     * The settings write runs on an RxJava IO thread with the total stored as a string. Errors are
     * only printed.
     */
    private void saveTotalPlayTime(){
        io.reactivex.Completable.fromAction(()->{
            settings.save(android.support.v4.util.Pair.create("TotalPlayedTime", totalPlayedSeconds+""));
        }).subscribeOn(Schedulers.io()).subscribe(()->{}, (e)->ThrowableExtension.printStackTrace(e));
    }


    /**
     * Every action here is ignored while the keyguard is showing. stop maps to a plain pause, and
     * play only resumes a loaded video.
     */
    private MediaButtonHelper.MediaButtonCallback mediaCallback = new MediaButtonHelper.MediaButtonCallback() {
        @Override
        public void pausePlayback() {
            if (isScreenLocked()) {
                return ;
            }
            if (playerView == null) {
                return ;
            }
            // This pauses only when pausing on headphone detach is on and a video is playing.
            AppPreferences prefs = AppPreferences.getInstance(AppContext.getInstance().getAppContext()) ;
            if (prefs.isHeadphonePauseEnabled()) {
                if (playerView.isPlaying() ) {
                    playerView.pause() ;
                }
            }
        }

        @Override
        public void togglePlayback() {
            if (isScreenLocked()) {
                return ;
            }
            YoutubePlayerManager.this.togglePlayback() ;
        }

        @Override
        public void play() {
            if (isScreenLocked()) {
                return ;
            }
            resumePlayback();
        }

        @Override
        public void stop() {
            if (isScreenLocked()) {
                return ;
            }
            YoutubePlayerManager.this.pausePlayback();
        }

        @Override
        public void skipToNext() {
            if (isScreenLocked()) {
                return ;
            }
            playNext();
        }

        @Override
        public void skipToPrevious() {
            if (isScreenLocked()) {
                return ;
            }
            playPrevious();
        }
    } ;

    /**
     * Listens for screen and connectivity broadcasts and registers media buttons. The sleep timer
     * is re-subscribed only when release has emptied the disposables, so it is never subscribed
     * twice. debounce waits one second without a new id before refreshing the media session, so a
     * burst of state changes causes a single update.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        Context context = AppContext.getInstance().getAppContext() ;
        context.registerReceiver(screenReceiver, filter);

        mediaSession = MediaButtonHelper.getInstance(mediaCallback);
        mediaSession.register(context) ;

        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (disposables.size() == 0) {
            subscribeSleepTimer();
        }

        videoIdSubject.observeOn(Schedulers.io()).debounce(1L, TimeUnit.SECONDS).subscribe(s -> {
            updateMediaSession();
        }, e -> {
            ThrowableExtension.printStackTrace(e) ;
        });
    }

    /**
     * Unregisters only the two broadcast receivers. release frees the media buttons separately.
     */
    private void unregisterReceivers() {
        Context context = AppContext.getInstance().getAppContext();
        context.unregisterReceiver(screenReceiver) ;
        context.unregisterReceiver(connectivityReceiver) ;
    }

    /**
     * Does nothing without a view, with no loaded video, or when the network counts as
     * unavailable, including the Wi-Fi-only case. It plays only if the view is paused.
     */
    public void resumePlayback() {
        if (playerView == null) {
            return;
        }
        if (TextUtils.isEmpty(playerView.getVideoId())) {
            return ;
        }
        if (isNetworkUnavailable(AppContext.getInstance().getAppContext())) {
            return ;
        }
        if (!playerView.isPlaying()) {
            playerView.play();
        }
    }

    /**
     * Does nothing without a view or a loaded video, and pauses only if the view is playing.
     */
    public void pausePlayback() {
        if (playerView == null) {
            return;
        }
        if (TextUtils.isEmpty(playerView.getVideoId())) {
            return ;
        }
        if (playerView.isPlaying()) {
            playerView.pause();
        }
    }

    /**
     * Pausing is always allowed, but the network check guards only starting. If no video is
     * loaded, the queue's current track is loaded at the stored rate. With no current track,
     * nothing happens.
     */
    public void togglePlayback() {
        if (playerView == null) {
            return;
        }

        if ( playerView.isPlaying() ) {
            playerView.pause();
        }
        else {
            if (isNetworkUnavailable(AppContext.getInstance().getAppContext())) {
                return ;
            }

            if ( TextUtils.isEmpty(playerView.getVideoId()) ) {
                if (queue != null && queue.getCurrentTrack() != null) {
                    playerView.loadVideo(queue.getCurrentTrack().getId(), queue.getPlaybackRate()) ;
                }
                else {
                    return ;
                }
            }
            else {
                playerView.play();
            }
        }
    }

    /**
     * Every push of an id leads, after one quiet second, to a media-session refresh. Player states
     * and release feed it.
     */
    public io.reactivex.subjects.PublishSubject<String> videoIdSubject = io.reactivex.subjects.PublishSubject.create() ;
    /**
     * Holds the sleep-timer subscription. release clears it, and registerReceivers refills it when
     * it is empty.
     */
    private CompositeDisposable disposables = new CompositeDisposable() ;
}
