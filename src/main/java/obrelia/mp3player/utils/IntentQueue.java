/*
 * Passes intents to JobIntentService one at a time: the first dispatch is enqueued at once and
 * marks the queue busy, and later ones wait in FIFO order. Each call to dispatchNext sends the
 * next waiting intent, or clears busy when none is left, so callers must call it after each job
 * finishes or queued intents stay pending. Both methods are synchronized on the single instance,
 * and the job id comes from the intent's "JobId" extra, 10000 when absent.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import java.util.LinkedList;
import java.util.Queue;

public class IntentQueue {
    private Queue<Intent> pendingIntents;
    private boolean busy;

    private IntentQueue() {
        pendingIntents = new LinkedList<Intent>();
    }

    /**
     * The holder class is loaded on the first getInstance call, so the queue is created lazily and
     * exactly once by class initialization, with no explicit lock.
     */
    public static final class InstanceHolder {
        public static final IntentQueue INSTANCE = new IntentQueue();
    }

    public static IntentQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void dispatch(Context context, Intent intent) {
        if (context == null || intent == null) return;

        if (busy) {
            pendingIntents.offer(intent);
        } else {
            busy = true;
            // Intents without a "JobId" extra all share id 10000.
            JobIntentService.enqueueWork(context, intent.getComponent(), intent.getIntExtra("JobId", 10000), intent);
        }
    }

    public synchronized void dispatchNext(Context context) {
        // An empty queue clears busy so the next dispatch is enqueued directly instead of waiting.
        if (pendingIntents.isEmpty()) {
            busy = false;
            return;
        }

        Intent intent = pendingIntents.poll();
        if (intent == null) {
            busy = false;
            return;
        }

        if (intent != null) {
            JobIntentService.enqueueWork(context, intent.getComponent(), intent.getIntExtra("JobId", 10000), intent);
        }

        busy = true;
    }
}
