/*
 * Shared one-second countdown driven by runningSubject. Each start stores the seconds and pushes
 * true; switchMap drops the previous interval and starts a new one that emits the remaining
 * seconds, and reaching -1 calls stop. stop pushes false, and the running flag then filters out
 * every tick. getInstance creates the single object lazily with no locking.
 */
package obrelia.mp3player.utils;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

public class SleepTimer {
    private static SleepTimer instance;

    /**
     * Set from start's unlimited argument; not read within this class.
     */
    public boolean finishSong = false;

    private int secondsRemaining = 0;
    private boolean running;

    private io.reactivex.subjects.BehaviorSubject<Boolean> runningSubject = io.reactivex.subjects.BehaviorSubject.create();
    private Flowable<Long> countdown;

    private SleepTimer() {
        // Ticks every second while running; the timer stops itself when the remaining value reaches -1
        countdown = runningSubject
                .doOnNext(value -> {this.running = value;})
                .switchMap(value -> io.reactivex.Observable.interval(1l, TimeUnit.SECONDS)
                        .filter((io.reactivex.functions.Predicate<Long>) tick -> running)
                        .map(tick -> secondsRemaining - tick)
                        .share()
                        .repeat(1l)
                        .doOnNext(remaining -> {
                            if (remaining == -1)
                                this.stop();
                        }))
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .share();
    }

    public static SleepTimer getInstance() {
        if (instance == null)
            instance = new SleepTimer();
        return instance;
    }

    public Flowable<Long> getCountdown() {
        return countdown;
    }

    public void start(int seconds, boolean unlimited) {
        // secondsRemaining is set before the subject emits, so the new interval maps ticks from
        // the new value.
        secondsRemaining = seconds;
        finishSong = unlimited;

        runningSubject.onNext(true);
    }

    public void stop() {
        running = false;
        runningSubject.onNext(false);
    }

    public boolean isRunning() {
        return running;
    }
}
