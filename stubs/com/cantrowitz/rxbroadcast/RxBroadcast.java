// Stand-in for the RxBroadcast library (com.cantrowitz:rxbroadcast), which no registry here serves:
// broadcasts matching a filter as an Observable, the receiver registered on subscribe and
// unregistered on dispose. Only the members this app calls.
package com.cantrowitz.rxbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import io.reactivex.Observable;

public final class RxBroadcast {

    private RxBroadcast() {
    }

    /** Broadcasts sent with Context.sendBroadcast. */
    public static Observable<Intent> fromBroadcast(Context context, IntentFilter filter) {
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(receiver, filter);
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }

    /** Broadcasts sent through the app's LocalBroadcastManager. */
    public static Observable<Intent> fromLocalBroadcast(Context context, IntentFilter filter) {
        return Observable.create(emitter -> {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            manager.registerReceiver(receiver, filter);
            emitter.setCancellable(() -> manager.unregisterReceiver(receiver));
        });
    }
}
