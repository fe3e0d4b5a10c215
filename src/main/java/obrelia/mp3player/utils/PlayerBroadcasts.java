/*
 * Holds app-wide static playback state and RxJava subjects, and turns player broadcasts into
 * updates of them. registerBroadcastReceivers sets up three subscriptions once. The first takes
 * the player's system broadcasts, updates song id, play state and current song, and republishes
 * every intent on intentSubject. A local player-type broadcast switches between the internal and
 * YouTube players and carries the sleep timer across. A system broadcast of the same action resets
 * the stored player type to 0 and re-sends the action locally, which feeds the second
 * subscription.
 */
package obrelia.mp3player.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.ads.AdPlacement;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerBroadcasts {
    /**
     * Integer.MIN_VALUE until the first metachanged or playstatechanged broadcast with extras
     * arrives.
     */
    public static int songId = Integer.MIN_VALUE;
    public static boolean isPlaying = false;

    public static int rewardSkinId = 0;
    public static boolean queueReloaded;

    public static int currentTab = 0;

    public static Song currentSong;

    public static String lastStatus;
    public static List<String> pendingPaths;

    public static final Map<Long, Long> coverChangeTimes = new HashMap<>();

    public static PublishSubject<android.support.v4.util.Pair<Integer, Boolean>> playingStateSubject = PublishSubject.create();
    public static PublishSubject<Intent> intentSubject = PublishSubject.create();
    /**
     * BehaviorSubject replays the latest song to each new subscriber, while the PublishSubjects
     * here only deliver events sent after subscribing.
     */
    public static BehaviorSubject<Song> songSubject = BehaviorSubject.create();
    public static PublishSubject<Float> panelSlideSubject = PublishSubject.create();
    public static PublishSubject<android.support.v4.util.Pair<Boolean, Boolean>> scanFilterSubject = PublishSubject.create();
    public static PublishSubject<AdPlacement> adReadySubject = PublishSubject.create();
    public static PublishSubject<DeleteRequest> playerEventSubject = PublishSubject.create();

    public static PublishSubject<Boolean> albumArtChangedSubject = PublishSubject.create();
    public static PublishSubject<Boolean> songCoverChangedSubject = PublishSubject.create();
    public static PublishSubject<Boolean> repeatModeChangedSubject = PublishSubject.create();

    /**
     * Gates the local player-type handler below: while false, local switch broadcasts are dropped.
     */
    public static boolean playerTypeListening;

    private static boolean receiversRegistered;

    @SuppressLint("CheckResult")
    public static void registerBroadcastReceivers() {
        // Stops repeated calls from adding duplicate subscriptions; the flag is set only after all
        // three are in place.
        if (receiversRegistered) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("obrelia.s10.mp3player.playstatechanged");
        filter.addAction("obrelia.s10.mp3player.metachanged");
        filter.addAction("obrelia.s10.mp3player.refresh");
        filter.addAction("obrelia.s10.mp3player.playlistchanged");
        filter.addAction("obrelia.s10.mp3player.trackerror");
        filter.addAction("obrelia.s10.mp3player.queuechanged");
        filter.addAction("obrelia.s10.mp3player.queuereloaded");

        Context context = AppContext.getInstance().getAppContext();

        // LATEST backpressure keeps only the newest pending intent when the main thread falls
        // behind.
        com.cantrowitz.rxbroadcast.RxBroadcast.fromBroadcast(AppContext.getInstance().getAppContext(), filter)
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Intent intent) -> {
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();

                    if ("obrelia.s10.mp3player.metachanged".equals(action) || "obrelia.s10.mp3player.playstatechanged".equals(action)) {
                        if (bundle != null) {
                            // Each of the two Completables runs on its own new thread, so the
                            // state update and the song update can finish in either order. The
                            // "id" extra is read as a long and cast to int.
                            io.reactivex.Completable.fromAction(() -> {
                                songId = (int) bundle.getLong("id");
                                isPlaying = bundle.getBoolean("playing");
                                android.support.v4.util.Pair<Integer, Boolean> stateValue = android.support.v4.util.Pair.create(songId, isPlaying);
                                playingStateSubject.onNext(stateValue);
                            }).subscribeOn(Schedulers.newThread()).subscribe(() -> {
                            }, ThrowableExtension::printStackTrace);

                            io.reactivex.Completable.fromAction(() -> {
                                Song song = bundle.getParcelable("song");
                                // When the broadcast carries no song, currentSong and songSubject
                                // keep their previous value.
                                if (song == null) return;
                                currentSong = song;
                                songSubject.onNext(song);
                            }).subscribeOn(Schedulers.newThread()).subscribe(() -> {
                            }, ThrowableExtension::printStackTrace);
                        }
                    } else if ("obrelia.s10.mp3player.queuereloaded".equals(action)) {
                        queueReloaded = true;
                        // The library is reloaded only when the stored player type is 0, and on
                        // the background executor instead of the main thread.
                        if (AppPreferences.getInstance(context).getPlayerType() == 0) {

                            BackgroundExecutor.execute(() -> MusicController.reloadLibrary());
                        }
                    }
                    // Every matching intent, including those handled above, is republished for
                    // other listeners.
                    intentSubject.onNext(intent);
                }, e -> Logger.error("Session", "PlayerPresenter: Error sending broadcast", e));

        // Switching back to the internal player stops the YouTube player; switching away stops local playback
        com.cantrowitz.rxbroadcast.RxBroadcast.fromLocalBroadcast(context, new IntentFilter("obrelia.s10.mp3player.player_type_change"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    if (!playerTypeListening) return;

                    // Type 0: closes an active YouTube player view, pauses and releases that
                    // player, and if the sleep timer runs, takes its current remaining value (-1
                    // if the countdown ends without emitting) and hands it to MusicController in
                    // milliseconds, e.g. 120 becomes 120000, before restarting the shared timer at
                    // 3 seconds.
                    if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                        if (YoutubePlayerManager.getInstance().getPlayerView(context).isActive()) {
                            YoutubePlayerManager.getInstance().getPlayerView(context).close();
                        }
                        PlayerLauncher.pausePlayback(context);
                        YoutubePlayerManager.getInstance().release();
                        if (SleepTimer.getInstance().isRunning()) {
                            SleepTimer.getInstance().getCountdown()
                                    .first(-1L)
                                    .observeOn(Schedulers.single())
                                    .subscribe(time -> {
                                        MusicController.setSleepTimer(time * 1000);
                                        SleepTimer.getInstance().start(3, false);
                                    }, ThrowableExtension::printStackTrace);
                        }
                    } else {
                        // Any other type: reads the internal player's remaining sleep time,
                        // broadcasts stop inside this package, then restarts the shared timer in
                        // whole seconds, e.g. 90500 ms gives 90; under 1000 ms gives 0 and the
                        // timer is not started.
                        io.reactivex.Single.fromCallable(() -> {
                            long time = MusicController.getSleepTimeLeft();
                            Intent stopIntent = new Intent("obrelia.s10.mp3player.stop");
                            stopIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(stopIntent);
                            return time;
                        }).subscribeOn(Schedulers.io()).subscribe(time -> {
                            int seconds = (int) (time / 1000);
                            if (seconds > 0) SleepTimer.getInstance().start(seconds, false);
                        }, ThrowableExtension::printStackTrace);
                    }
                }, e -> ThrowableExtension.printStackTrace(e));

        com.cantrowitz.rxbroadcast.RxBroadcast.fromBroadcast(context, new IntentFilter("obrelia.s10.mp3player.player_type_change"))
                .observeOn(Schedulers.newThread())
                .subscribe((Intent intent) -> {
                    // Only acts when the type is not already 0; it stores 0 and re-sends the
                    // action locally, so the local handler takes its type-0 branch, provided
                    // playerTypeListening is true.
                    if (AppPreferences.getInstance(context).getPlayerType() != 0) {
                        AppPreferences.getInstance(context).setPlayerType(0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("obrelia.s10.mp3player.player_type_change"));
                    }
                }, (io.reactivex.functions.Consumer<Throwable>) ThrowableExtension::printStackTrace);

        receiversRegistered = true;
    }
}
