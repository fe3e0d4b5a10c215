package obrelia.mp3player.utils;

import a.b.f_2;

import obrelia.mp3player.MusicController;

import java.util.concurrent.TimeUnit;

/**
 * One shared ticker, created on the first getInstance call through InstanceHolder class
 * initialization.
 */
public class PlaybackTicker {
    // 已连接且正在播放时，每 500 毫秒轮询一次
    private f_2<Long> ticker;

    private PlaybackTicker() {
        this.ticker = f_2.a(() -> {
            // Ticks pass only while connected and playing. Values of 0 or less from getDuration
            // are dropped.
            return a.b.m.a(500L, TimeUnit.MILLISECONDS)
                    .a((a.b.e.j<Long>) ignored -> MusicController.isConnected() && PlaybackState.isPlaying)
                    .e(tick -> MusicController.getDuration())
                    .a((a.b.e.j<Long>) position -> position > 0L)
                    .a(a.b.a_2.LATEST);
        }).g();
    }

    private static final class InstanceHolder {
        private static final PlaybackTicker instance = new PlaybackTicker();
    }

    public static PlaybackTicker getInstance() {
        return InstanceHolder.instance;
    }

    public f_2<Long> getTicker() {
        return ticker;
    }
}
