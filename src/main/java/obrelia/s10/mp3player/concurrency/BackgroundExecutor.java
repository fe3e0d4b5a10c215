/*
 * Wraps an action in an RxJava Completable run on the io scheduler.
 */
package obrelia.s10.mp3player.concurrency;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs small jobs off the main thread. Disposing the result drops a job that has not run yet.
 */
public class BackgroundExecutor {

    private BackgroundExecutor() {
    }

    /**
     * Failures are only printed, and the returned Disposable is the caller's only handle on the
     * job.
     */
    public static Disposable execute(Action action) {
        return Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, Throwable::printStackTrace);
    }
}
