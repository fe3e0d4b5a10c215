/*
 * Provides one shared stream that, every 500 ms, emits MusicController.getDuration() while the
 * controller is connected and PlayerBroadcasts.isPlaying is true. Values of 0 or less are dropped.
 */
package obrelia.mp3player.utils;

import io.reactivex.Flowable;

import obrelia.mp3player.MusicController;

import java.util.concurrent.TimeUnit;

public class PlaybackTicker {
    // 已连接且正在播放时，每 500 毫秒轮询一次
    private Flowable<Long> ticker;

    private PlaybackTicker() {
        // defer together with share gives all subscribers a single interval, started by the first
        // subscriber and stopped when the last one leaves. BackpressureStrategy.LATEST keeps only
        // the newest value for a slow consumer.
        this.ticker = Flowable.defer(() -> {
            return io.reactivex.Observable.interval(500L, TimeUnit.MILLISECONDS)
                    .filter((io.reactivex.functions.Predicate<Long>) ignored -> MusicController.isConnected() && PlayerBroadcasts.isPlaying)
                    .map(tick -> MusicController.getDuration())
                    .filter((io.reactivex.functions.Predicate<Long>) position -> position > 0L)
                    .toFlowable(io.reactivex.BackpressureStrategy.LATEST);
        }).share();
    }

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * lazily and thread-safely.
     */
    private static final class InstanceHolder {
        private static final PlaybackTicker instance = new PlaybackTicker();
    }

    public static PlaybackTicker getInstance() {
        return InstanceHolder.instance;
    }

    public Flowable<Long> getTicker() {
        return ticker;
    }
}
