package obrelia.mp3player.utils;

import a.b.f_2;

import java.util.concurrent.TimeUnit;

public class SleepTimer {
    private static SleepTimer instance;

    public boolean finishSong = false;

    private int minutesRemaining = 0;
    private boolean running;

    private a.b.j.a_2<Boolean> runningSubject = a.b.j.a_2.a();
    private f_2<Long> countdown;

    private SleepTimer() {
        // Ticks every second while running; the timer stops itself when the remaining value reaches -1
        countdown = runningSubject
                .b(value -> {this.running = value;})
                .f(value -> a.b.m.a(1l, TimeUnit.SECONDS)
                        .a((a.b.e.j<Long>) tick -> running)
                        .e(tick -> minutesRemaining - tick)
                        .g()
                        .a(1l)
                        .b(remaining -> {
                            // Stops after the 0 value has gone out, so subscribers see 0 before
                            // the timer ends.
                            if (remaining == -1)
                                this.stop();
                        }))
                .a(a.b.a_2.LATEST)
                .g();
    }

    public static SleepTimer getInstance() {
        if (instance == null)
            instance = new SleepTimer();
        return instance;
    }

    public f_2<Long> getCountdown() {
        return countdown;
    }

    public void start(int minutes, boolean unlimited) {
        // Read on every tick, so calling start again while running shifts the remaining count.
        minutesRemaining = minutes;
        finishSong = unlimited;

        runningSubject.a_(true);
    }

    public void stop() {
        // Cleared directly so isRunning is false even before the subject's side effect runs.
        running = false;
        runningSubject.a_(false);
    }

    public boolean isRunning() {
        return running;
    }
}
