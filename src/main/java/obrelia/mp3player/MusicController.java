/*
 * Exposes static playback and queue controls that forward to one shared IMusicService proxy,
 * obtained by binding an activity to MusicService. bind starts the service when no proxy is held,
 * binds it with a MusicServiceConnection, and records that connection in a weak map keyed by the
 * wrapping context. The connection callbacks set or clear the shared service field, and unbind
 * removes the map entry and drops the proxy once no bindings remain. Most control methods check
 * service for null and catch RemoteException, returning a fixed fallback (false, 0, -1, LOOP_NONE
 * or an empty array) when there is no service or the call fails. Queue additions run on RxJava's
 * single scheduler and report back on the main thread.
 */
package obrelia.mp3player;

import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;
import android.widget.Toast;

import obrelia.mp3player.fragments.ToastView;
import obrelia.mp3player.utils.MpUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import obrelia.s10.mp3player.helpers.LoopMode;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.WeakHashMap;

public class MusicController {

    /**
     * Keys are the ContextWrapper instances created in bind, so each ServiceBinding token leads
     * back to exactly one connection. Being a WeakHashMap, an entry can disappear once its wrapper
     * is no longer referenced elsewhere. onServiceDisconnected also scans this map for a
     * replacement proxy.
     */
    private static final WeakHashMap<Context, MusicServiceConnection> bindings;
    static {
        bindings = new WeakHashMap<Context, MusicServiceConnection>();
    }

    /**
     * Token returned by bind and handed back to unbind; its context is the key under which the
     * connection is stored in bindings.
     */
    public static final class ServiceBinding {
        public ContextWrapper context;

        public ServiceBinding(ContextWrapper context) {
            this.context = context;
        }
    }

    /**
     * Returns null if bindService reports failure or if any exception is thrown, including the
     * ClassCastException raised when context is not an Activity.
     */
    public static final ServiceBinding bind(Context context,
                                            ServiceConnection callback) {
        try {
            // Binds through the parent activity when there is one, and through the context itself
            // otherwise.
            Activity realActivity = ((Activity) context).getParent();
            if (realActivity == null) {
                realActivity = (Activity) context;
            }
            final ContextWrapper contextWrapper = new ContextWrapper(
                    realActivity);
            // The service is started only while no proxy is held. On API 26 and above
            // startForegroundService is used, because background service starts are restricted
            // there.
            if (!isConnected()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    contextWrapper.startForegroundService(new Intent(contextWrapper, MusicService.class).setAction("Bind"));
                } else {
                    contextWrapper.startService(new Intent(contextWrapper, MusicService.class).setAction("Bind"));
                }
            }

            final MusicServiceConnection binder = new MusicServiceConnection(
                    callback, contextWrapper.getApplicationContext());
            // Flags of 0 omit BIND_AUTO_CREATE, so this bind only attaches to a service that is
            // already running, which is why the start call comes first. The connection is stored
            // only when bindService returns true.
            if (contextWrapper.bindService(
                    new Intent().setClass(contextWrapper, MusicService.class),
                    binder, 0)) {
                bindings.put(contextWrapper, binder);
                return new ServiceBinding(contextWrapper);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;

    }

    /**
     * Null tokens, and tokens whose entry is already gone, are ignored, so a second unbind with
     * the same token does nothing. Once the map is empty the proxy is cleared, isConnected turns
     * false, and the next bind starts the service again.
     */
    public static void unbind(ServiceBinding token) {
        if (token == null) {
            return;
        }
        
        final ContextWrapper contextWrapper = token.context;
        final MusicServiceConnection binder = bindings.remove(contextWrapper);
        if (binder == null) {
            return;
        }
        
        contextWrapper.unbindService(binder);
        if (bindings.isEmpty()) {
            service = null;
        }
    }

    public static final boolean isConnected() {
        return service != null;
    }

    /**
     * Keeps the proxy for its own binding and forwards both connection callbacks to the caller's
     * optional ServiceConnection.
     */
    public static final class MusicServiceConnection implements
            ServiceConnection {
        public IMusicService service;

        private final ServiceConnection callback;

        private final Context context;

        public MusicServiceConnection(ServiceConnection callback,
                                      Context context) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       android.os.IBinder obj) {
            // Only the first binding to connect sets the shared proxy. Later bindings keep their
            // own copy in service, so it can serve as a fallback.
            service = IMusicService.Stub.asInterface(obj);
            if (MusicController.service == null) {
                MusicController.service = service;
            }

            if (callback != null) {
                callback.onServiceConnected(className, obj);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // The caller's callback runs before the shared proxy is touched, so during that
            // callback MusicController.service still holds its previous value.
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }

            // Example: bindings A (shared proxy) and B are both connected; when A disconnects, the
            // shared proxy becomes B's. If B has also lost its proxy, the shared proxy stays null.
            if (MusicController.service == service) {
                MusicController.service = null;

                // Fall back to another binding that still holds a connected service
                for (final Context key : bindings.keySet()) {
                    final MusicServiceConnection val = bindings.get(key);

                    // Skips this connection itself and any other connection whose proxy has
                    // already been cleared.
                    if (val != MusicServiceConnection.this && val.service != null) {
                        MusicController.service = val.service;
                        break;
                    }
                }
            }
            // This is cleared last, so any later fallback scan started by another connection never
            // picks up this stale proxy.
            service = null;
        }

    }
    private static ContentValues[] contentValues = null;
    /**
     * Shared proxy read by every forwarding method below; null means not connected. It is written
     * by the connection callbacks and by unbind.
     */
    public static IMusicService service;

    /**
     * A single zero-length array, returned by getQueueIds when no service is bound or the call
     * fails, so callers get an empty array rather than null in those cases.
     */
    private static final long[] emptyIds = new long[0];

    public static void next() {

        try {
            if (service != null)
                service.next();
        } catch (RemoteException error) {
        }
    }

    /**
     * Unlike next(), this sends an Intent through startService, so it does not need a bound proxy.
     */
    public static void playNext(Context context) {
        Intent next = new Intent(context, MusicService.class);
        next.setAction("obrelia.s10.mp3player.next");
        context.startService(next);
    }

    /**
     * force picks a separate action string; the service decides what each action does.
     */
    public static void playPrevious(Context context, boolean force) {
        Intent previous = new Intent(context, MusicService.class);
        if (force) {
            previous.setAction("obrelia.s10.mp3player.previous.force");
        } else {
            previous.setAction("obrelia.s10.mp3player.previous");
        }
        context.startService(previous);
    }


    /**
     * Catches every Exception, not only RemoteException, so any failure leaves playback unchanged.
     */
    public static void togglePlayPause() {
        try {
            if (service != null) {
                if (service.isPlaying())
                    service.pause();
                else
                    service.play();
            }
        } catch (Exception error) {
        }
    }

    public static LoopMode getRepeatMode() {

        try {
            if (service != null) {
                // The integer from the service is used as an index into LoopMode.values(), the
                // same ordinal that setLoopMode is given elsewhere. A value outside that range
                // throws ArrayIndexOutOfBoundsException, which this catch does not handle.
                return LoopMode.values()[service.getLoopMode()];
            }
        } catch (RemoteException error) {
        }

        return LoopMode.LOOP_NONE;
    }

    public static void cycleRepeatMode() {

        if (service != null)
            try {
                service.cycleLoopMode();
            } catch (RemoteException error) {
            }
    }


    public static final boolean isPlaying() {

        if (service != null)
            try {
                return service.isPlaying();
            } catch (RemoteException error) {                         
            }

        return false;
    }


    public static final long getPosition() {

        if (service != null)
            try {
                return service.getPosition();
            } catch (RemoteException error) {
            }

        // -1 means no service or a failed call, which keeps it distinct from a real position of 0.
        return -1;
    }

    public static final long[] getQueueIds() {
        try {
            if (service != null) {
                return service.getQueueIds();
            }
        } catch (final RemoteException error) {
        }
        return emptyIds;
    }

    public static final int getQueueIndex() {

        try {
            if (service != null)
                return service.getQueuePosition();
        } catch (RemoteException error) {
        }

        // The fallback of 0 cannot be told apart from the first queue index.
        return 0;
    }


    /**
     * Sets the pointer index to given index
     * <p/>
     * <p>Sets the pointer index on the current queue</p>
     *
     * @param index The queue index to pick the song from
     */
    public static void playQueueItem(int index) {

        if (service == null)
            return;

        try {
            service.playTrackAt(index);
        } catch (RemoteException error) {
        }
    }


    public static void refresh() {



        try {
            if (service != null)
                service.refresh();
        } catch (RemoteException error) {
        }
    }

    /**
     * Removes every entry of the given song ID from the queue.
     *
     * @param songId The ID of the song to remove
     * @return The number of entries removed, or 0 if the service is unavailable.
     */
    public static final int removeFromQueue(long songId) {

        try {
            if (service != null)
                return service.removeTrack(songId);
        } catch (RemoteException error) {
        }

        return 0;
    }

    public static void moveQueueItem(final int from, final int to) {


        try {
            if (service != null) {
                service.moveQueueItem(from, to);
            }
        } catch (final RemoteException error) {
        }
    }


    /**
     * Example: with position 2, a current queue index of 2, a current id equal to ids[2], and
     * queue ids equal to ids, playback just resumes and the queue is not rebuilt. Otherwise the
     * queue is replaced and playback starts.
     */
    public static void playTracks(Context context, long[] ids, int position, long sourceId, MpUtils.MediaCategory sourceType, boolean forceShuffle) {


        if (ids == null || ids.length == 0 || service == null) {
            return;
        }

        try {
            if (forceShuffle) {
                service.setLoopMode(LoopMode.SHUFFLE_ALL.ordinal());
            }

            long currentId = service.getCurrentId();
            int currentQueuePosition = getQueueIndex();
            // The conditions are ordered so that ids[position] is read only when position is not
            // -1 and matches the current queue index.
            if (position != -1 && currentQueuePosition == position && currentId == ids[position]) {
                final long[] playlist = getQueueIds();
                if (Arrays.equals(ids, playlist)) {
                    service.play();
                    return;
                }
            }
            // -1, or any other negative value, becomes 0. When forceShuffle is set, -1 is passed
            // to setQueue regardless, so the service picks the start item.
            if (position < 0) {
                position = 0;
            }
            service.setQueue(ids, forceShuffle ? -1 : position, sourceId, sourceType.value);
            service.play();
        } catch (final RemoteException error) {
        } catch (final IllegalStateException notAllLoaded) {
            ThrowableExtension.printStackTrace(notAllLoaded);
        }
    }


    /**
     * Replaces the queue without starting playback; failures are printed rather than ignored.
     */
    public static void openQueue(Context context, long[] ids, int position, long sourceId, MpUtils.MediaCategory sourceType) {


        if (ids == null || ids.length == 0 || service == null)
            return;

        try {
            service.setQueue(ids, position, sourceId, sourceType.value);
        } catch (final RemoteException error) {
            ThrowableExtension.printStackTrace(error);
        }
    }


    /**
     * addToQueue runs on RxJava's single scheduler, so enqueue calls made through it execute one
     * at a time in submission order. The lambda reads the static service field when it runs, so a
     * NullPointerException there goes to the error consumer. The toast is shown on the main
     * thread. enqueueNext, enqueueLast and enqueueEnd differ only in the integer mode passed (2, 4
     * or 3) and in whether a toast follows.
     */
    public static void enqueueNext(final Context context, final long [] ids, long sourceId, MpUtils.MediaCategory sourceType) {
        if (service == null) {
            return;
        }
        io.reactivex.Completable.fromAction(() -> {service.addToQueue(ids, 2, sourceId, sourceType.value);})
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> ToastView.create(context, getQuantityText(context, R.plurals.NNNtrackstoqueue, ids.length), Toast.LENGTH_SHORT).show2(), t -> ThrowableExtension.printStackTrace(t));
    }

    /**
     * Same flow as enqueueNext, but success shows nothing.
     */
    public static void enqueueLast(final Context context, final long [] ids, long sourceId, MpUtils.MediaCategory sourceType) {
        if (service == null) {
            return;
        }
        io.reactivex.Completable.fromAction(() -> {service.addToQueue(ids, 4, sourceId, sourceType.value);})
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, t -> ThrowableExtension.printStackTrace(t));
    }

    /**
     * Plays the given list as a shuffled queue.
     *
     * @param list The list of song IDs to play
     */
    public static void playShuffled(long[] list) {

        // A null list throws NullPointerException at the length check, unlike playTracks, which
        // tests for null.
        if (list.length == 0 || service == null)
            return;

        try {
            // Shuffle mode is set before the queue, and the -1 start position matches what
            // playTracks sends when shuffling.
            service.setLoopMode(LoopMode.SHUFFLE_ALL.ordinal());
            service.setQueue(list, -1, -1, MpUtils.MediaCategory.NA.value);
            service.play();
        } catch (RemoteException error) {
        }
    }

    public static void seek(long position) {

        if (service == null)
            return;

        try {
            service.seekTo(position);
        } catch (RemoteException error) {
        }
    }

    public static final long getDuration() {

        if (service != null) {
            try {
                return service.getPosition();
            } catch (final RemoteException error) {
            } catch (final IllegalStateException notPlaying) {
            }
        }

        return 0;
    }


    public static void clearQueue() {

        if (service == null)
            return;

        try {

            // The range from 0 to Integer.MAX_VALUE covers every possible queue index.
            service.removeTracks(0, Integer.MAX_VALUE);
        } catch (RemoteException e) {
        }


    }


    public static void enqueueEnd(final Context context, final long[] ids, long sourceId, MpUtils.MediaCategory sourceType) {
        if (service == null) {
            return;
        }
        io.reactivex.Completable.fromAction(() -> {
            service.addToQueue(ids, 3, sourceId, sourceType.value);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> ToastView.create(context, getQuantityText(context, R.plurals.NNNtrackstoqueue, ids.length), Toast.LENGTH_SHORT).show2(), t -> ThrowableExtension.printStackTrace(t));
    }


    /**
     * The count is passed both to choose the plural form and as the format argument. For 3 ids,
     * the plural form for 3 is chosen and filled in with 3.
     */
    public static final String getQuantityText(Context context, int plurals, int toastid) {
        return context.getResources().getQuantityString(plurals, toastid, toastid);
    }


    /**
     * Sets the title of the current queue.
     *
     * @param title Title of the Queue
     */
    public static final void setQueueTitle(String title) {

        if (service != null) {
            try {
                service.setQueueTitle(title);
            } catch (RemoteException e) {
            }
        }
    }

    public static void setSleepTimer(long millis) {

        if (service != null) {
            try {
                service.setSleepTimer(millis);
            } catch (RemoteException error) {
            }
        }
    }

    /**
     * -1 means no service or a failed call.
     */
    public static long getSleepTimeLeft() {

        if (service != null) {
            try {
                return service.getSleepTimeLeft();

            } catch (RemoteException e) {
            }
        }


        return -1;
    }

    /**
     * Falls back to 0 when there is no service or the call fails, printing the trace in the
     * failure case.
     */
    public static long getNextTrackId() {

        if (service != null) {
            try {
                return service.getNextTrackId();
            } catch (RemoteException t) {
                ThrowableExtension.printStackTrace(t);
            }
        }
        return 0;
    }

    public static void setMuted(boolean muted) {
        if (service != null) {
            try {
                service.setMute(muted);
            } catch (RemoteException t) {
                ThrowableExtension.printStackTrace(t);
            }
        }
    }

    public static void refreshCurrentTrack() {
        if (service != null) {
            try {
                service.refreshCurrentTrack();
            } catch (RemoteException t) {
                ThrowableExtension.printStackTrace(t);
            }
        }
    }

    /**
     * This and the following apply methods and reloadLibrary catch every Exception, not only
     * RemoteException, and print it.
     */
    public static void applyEffectsEnabled() {
        if (service == null) {
            return;
        }
        try {
            service.applyEffectsEnabled();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static void applyBands() {
        if (service == null) {
            return;
        }
        try {
            service.applyBands();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static void applyReverb() {
        if (service == null) {
            return;
        }
        try {
            service.applyReverb();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static void applyBassBoost() {
        if (service == null) {
            return;
        }
        try {
            service.applyBassBoost();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static void applyVirtualizer() {
        if (service == null) {
            return;
        }
        try {
            service.applyVirtualizer();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static void reloadLibrary() {
        if (service == null) {
            return;
        }
        try {
            service.reloadLibrary();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
