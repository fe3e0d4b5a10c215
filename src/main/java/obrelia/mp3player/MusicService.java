/*
 * Plays a queue of song ids, which it resolves against a library map kept current from
 * DataManager, using one MediaPlayer guarded by the service's monitor. Nearly every queue or
 * playback method is synchronized, and the focus listener, the sleep timer and the binder calls
 * lock the same object. Track changes go through setTrack, which opens the item with openCurrent
 * and may then call play. Every state change ends in notifyChange, which broadcasts, updates the
 * media session and redraws the notification. The queue is saved to preferences on pauses and
 * edits, and is restored on a background thread once the library has loaded.
 */
package obrelia.mp3player;

import obrelia.mp3player.provider.FavoriteStore;
import obrelia.mp3player.provider.RecentStore;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.EqualizerPrefs;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.activities.LockScreenActivity;
import obrelia.s10.mp3player.helpers.LoopMode;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The music player. It plays the queue with a MediaPlayer in the order the LoopMode gives, runs
 * the sleep timer and the audio effects, and tells the app, the widgets, the notification and the
 * media session about every change. MusicController binds to it through IMusicService and sends
 * it the commands below as start intents.
 */
public class MusicService extends Service {

    private static final String TAG = "MusicService";

    // Commands (start intents)
    public static final String ACTION_BIND = "Bind";
    public static final String ACTION_NEXT = "obrelia.s10.mp3player.next";
    /**
     * The plain action may restart the current track instead (see RESTART_THRESHOLD); the force
     * action, used by the notification, always goes to the previous item.
     */
    public static final String ACTION_PREVIOUS = "obrelia.s10.mp3player.previous";
    public static final String ACTION_PREVIOUS_FORCE = "obrelia.s10.mp3player.previous.force";
    public static final String ACTION_TOGGLE_PAUSE = "obrelia.s10.mp3player.togglepause";
    public static final String ACTION_UI_RECREATED = "obrelia.s10.mp3player.ui_recreated";
    public static final String ACTION_STOP = "obrelia.s10.mp3player.stop";

    // Broadcasts
    public static final String PLAYSTATE_CHANGED = "obrelia.s10.mp3player.playstatechanged";
    /**
     * sendState limits every broadcast to this package and adds the current track and play flag as
     * extras. QUEUE_RELOADED follows a restored queue, and PLAYLIST_CHANGED follows a loop mode
     * change.
     */
    public static final String META_CHANGED = "obrelia.s10.mp3player.metachanged";
    public static final String QUEUE_CHANGED = "obrelia.s10.mp3player.queuechanged";
    public static final String QUEUE_RELOADED = "obrelia.s10.mp3player.queuereloaded";
    public static final String REFRESH = "obrelia.s10.mp3player.refresh";
    public static final String PLAYLIST_CHANGED = "obrelia.s10.mp3player.playlistchanged";
    /**
     * Carries the failing track's title as trackname, or null when the queued id is not in the
     * library.
     */
    public static final String TRACK_ERROR = "obrelia.s10.mp3player.trackerror";
    /**
     * Relayed from the system's user-present broadcast, again limited to this package.
     */
    public static final String USER_PRESENT = "obrelia.s10.mp3player.user_present";

    // addToQueue actions
    private static final int ENQUEUE_NEXT = 2;

    /**
     * Every startForeground and notify call uses the same id, so one notification is replaced
     * rather than stacked.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "music_playback";
    /**
     * Preferences file that keeps the queue, position, seek position, loop mode and source across
     * runs.
     */
    private static final String STATE_PREFS = "MusicService";

    /** A "previous" request later than this into the track restarts it instead. */
    private static final long RESTART_THRESHOLD = 3000;

    /**
     * One stub serves every bound client.
     */
    private final IBinder binder = new ServiceStub();
    /**
     * Main-thread handler, used to post the sleep timer's deadline.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private MediaPlayer player;
    /** True while the player holds the current track's data, prepared. */
    private boolean prepared;
    /** True while playback is meant to run (not paused, not stopped). */
    private boolean playing;

    /**
     * Song ids in play order. addToQueue keeps each id once, but setQueue and a restored queue
     * take ids as given, so removeTrack still handles repeats.
     */
    private final ArrayList<Long> queue = new ArrayList<>();
    /** Queue indexes played before, for "previous" while shuffling. */
    private final ArrayList<Integer> history = new ArrayList<>();
    /**
     * -1 means no current item; every queue edit adjusts it so it keeps pointing at the same song
     * while that song stays.
     */
    private int queuePosition = -1;
    private Song currentSong;
    private LoopMode loopMode = LoopMode.LOOP_ALL;
    /**
     * Where the queue came from, kept with the queue in the saved state.
     */
    private long sourceId = -1;
    private int sourceType;
    private String queueTitle;
    private boolean muted;
    /**
     * Set while another app holds transient focus that allows ducking; applyVolume then plays at
     * 0.2.
     */
    private boolean ducked;

    // Sleep timer: sleepAt is an elapsedRealtime deadline, 0 when off
    private long sleepAt;
    /**
     * Stop when the current track ends rather than at a set time; onTrackCompleted checks this.
     */
    private boolean sleepAtEnd;
    /**
     * Posted by setSleepTimer on the main handler. It clears the deadline before pausing, so
     * sleepRemaining reads 0 afterwards.
     */
    private final Runnable sleepAction = new Runnable() {
        @Override
        public void run() {
            synchronized (MusicService.this) {
                sleepAt = 0;
                pause();
            }
        }
    };

    /**
     * Written by the library subscription and read by findSong and reloadLibrary, possibly from
     * different threads, so it is a concurrent map.
     */
    private final Map<Long, Song> library = new ConcurrentHashMap<>();
    /**
     * Opened by the first library emission; later emissions leave it open. Lookups wait on it for
     * at most 10 s.
     */
    private final CountDownLatch libraryLoaded = new CountDownLatch(1);
    private Disposable librarySubscription;

    private MediaSessionCompat session;
    private AudioManager audioManager;
    /**
     * True only after a transient loss paused playback, so that regaining focus resumes it; a
     * permanent loss clears it.
     */
    private boolean pausedByFocusLoss;
    /**
     * Whether the last startForeground is still in effect; while it is set, updateNotification
     * keeps posting the notification.
     */
    private boolean foreground;

    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb reverb;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Takes the service lock, like every other state change.
            synchronized (MusicService.this) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // A permanent loss pauses and forgets any earlier transient pause, so a
                        // later gain does not restart playback.
                        pausedByFocusLoss = false;
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Only a running player is marked, so a gain after a loss that came while
                        // paused leaves it paused.
                        if (playing) {
                            pause();
                            pausedByFocusLoss = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        ducked = true;
                        applyVolume();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Gain always restores full volume (or zero if muted) before deciding
                        // whether to resume.
                        ducked = false;
                        applyVolume();
                        if (pausedByFocusLoss) {
                            pausedByFocusLoss = false;
                            play();
                        }
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Unplugged headphones pause playback only when the user turned that option on.
                if (AppPreferences.getInstance(context).isHeadphonePauseEnabled()) {
                    pause();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Opens the lock-screen player when the screen goes off during playback and the
                // option is on; NEW_TASK is needed to start an activity from a service.
                if (playing && AppPreferences.getInstance(context).isScreenLockPlay()) {
                    Intent lockScreen = new Intent(context, LockScreenActivity.class);
                    lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(lockScreen);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                sendBroadcast(new Intent(USER_PRESENT).setPackage(getPackageName()));
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // One MediaPlayer serves the service's whole life: openCurrent resets and reuses it for
        // every track, so the effects below stay on its audio session.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(mp -> onTrackCompleted());
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and skip to the next track.
            onPlayerError();
            return true;
        });

        session = new MediaSessionCompat(this, TAG);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next(true);
            }

            @Override
            public void onSkipToPrevious() {
                previous(false);
            }

            @Override
            public void onSeekTo(long pos) {
                seek(pos);
            }

            @Override
            public void onStop() {
                stopPlayback();
            }
        });
        // Media buttons and transport controls arrive through the callback above and take the same
        // paths as the notification commands.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ACTION_STOP);
        registerReceiver(systemReceiver, filter);

        // Needs the player's audio session id, so it runs after the player exists.
        createEffects();

        // The library is kept as an id -> song map; queue ids are looked up in it
        librarySubscription = DataManager.getInstance().getSongs()
                .subscribe(songs -> {
                    // The library is updated in place: ids that vanished are dropped, then all
                    // fresh songs are put, so a lookup never sees an empty map between emissions.
                    Map<Long, Song> fresh = new ConcurrentHashMap<>();
                    for (Song song : songs) {
                        fresh.put(song.id, song);
                    }
                    library.keySet().retainAll(fresh.keySet());
                    library.putAll(fresh);
                    // Only the first emission opens the latch. A failing stream is logged and
                    // leaves the latch closed, so lookups time out after 10 s.
                    libraryLoaded.countDown();
                }, error -> Log.e(TAG, "Library not loaded", error));

        // Runs on an io thread, because restoring first waits up to 10 s for the library.
        Schedulers.io().scheduleDirect(this::restoreQueue);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once
        goForeground();
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            Log.d(TAG, "command " + action + " from " + intent.getStringExtra("Sender"));
            switch (action) {
                case ACTION_NEXT:
                    next(true);
                    break;
                case ACTION_PREVIOUS:
                    previous(false);
                    break;
                case ACTION_PREVIOUS_FORCE:
                    previous(true);
                    break;
                case ACTION_TOGGLE_PAUSE:
                    // Decided by the playing flag rather than by asking the MediaPlayer.
                    if (playing) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case REFRESH:
                    sendState(REFRESH);
                    break;
                case ACTION_UI_RECREATED:
                    // A rebuilt screen gets both the track and the play state it missed.
                    sendState(META_CHANGED);
                    sendState(PLAYSTATE_CHANGED);
                    break;
                case ACTION_STOP:
                    stopPlayback();
                    break;
                default:
            }
        }
        if (!playing) {
            // Nothing plays: the notification stays but the service may be stopped
            stopForeground(false);
            foreground = false;
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which the check above covers.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // State is saved before the player is released, so position() can still read the seek
        // position.
        saveState();
        handler.removeCallbacks(sleepAction);
        unregisterReceiver(systemReceiver);
        if (librarySubscription != null) {
            librarySubscription.dispose();
        }
        audioManager.abandonAudioFocus(focusListener);
        session.setActive(false);
        session.release();
        releaseEffects();
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- playback

    private synchronized void play() {
        // Opens the current item first when nothing is prepared; with nothing to open, play does
        // nothing.
        if (!prepared && !openCurrent()) {
            return;
        }
        int focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Without focus, playback stays off and no change is announced.
        if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        player.start();
        playing = true;
        pausedByFocusLoss = false;
        // A track counts as played once, when it first starts, however it was put in place.
        if (playUnrecorded) {
            playUnrecorded = false;
            recordPlay(currentSong.id);
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    private synchronized void pause() {
        // Only a prepared, running player is told to pause; the playing flag is handled separately
        // below.
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        // Broadcasting and saving happen only when the flag changes, so repeated pauses stay
        // quiet.
        if (playing) {
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
            saveState();
        }
    }

    /** Pauses, turns the sleep timer off and takes the notification away. */
    private synchronized void stopPlayback() {
        pause();
        // Clearing the sleep timer here keeps a pending deadline from firing after the user
        // stopped.
        setSleepTimer(0);
        stopForeground(true);
        foreground = false;
    }

    private synchronized long position() {
        // 0 while nothing is prepared, since the player has no track position then.
        return prepared ? player.getCurrentPosition() : 0;
    }

    private synchronized long duration() {
        return prepared ? player.getDuration() : 0;
    }

    private synchronized void seek(long position) {
        if (!prepared) {
            return;
        }
        // Clamped to the track: seek(-500) goes to 0, and seek(duration + 1000) goes to the end.
        player.seekTo((int) Math.max(0, Math.min(position, duration())));
        updateSession();
    }

    private synchronized void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        // Mute wins over ducking: muted gives 0, ducked gives 0.2, otherwise 1.
        float volume = muted ? 0f : (ducked ? 0.2f : 1f);
        player.setVolume(volume, volume);
    }

    /** Loads the queue's current item into the player. False (after a trackerror) when it cannot. */
    private boolean openCurrent() {
        // Cleared first, so any failed open leaves the player idle, currentSong null and prepared
        // false.
        prepared = false;
        currentSong = null;
        player.reset();
        if (queuePosition < 0 || queuePosition >= queue.size()) {
            return false;
        }
        // findSong may block for up to 10 s while the library has not loaded yet.
        Song song = findSong(queue.get(queuePosition));
        if (song == null) {
            sendTrackError(null);
            return false;
        }
        currentSong = song;
        try {
            player.setDataSource(song.path);
            // prepare is synchronous, so the track is ready and its duration known when this
            // returns.
            player.prepare();
            prepared = true;
            // Each prepared track gets the current mute and duck volume.
            applyVolume();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + song.path, e);
            player.reset();
            sendTrackError(song.title);
            return false;
        }
    }

    /** The current track was opened and has not started playing since. */
    private boolean playUnrecorded;

    /** Feeds "Recently played" and "Top tracks" with a song that starts playing. */
    private void recordPlay(long songId) {
        // The application context is captured because the work runs later on a background
        // executor.
        Context context = getApplicationContext();
        BackgroundExecutor.execute(() -> {
            RecentStore.getInstance().addSongId(context, songId);
            FavoriteStore.getInstance().bumpSongCount(context, songId);
        });
    }

    /** Makes index the current item; plays it when play is set, otherwise leaves it paused. */
    private void setTrack(int index, boolean play) {
        // Remembered so that a running player which is not restarted is announced as stopped.
        boolean wasPlaying = playing;
        queuePosition = index;
        boolean opened = openCurrent();
        // Only a track that opened can be recorded, and only once, by the first play after this.
        playUnrecorded = opened;
        notifyChange(META_CHANGED);
        if (opened && play) {
            play();
        } else if (wasPlaying) {
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
        saveState();
    }

    private synchronized void next(boolean fromUser) {
        // fromUser lets a skip go past LOOP_ONE and past the end of a LOOP_NONE queue.
        int index = nextIndex(fromUser);
        if (index < 0) {
            // End of the queue without looping: stop at the start of the first item
            if (!queue.isEmpty()) {
                setTrack(0, false);
            }
            return;
        }
        // History records the item being left, for shuffle's previous; replaying the same index,
        // as LOOP_ONE does, adds nothing.
        if (queuePosition >= 0 && index != queuePosition) {
            history.add(queuePosition);
        }
        setTrack(index, true);
    }

    private synchronized void previous(boolean force) {
        if (queue.isEmpty()) {
            return;
        }
        // A track 4.5 s in restarts; at 2 s it goes to the previous item. Force skips this check.
        if (!force && position() > RESTART_THRESHOLD) {
            seek(0);
            return;
        }
        int index;
        if (loopMode == LoopMode.SHUFFLE_ALL && !history.isEmpty()) {
            // In shuffle, the last item left is taken back from history, clamped to the queue's
            // end.
            index = history.remove(history.size() - 1);
            if (index >= queue.size()) {
                index = queue.size() - 1;
            }
        } else {
            // Otherwise one step back, wrapping from the first item to the last.
            index = queuePosition - 1;
            if (index < 0) {
                index = queue.size() - 1;
            }
        }
        setTrack(index, true);
    }

    /** Index that plays after the current one, -1 when the queue ends here. */
    private int nextIndex(boolean fromUser) {
        // For a four-item queue at index 3: LOOP_ALL gives 0; LOOP_NONE gives -1 at a track's end
        // but 0 for a user skip; LOOP_ONE repeats 3 only at a track's end.
        int size = queue.size();
        if (size == 0) {
            return -1;
        }
        if (loopMode == LoopMode.LOOP_ONE && !fromUser && queuePosition >= 0) {
            return queuePosition;
        }
        if (loopMode == LoopMode.SHUFFLE_ALL) {
            if (size == 1) {
                return 0;
            }
            int index;
            // Redraws until the index differs from the current one. With two or more items this
            // ends, and with no current item (-1) the first draw is kept.
            do {
                index = random.nextInt(size);
            } while (index == queuePosition);
            return index;
        }
        if (queuePosition + 1 < size) {
            return queuePosition + 1;
        }
        if (loopMode == LoopMode.LOOP_NONE && !fromUser) {
            return -1;
        }
        return 0;
    }

    private synchronized void onTrackCompleted() {
        if (sleepAtEnd) {
            // The sleep timer was set to the end of this song
            sleepAtEnd = false;
            // The sleep ends the run: playing is cleared directly, since the player has already
            // stopped by itself, and the track is rewound to its start.
            playing = false;
            if (prepared) {
                player.seekTo(0);
            }
            notifyChange(PLAYSTATE_CHANGED);
            saveState();
            return;
        }
        next(false);
    }

    private synchronized void onPlayerError() {
        // Errors drop the prepared state, so the next play reopens the current item from the
        // start.
        prepared = false;
        playing = false;
        player.reset();
        sendTrackError(currentSong != null ? currentSong.title : null);
        notifyChange(PLAYSTATE_CHANGED);
    }

    private synchronized long nextTrackId() {
        if (queue.isEmpty()) {
            return -1;
        }
        // A shuffle pick is random and not known in advance, so no next id is given then; calling
        // nextIndex would also draw from the random generator.
        int index = loopMode == LoopMode.SHUFFLE_ALL ? -1 : nextIndex(false);
        return index >= 0 ? queue.get(index) : -1;
    }

    // ---------------------------------------------------------------- queue

    private synchronized void setQueue(long[] ids, int position, long sourceId, int sourceType) {
        queue.clear();
        for (long id : ids) {
            queue.add(id);
        }
        // History indexes refer to the old queue, so they go.
        history.clear();
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        // Example: position 7 in a five-item queue falls back just as -1 does.
        if (position < 0 || position >= queue.size()) {
            position = loopMode == LoopMode.SHUFFLE_ALL && !queue.isEmpty() ? random.nextInt(queue.size()) : 0;
        }
        // QUEUE_CHANGED goes out before setTrack's META_CHANGED; the new item is loaded paused and
        // does not start by itself.
        notifyChange(QUEUE_CHANGED);
        setTrack(queue.isEmpty() ? -1 : position, false);
    }

    private synchronized void addToQueue(long[] ids, int action, long sourceId, int sourceType) {
        // Adding to an empty queue behaves like setQueue starting at the first id.
        if (queue.isEmpty()) {
            setQueue(ids, 0, sourceId, sourceType);
            return;
        }
        // ENQUEUE_NEXT inserts after the current item; every other action appends.
        int at = action == ENQUEUE_NEXT ? queuePosition + 1 : queue.size();
        for (long id : ids) {
            // The queue holds each song once (the queue page shows one row per song): a song
            // already in it is moved to the place instead of added twice; the playing one stays.
            int from = queue.indexOf(id);
            if (from < 0) {
                queue.add(at++, id);
            } else if (from != queuePosition) {
                // Trace: queue A B C D with A current, enqueue next D then E. at is 1, so D moves
                // from 3 to 1 and at becomes 2; then E is inserted at 2, giving A D E B C. An item
                // before at moves to at - 1, because removing it shifts the target down.
                moveQueueItem(from, from < at ? at - 1 : at++);
            }
        }
        notifyChange(QUEUE_CHANGED);
        saveState();
    }

    private synchronized void moveQueueItem(int from, int to) {
        // Out-of-range indexes and a move onto itself are ignored without a broadcast.
        if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size() || from == to) {
            return;
        }
        queue.add(to, queue.remove(from));
        // The current index follows its song: moving 1 to 4 with 3 current makes it 2; moving 5 to
        // 1 with 3 current makes it 4.
        if (queuePosition == from) {
            queuePosition = to;
        } else if (from < queuePosition && to >= queuePosition) {
            queuePosition--;
        } else if (from > queuePosition && to <= queuePosition) {
            queuePosition++;
        }
        // Any move shifts indexes, so the shuffle history is dropped.
        history.clear();
        notifyChange(QUEUE_CHANGED);
        saveState();
    }

    /** Removes the items from first to last (inclusive) and returns how many went. */
    private synchronized int removeRange(int first, int last) {
        // Bounds are clamped: removing 3..9 from a five-item queue removes 3..4 and returns 2;
        // first past last removes nothing.
        if (first < 0) {
            first = 0;
        }
        if (last >= queue.size()) {
            last = queue.size() - 1;
        }
        if (first > last) {
            return 0;
        }
        boolean currentRemoved = queuePosition >= first && queuePosition <= last;
        int removed = last - first + 1;
        queue.subList(first, last + 1).clear();
        // Items after the range slide down: with 5 items, 4 current and 1..2 removed, the current
        // index becomes 2.
        if (queuePosition > last) {
            queuePosition -= removed;
        }
        // If the current item was inside the range, first now holds the item that followed the
        // range.
        afterRemoval(currentRemoved, first);
        return removed;
    }

    /** Removes every occurrence of the track and returns how many went. */
    private synchronized int removeTrack(long id) {
        int removed = 0;
        boolean currentRemoved = false;
        int newPosition = queuePosition;
        // Walks backwards so removals do not shift indexes still to be visited; each removal
        // before the current item moves it down one. Queue A B A C with C current and A removed:
        // indexes 2 and 0 go, and the current index becomes 1.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i) == id) {
                queue.remove(i);
                removed++;
                if (i < newPosition) {
                    newPosition--;
                } else if (i == newPosition) {
                    currentRemoved = true;
                }
            }
        }
        if (removed > 0) {
            queuePosition = newPosition;
            afterRemoval(currentRemoved, newPosition);
        }
        return removed;
    }

    /**
     * Shared tail of both removals; replacement is the index that becomes current if the current
     * item went.
     */
    private void afterRemoval(boolean currentRemoved, int replacement) {
        history.clear();
        notifyChange(QUEUE_CHANGED);
        if (currentRemoved) {
            if (queue.isEmpty()) {
                // An emptied queue leaves no current item: openCurrent with -1 just clears the
                // player and currentSong.
                queuePosition = -1;
                boolean wasPlaying = playing;
                playing = false;
                openCurrent();
                notifyChange(META_CHANGED);
                if (wasPlaying) {
                    notifyChange(PLAYSTATE_CHANGED);
                }
            } else {
                // The replacement keeps the old play state and falls back to the last item when it
                // ran past the end.
                setTrack(Math.min(replacement, queue.size() - 1), playing);
            }
        }
        saveState();
    }

    /** Drops the queue items that the library no longer has. */
    private synchronized void reloadLibrary() {
        // Gives up without changes if the library has not loaded within 10 s; the wait happens
        // under the service lock.
        if (!waitForLibrary()) {
            return;
        }
        // Missing ids are gathered first, once each, because removeTrack edits the queue being
        // walked.
        ArrayList<Long> missing = new ArrayList<>();
        for (Long id : queue) {
            if (!library.containsKey(id) && !missing.contains(id)) {
                missing.add(id);
            }
        }
        for (Long id : missing) {
            removeTrack(id);
        }
    }

    private synchronized void setLoopMode(int ordinal) {
        // An invalid ordinal becomes LOOP_ALL. cycleLoopMode relies on this: the last mode plus
        // one equals MAX and wraps.
        if (ordinal < 0 || ordinal >= LoopMode.MAX.ordinal()) {
            ordinal = LoopMode.LOOP_ALL.ordinal();
        }
        loopMode = LoopMode.values()[ordinal];
        // A new mode starts a fresh shuffle history.
        history.clear();
        notifyChange(PLAYLIST_CHANGED);
        saveState();
    }

    private synchronized void cycleLoopMode() {
        setLoopMode(loopMode.ordinal() + 1);
    }

    private synchronized long[] queueIds() {
        // A copy, so callers cannot change the queue through it.
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue.get(i);
        }
        return ids;
    }

    private synchronized long currentId() {
        return currentSong != null ? currentSong.id : -1;
    }

    // ---------------------------------------------------------------- library

    private boolean waitForLibrary() {
        try {
            // True when the library arrived in time; a timeout or an interrupt returns false.
            return libraryLoaded.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private Song findSong(long id) {
        Song song = library.get(id);
        // Waits only while the library has never loaded; after that, an unknown id returns null at
        // once.
        if (song == null && libraryLoaded.getCount() > 0 && waitForLibrary()) {
            song = library.get(id);
        }
        return song;
    }

    /** Picks up edited tags of the current track. */
    private synchronized void refreshCurrentSong() {
        if (currentSong == null) {
            return;
        }
        // Takes the library's newer copy of the song if it still has one, then redraws the session
        // and notification without broadcasting.
        Song song = library.get(currentSong.id);
        if (song != null) {
            currentSong = song;
        }
        updateSession();
        updateNotification();
    }

    // ---------------------------------------------------------------- sleep timer

    private synchronized void setSleepTimer(long millis) {
        // Any earlier timer is cancelled first, so each call replaces the last.
        handler.removeCallbacks(sleepAction);
        sleepAt = 0;
        sleepAtEnd = false;
        if (millis == -1) {
            sleepAtEnd = true;
        } else if (millis > 0) {
            // The deadline is kept in elapsedRealtime so sleepRemaining can count down; the
            // handler does the actual firing.
            sleepAt = SystemClock.elapsedRealtime() + millis;
            handler.postDelayed(sleepAction, millis);
        }
    }

    private synchronized long sleepRemaining() {
        if (sleepAtEnd) {
            // For stop-at-end, the time left is what remains of the track: a 180000 ms track at
            // 60000 ms gives 120000.
            return Math.max(0, duration() - position());
        }
        if (sleepAt > 0) {
            return Math.max(0, sleepAt - SystemClock.elapsedRealtime());
        }
        return 0;
    }

    // ---------------------------------------------------------------- state

    private void saveState() {
        // Ids are saved as one comma-joined string, which restoreSavedQueue splits again.
        StringBuilder ids = new StringBuilder();
        for (Long id : queue) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        // apply writes in the background; the sleep timer, mute and effects are not part of this
        // state.
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit()
                .putString("queue", ids.toString())
                .putInt("position", queuePosition)
                .putLong("seekpos", position())
                .putInt("loopmode", loopMode.ordinal())
                .putLong("source_id", sourceId)
                .putInt("source_type", sourceType)
                .apply();
    }

    /** Brings back the queue of the last run, paused where it was. */
    private void restoreQueue() {
        // Waits for the library without holding the player
        waitForLibrary();
        synchronized (this) {
            // Taking the lock only after the wait lets a queue set during the wait win over the
            // saved one.
            restoreSavedQueue();
        }
    }

    private void restoreSavedQueue() {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        // The loop mode is restored even when the queue is not.
        int mode = prefs.getInt("loopmode", LoopMode.LOOP_ALL.ordinal());
        if (mode >= 0 && mode < LoopMode.MAX.ordinal()) {
            loopMode = LoopMode.values()[mode];
        }
        // A queue set before this ran wins over the saved one
        if (!queue.isEmpty()) {
            return;
        }
        String saved = prefs.getString("queue", "");
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        // Entries that do not parse are skipped one by one.
        for (String id : saved.split(",")) {
            try {
                queue.add(Long.parseLong(id));
            } catch (NumberFormatException ignored) {
            }
        }
        sourceId = prefs.getLong("source_id", -1);
        sourceType = prefs.getInt("source_type", 0);
        int position = prefs.getInt("position", 0);
        // A saved position outside the restored queue becomes 0.
        queuePosition = position >= 0 && position < queue.size() ? position : 0;
        // Restored paused: the player opens at the saved seek position but is not started.
        if (openCurrent()) {
            player.seekTo((int) prefs.getLong("seekpos", 0));
        }
        notifyChange(QUEUE_RELOADED);
        notifyChange(META_CHANGED);
    }

    // ---------------------------------------------------------------- telling others

    private void notifyChange(String what) {
        // Every state change ends here: broadcast, media session, then notification, each reading
        // the current fields.
        sendState(what);
        updateSession();
        updateNotification();
    }

    /** Broadcasts an action with the current track and play state as extras. */
    private void sendState(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        // currentSong is read once, so all extras describe the same song.
        Song song = currentSong;
        if (song != null) {
            intent.putExtra("id", song.id);
            intent.putExtra("song", (Parcelable) song);
            intent.putExtra("track", song.title);
            intent.putExtra("artist", song.artistName);
            intent.putExtra("album", song.albumName);
            intent.putExtra("albumid", song.albumId);
            intent.putExtra("path", song.path);
        } else {
            // With no song, only id -1 and the play flag are sent.
            intent.putExtra("id", -1L);
        }
        intent.putExtra("playing", playing);
        sendBroadcast(intent);
    }

    private void sendTrackError(String trackName) {
        Intent intent = new Intent(TRACK_ERROR);
        intent.setPackage(getPackageName());
        intent.putExtra("trackname", trackName);
        sendBroadcast(intent);
    }

    private void updateSession() {
        Song song = currentSong;
        // Playing, paused with a loaded song, or none; the speed is 1 only while playing.
        int state = playing ? PlaybackStateCompat.STATE_PLAYING
                : (song != null ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_NONE);
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(state, position(), playing ? 1f : 0f)
                .build());
        // Metadata changes only while a song is loaded; the track number is 1-based, from
        // queuePosition + 1.
        if (song != null) {
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artistName)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.albumName)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration())
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, queuePosition + 1)
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, queue.size())
                    .build());
        }
        if (queueTitle != null) {
            session.setQueueTitle(queueTitle);
        }
    }

    private void goForeground() {
        // startForeground also replaces the visible notification with a fresh one.
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    private void updateNotification() {
        // While playing, the service is kept in the foreground. Otherwise the notification is only
        // redrawn, and only if one is showing or a song is loaded.
        if (playing) {
            goForeground();
        } else if (foreground || currentSong != null) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // Channels exist from Android O; this one is created once, at low importance, when first
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.now_playing), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Song song = currentSong;
        // Tapping the notification opens the now-playing screen.
        PendingIntent content = PendingIntent.getActivity(this, 0, NavigationHelper.nowPlayingIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? R.drawable.icon_play_vector : R.drawable.icon_pause_vector)
                .setContentTitle(song != null ? song.title : getString(R.string.app_name))
                .setContentText(song != null ? song.artistName : null)
                .setSubText(song != null ? song.albumName : null)
                .setContentIntent(content)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(R.drawable.icon_pre_vector, getString(R.string.play_action_previous), command(ACTION_PREVIOUS_FORCE, 1))
                .addAction(playing ? R.drawable.icon_pause_vector : R.drawable.icon_play_vector,
                        getString(playing ? R.string.play_action_pause : R.string.play_action_play), command(ACTION_TOGGLE_PAUSE, 2))
                .addAction(R.drawable.icon_next_vector, getString(R.string.play_action_next), command(ACTION_NEXT, 3))
                .setDeleteIntent(command(ACTION_STOP, 4))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        // Album art becomes the large icon when the media store has it; any failure leaves it out.
        Bitmap art = song != null ? loadAlbumArt(song.albumId) : null;
        if (art != null) {
            builder.setLargeIcon(art);
        }
        return builder.build();
    }

    private PendingIntent command(String action, int requestCode) {
        // Each command has its own request code and action, so the four PendingIntents stay
        // separate; Sender tags the log line in onStartCommand.
        Intent intent = new Intent(this, MusicService.class).setAction(action).putExtra("Sender", "Notification");
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Bitmap loadAlbumArt(long albumId) {
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- audio effects

    private void createEffects() {
        int sessionId = player.getAudioSessionId();
        EqualizerPrefs prefs = EqualizerPrefs.getInstance(this);
        try {
            // Priority 0 on the player's session. Each effect is optional, so one missing on this
            // device leaves the rest working.
            equalizer = new Equalizer(0, sessionId);
            // Tells the equalizer screen what this device offers
            prefs.readFrom(equalizer);
        } catch (RuntimeException e) {
            Log.e(TAG, "No equalizer", e);
            equalizer = null;
        }
        try {
            bassBoost = new BassBoost(0, sessionId);
        } catch (RuntimeException e) {
            bassBoost = null;
        }
        try {
            virtualizer = new Virtualizer(0, sessionId);
        } catch (RuntimeException e) {
            virtualizer = null;
        }
        try {
            reverb = new PresetReverb(0, sessionId);
        } catch (RuntimeException e) {
            reverb = null;
        }
        // Saved settings are applied once all effects exist.
        applyEffectsEnabled();
    }

    private void releaseEffects() {
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        if (reverb != null) reverb.release();
    }

    /** Applies the on/off switch and with it every effect's setting. */
    private synchronized void applyEffectsEnabled() {
        // The master switch is read inside each apply method, so this just runs all four.
        applyBands();
        applyReverb();
        applyBassBoost();
        applyVirtualizer();
    }

    private synchronized void applyBands() {
        if (equalizer == null) {
            return;
        }
        EqualizerPrefs prefs = EqualizerPrefs.getInstance(this);
        try {
            equalizer.setEnabled(prefs.isEnabled());
            int preset = prefs.getSelectedPreset();
            // 0 is the user's own bands, n is the device preset n - 1
            String levels = preset < 1 ? prefs.getCustomBands() : prefs.getPresetBands(preset - 1);
            // Stored levels win; with none, a device preset is used by its number. Levels beyond
            // the device's band count are ignored, and bands without a level keep their own. A
            // level that does not parse ends the loop in the catch, after the earlier bands were
            // set.
            if (!TextUtils.isEmpty(levels)) {
                String[] split = levels.split(";");
                short bands = equalizer.getNumberOfBands();
                for (short i = 0; i < bands && i < split.length; i++) {
                    equalizer.setBandLevel(i, (short) Integer.parseInt(split[i].trim()));
                }
            } else if (preset >= 1 && preset - 1 < equalizer.getNumberOfPresets()) {
                equalizer.usePreset((short) (preset - 1));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Equalizer not applied", e);
        }
    }

    private synchronized void applyReverb() {
        if (reverb == null) {
            return;
        }
        EqualizerPrefs prefs = EqualizerPrefs.getInstance(this);
        try {
            int preset = prefs.getReverbPreset();
            // Preset 0 leaves reverb off even with the master switch on.
            reverb.setPreset((short) preset);
            reverb.setEnabled(prefs.isEnabled() && preset > 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "Reverb not applied", e);
        }
    }

    private synchronized void applyBassBoost() {
        if (bassBoost == null) {
            return;
        }
        EqualizerPrefs prefs = EqualizerPrefs.getInstance(this);
        try {
            // Strength is clamped to 0..1000, so 1500 becomes 1000; 0 switches the boost off.
            int strength = Math.max(0, Math.min(1000, prefs.getBassBoost()));
            bassBoost.setStrength((short) strength);
            bassBoost.setEnabled(prefs.isEnabled() && strength > 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "Bass boost not applied", e);
        }
    }

    private synchronized void applyVirtualizer() {
        if (virtualizer == null) {
            return;
        }
        EqualizerPrefs prefs = EqualizerPrefs.getInstance(this);
        try {
            // Same clamping and switching as bass boost.
            int strength = Math.max(0, Math.min(1000, prefs.getVirtualizer()));
            virtualizer.setStrength((short) strength);
            virtualizer.setEnabled(prefs.isEnabled() && strength > 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "Virtualizer not applied", e);
        }
    }

    // ---------------------------------------------------------------- binder

    /**
     * Maps the interface's method names onto the jobs MusicController uses them for (see
     * IMusicService).
     */
    private final class ServiceStub extends IMusicService.Stub {

        @Override
        public void next() {
            MusicService.this.next(true);
        }

        @Override
        public boolean isPlaying() {
            // Read without the lock, as a single flag.
            return playing;
        }

        @Override
        public void pause() {
            MusicService.this.pause();
        }

        @Override
        public void play() {
            MusicService.this.play();
        }

        @Override
        public int getLoopMode() {
            return loopMode.ordinal();
        }

        @Override
        public void cycleLoopMode() {
            MusicService.this.cycleLoopMode();
        }

        @Override
        public long getPosition() {
            return position();
        }

        @Override
        public long[] getQueueIds() {
            return queueIds();
        }

        @Override
        public int getQueuePosition() {
            synchronized (MusicService.this) {
                return queuePosition;
            }
        }

        @Override
        public void playTrackAt(int index) {
            // Checked and applied under one lock, so the queue cannot change between the bounds
            // check and setTrack.
            synchronized (MusicService.this) {
                if (index < 0 || index >= queue.size()) {
                    return;
                }
                if (queuePosition >= 0) {
                    history.add(queuePosition);
                }
                setTrack(index, true);
            }
        }

        @Override
        public void refresh() {
            // The widgets call this to be drawn again
            sendState(REFRESH);
            // Unlike notifyChange, this leaves the media session alone.
            updateNotification();
        }

        @Override
        public int removeTrack(long id) {
            return MusicService.this.removeTrack(id);
        }

        @Override
        public void moveQueueItem(int from, int to) {
            MusicService.this.moveQueueItem(from, to);
        }

        @Override
        public void setLoopMode(int loopMode) {
            MusicService.this.setLoopMode(loopMode);
        }

        @Override
        public long getCurrentId() {
            return currentId();
        }

        @Override
        public void setQueue(long[] ids, int position, long sourceId, int sourceType) {
            MusicService.this.setQueue(ids, position, sourceId, sourceType);
        }

        @Override
        public void addToQueue(long[] ids, int action, long sourceId, int sourceType) {
            MusicService.this.addToQueue(ids, action, sourceId, sourceType);
        }

        @Override
        public void seekTo(long position) {
            seek(position);
        }

        @Override
        public int removeTracks(int first, int last) {
            return removeRange(first, last);
        }

        @Override
        public void setQueueTitle(String title) {
            synchronized (MusicService.this) {
                queueTitle = title;
                updateSession();
            }
        }

        @Override
        public void setSleepTimer(long millis) {
            MusicService.this.setSleepTimer(millis);
        }

        @Override
        public long getSleepTimeLeft() {
            return sleepRemaining();
        }

        @Override
        public long getNextTrackId() {
            return nextTrackId();
        }

        @Override
        public void setMute(boolean muted) {
            setMuted(muted);
        }

        @Override
        public void refreshCurrentTrack() {
            refreshCurrentSong();
        }

        @Override
        public void applyEffectsEnabled() {
            MusicService.this.applyEffectsEnabled();
        }

        @Override
        public void applyBands() {
            MusicService.this.applyBands();
        }

        @Override
        public void applyReverb() {
            MusicService.this.applyReverb();
        }

        @Override
        public void applyBassBoost() {
            MusicService.this.applyBassBoost();
        }

        @Override
        public void applyVirtualizer() {
            MusicService.this.applyVirtualizer();
        }

        @Override
        public void reloadLibrary() {
            MusicService.this.reloadLibrary();
        }
    }
}
