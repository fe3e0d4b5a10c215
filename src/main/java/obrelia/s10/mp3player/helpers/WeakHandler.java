/*
 * Forwards messages on the main looper to a weakly held callback. handleMessage looks the callback
 * up on every message and drops the message once the callback has been collected.
 */
package obrelia.s10.mp3player.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that passes its messages to a callback held weakly, so pending messages
 * do not keep an activity alive. Messages arriving after the callback is gone are dropped.
 */
public class WeakHandler<T extends WeakHandler.HandlerCallback> extends Handler {

    public interface HandlerCallback {
        void handleMessage(Message msg);
    }

    private final WeakReference<T> target;

    public WeakHandler(T callback) {
        // Bound to the main looper whichever thread builds it, so the callback always runs on the
        // main thread.
        super(Looper.getMainLooper());
        target = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once into a local, so the callback cannot be collected between the null check and
        // the call.
        T callback = target.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
