/*
 * Pairs the player's command set with a Stub that is itself a Binder. The Stub registers itself
 * under DESCRIPTOR in its constructor, and asInterface looks that registration up, so a client in
 * the same process gets the very object the service returned from onBind. The methods declare
 * RemoteException as the interface form demands, but here the calls run directly on the caller's
 * thread. Queue positions are indexes into the current queue, and ids are song ids.
 */
package obrelia.mp3player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface MusicService offers to its bound clients (see MusicController). The service runs in
 * the app's own process, so the Stub is a local binder: asInterface hands back the service's own
 * object and calls are direct.
 */
public interface IMusicService extends IInterface {

    /** Plays the next track in the queue. */
    void next() throws RemoteException;

    /** True while playing. */
    boolean isPlaying() throws RemoteException;

    /**
     * Pauses at the current position; the queue item stays loaded.
     */
    void pause() throws RemoteException;

    /** Starts (or resumes) playback of the current queue item. */
    void play() throws RemoteException;

    /** The LoopMode ordinal in force. */
    int getLoopMode() throws RemoteException;

    /** Steps the LoopMode to the next one, LOOP_ONE wrapping to LOOP_ALL. */
    void cycleLoopMode() throws RemoteException;

    /** Position in the current track, in ms. */
    long getPosition() throws RemoteException;

    /**
     * The queue's song ids, in order, as a new array.
     */
    long[] getQueueIds() throws RemoteException;

    /** Index of the current item in the queue. */
    int getQueuePosition() throws RemoteException;

    /**
     * Makes the item at index current and plays it. An index outside the queue is ignored, and the
     * item that was current is pushed onto the shuffle history.
     */
    void playTrackAt(int index) throws RemoteException;

    /** Broadcasts the current track and play state again (as a refresh). */
    void refresh() throws RemoteException;

    /** Removes every occurrence of the track from the queue; returns how many were removed. */
    int removeTrack(long id) throws RemoteException;

    /**
     * Moves an item while keeping the current track current wherever it lands; bad or equal
     * indexes are ignored.
     */
    void moveQueueItem(int from, int to) throws RemoteException;

    /** Sets the LoopMode by its ordinal. */
    void setLoopMode(int loopMode) throws RemoteException;

    /** Id of the current track, -1 with none. */
    long getCurrentId() throws RemoteException;

    /** Replaces the queue; position -1 picks a random start when shuffling, else the first item. */
    void setQueue(long[] ids, int position, long sourceId, int sourceType) throws RemoteException;

    /** Adds tracks: action 2 right after the current item, 3 or 4 at the end of the queue. */
    void addToQueue(long[] ids, int action, long sourceId, int sourceType) throws RemoteException;

    /** Seeks the current track to the position in ms. */
    void seekTo(long position) throws RemoteException;

    /** Removes the queue items from first to last (inclusive); returns how many were removed. */
    int removeTracks(int first, int last) throws RemoteException;

    /** Sets the title of the queue. */
    void setQueueTitle(String title) throws RemoteException;

    /** Sets the sleep timer in ms: 0 turns it off, -1 stops at the end of the current track. */
    void setSleepTimer(long millis) throws RemoteException;

    /** Time left on the sleep timer in ms, 0 when it is off. */
    long getSleepTimeLeft() throws RemoteException;

    /** Id of the track that plays next, -1 with none. */
    long getNextTrackId() throws RemoteException;

    /**
     * Mute sets the volume to zero and wins over ducking; unmuting brings back full or ducked
     * volume.
     */
    void setMute(boolean muted) throws RemoteException;

    /** Reloads the current track's tags from the library and refreshes what shows them. */
    void refreshCurrentTrack() throws RemoteException;

    /** Applies the equalizer's on/off setting. */
    void applyEffectsEnabled() throws RemoteException;

    /** Applies the equalizer's preset and band levels. */
    void applyBands() throws RemoteException;

    /** Applies the reverb setting. */
    void applyReverb() throws RemoteException;

    /** Applies the bass boost setting. */
    void applyBassBoost() throws RemoteException;

    /** Applies the virtualizer setting. */
    void applyVirtualizer() throws RemoteException;

    /** Drops the queue items that are no longer in the library. */
    void reloadLibrary() throws RemoteException;

    /** Local binder base for the implementation. */
    abstract class Stub extends Binder implements IMusicService {
        private static final String DESCRIPTOR = "obrelia.mp3player.IMusicService";

        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, which is what
            // asInterface finds.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind the binder, or null when it is not an IMusicService. */
        public static IMusicService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder in this process answers; a binder from another process has no local
            // interface here, so the result is null.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMusicService) {
                return (IMusicService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
