/*
 * Keeps the shared list of online tracks, the selected position and the loop mode, and works out
 * which track comes next or before. The navigation methods (advanceOnEnd, playNext, playPrevious,
 * removeTrack, setQueue) only move the position and then call notifyWhenPlayerReady. That method
 * runs the registered change listener once YoutubePlayerManager reports its player ready, retrying
 * on the main thread until it does. Shuffle mode avoids repeats by keeping the ids given to
 * markAsPlayed in playedIds, in the order they started, and playPrevious walks back through that
 * list. One instance exists per process, created by the first getInstance call that has a context.
 */
package obrelia.mp3player.youtube.playback;

import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.dao.SettingsStore;
import obrelia.s10.mp3player.youtube.model.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

class PlaybackQueue {

    /**
     * The queue owns this list: setQueue copies the caller's tracks into it rather than keeping
     * the caller's list. getTracks hands out this same list, so callers see later moves and
     * removals.
     */
    private List<Tracker> tracks = new ArrayList<>();

    /**
     * A value of -1 means nothing is selected, and advanceOnEnd, playNext and playPrevious then do
     * nothing. getCurrentTrack also resets an out-of-range index to -1.
     */
    private int position = -1;
    // 0: loop all, 1: shuffle all, 2: in order; cycleLoopMode() also passes through 3
    private int loopMode = 2;
    /**
     * Installed by YoutubePlayerManager.getQueue. It loads the current track into the player, so
     * it must only run when a current track exists.
     */
    private Runnable changeListener ;
    /**
     * Bound to the main looper and used only for the readiness retries, so
     * removeCallbacksAndMessages(null) cancels nothing but those.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context = null ;
    private static PlaybackQueue instance ;

    /**
     * Ids in the order their videos started. It is cleared when a different list is set, when
     * shuffle mode is left, and when every track has been played.
     */
    private List<String> playedIds = new ArrayList<>();
    private float playbackRate ;
    private SettingsStore settings = DataRepositories.getInstance().getSettings() ;

    private PlaybackQueue() {
    }

    /**
     * On a first call with a null context this returns null. Each non-null context replaces the
     * stored one, and setQueue uses that context for its broadcast.
     */
    public synchronized static PlaybackQueue getInstance(Context context) {
        if ( instance == null && context != null) {
            instance = new PlaybackQueue();
        }
        if (context != null) {
            instance.context = context ;
        }
        return instance ;
    }

    /**
     * On end of track, mode 0 wraps to the first track and mode 2 stops after the last without
     * notifying. Mode 1 picks an unplayed track. Mode 3 matches no case, so the position stays and
     * the same track is announced again.
     */
    public void advanceOnEnd(boolean isError) {
        if ( position == -1 || tracks.size() == 0) {
            return ;
        }

        switch (loopMode) {
            case 0:{
                Log.d("YTPC", "Video end with loop mode[Loop all]");
                ++position;
                if ( position >= tracks.size()) {
                    position = 0;
                }
            }
            break;
            case 2: {
                Log.d("YTPC", "Video end with loop mode[Order]");
                if (position < tracks.size() - 1) {
                    position++;
                } else {
                    Log.d("YTPC", "playlist queue end");
                    return;
                }
            }
            break;
            case 1: {
                Log.d("YTPC", "Video end with loop mode[Shuffle all]");
                // Example: with 5 tracks and 5 played ids, the history is reset and any index from
                // 0 to 4 may be chosen, including the track that just ended. With 2 of 5 played,
                // one of the other 3 is chosen at random.
                if (playedIds.size() >= tracks.size()) {
                    playedIds.clear();
                    Log.d("YTPC", "All played, shuffle again");
                    position = new Random().nextInt(tracks.size());
                } else {
                    List<Tracker> unplayedList = com.annimon.stream.Stream.of(tracks).filter((com.annimon.stream.function.Predicate<Tracker>) track -> com.annimon.stream.Stream.of(playedIds).noneMatch((com.annimon.stream.function.Predicate<String>) id -> id.equals(track.getId()))).toList();
                    Collections.shuffle(unplayedList);
                    position = tracks.indexOf( unplayedList.get(0) );
                }
            }
            break;
        }

        Log.d("YTPC", "Video end, next position is:"+ position) ;
        notifyWhenPlayerReady();
    }

    /**
     * The sequential modes step back and wrap from index 0 to the last index.
     */
    public void playPrevious() {
        if ( position == -1 || tracks.size() == 0) {
            return ;
        }
        prepareChange();
        switch (loopMode) {
            case 0:
            case 3:
            case 2: {
                if (position <= 0) {
                    position = tracks.size() - 1 ;
                }
                else {
                    --position ;
                }
            }
            break;

            case 1: {
                // Example: with playedIds [a, b, c] and current track c, index 2 gives b, and
                // position becomes b's index in the list. If c is not in the history, or is its
                // first entry, a random unplayed track is picked instead.
                if (playedIds.size() > 0) {
                    String prevVideoId = null;
                    Tracker current = getCurrentTrack() ;
                    if ( playedIds.contains(current.getId()) ) {
                        int predIdx = playedIds.indexOf(current.getId());
                        if ( predIdx > 0) {
                            prevVideoId = playedIds.get(predIdx - 1);
                        }
                    }
                    if ( prevVideoId != null) {
                        final String fixPrevId = prevVideoId ;
                        com.annimon.stream.OptionalInt result = com.annimon.stream.IntStream.range(0, tracks.size()).filter( idx -> tracks.get(idx).getId().equals(fixPrevId)).findFirst() ;
                        if (result.isPresent()) {
                            position = result.getAsInt() ;
                        }
                        else {
                            // Previous track is no longer in the queue, start from the first one
                            position = 0 ;
                        }
                    }
                    else {
                        //No where can be goBack, keep random
                        pickRandomPosition();
                    }
                }
                else {
                    //No where can be goBack, keep random
                    pickRandomPosition();
                }
            }
            break;
        }
        Log.d("YTPC", "Play previous, next position is:"+ position) ;
        notifyWhenPlayerReady();
    }

    /**
     * Shared by playNext, playPrevious and removeTrack in shuffle mode. The history is reset first
     * if it covers the whole list, so an empty history means any index may be chosen. Otherwise
     * the choice comes only from tracks whose id is not yet in the history.
     */
    private void pickRandomPosition() {
        if (playedIds.size() >= tracks.size()) {
            playedIds.clear();
            Log.d("YTPC", "All played, shuffle again");
        }
        if(playedIds.size() == 0) {
            position = new Random().nextInt(tracks.size());
        } else {
            List<Tracker> unplayedList = com.annimon.stream.Stream.of(tracks).filter((com.annimon.stream.function.Predicate<Tracker>) track -> com.annimon.stream.Stream.of(playedIds).noneMatch((com.annimon.stream.function.Predicate<String>) id -> id.equals(track.getId()))).toList();
            Collections.shuffle(unplayedList);
            position = tracks.indexOf( unplayedList.get(0) );
        }
    }

    /**
     * Unlike advanceOnEnd, mode 2 also wraps here. Example: with 4 tracks at position 3, the next
     * position is 0.
     */
    public void playNext() {
        if ( position == -1 || tracks.size() == 0) {
            return ;
        }
        prepareChange();
        switch (loopMode) {
            case 0:
            case 3:
            case 2: {
                if (position < tracks.size() - 1) {
                    position++;
                }
                else {
                    position = 0 ;
                }
            }
            break;

            case 1: {
                pickRandomPosition() ;
            }
            break;
        }

        Log.d("YTPC", "Play next, next position is:"+ position) ;
        notifyWhenPlayerReady();
    }

    public void onTrackEnded() {
        advanceOnEnd(false);
    }

    /**
     * Has a side effect: an index past the end, for example after the list shrank, is reset to -1.
     * Navigation then stops until a new position is set.
     */
    public Tracker getCurrentTrack() {
        if (position == -1 || position >= tracks.size()) {
            position = -1 ;
            return null ;
        }
        return tracks.get(position) ;
    }

    /**
     * A player type of 0 is switched to 1 and announced by a local broadcast. List.equals compares
     * elements in order. A different list replaces the contents, clears the shuffle history and
     * always notifies. An equal list notifies only if autoplay is set or the position changed.
     * Example: the same list at the same position with autoplay false causes no reload.
     */
    public void setQueue(List<Tracker> tracks, int position, boolean autoplay) {
        AppPreferences preferences = AppPreferences.getInstance(AppContext.getInstance().getAppContext()) ;
        if ( preferences.getPlayerType() == 0 ) {
            preferences.setPlayerType(1);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("obrelia.s10.mp3player.player_type_change")) ;
        }
        if ( ! this.tracks.equals(tracks) ) {
            this.tracks.clear();
            this.tracks.addAll(tracks);
            this.playedIds.clear();
            this.position = position ;
            notifyWhenPlayerReady();
        }
        else if( autoplay || this.position != position ) {
            this.position = position ;
            notifyWhenPlayerReady();
        }
    }

    public void setChangeListener(Runnable runnable) {
        changeListener = runnable ;
    }

    public int getPosition() {
        return position;
    }

    public int getLoopMode() {
        return loopMode;
    }

    /**
     * Cycles 0 → 1 → 2 → 3 → 0 and returns the new mode. Leaving shuffle clears playedIds, so a
     * later shuffle starts with a fresh history.
     */
    public int cycleLoopMode() {
        switch (loopMode) {
            case 0:{
                loopMode = 1 ;
            }
            break;
            case 1: {
                playedIds.clear();
                loopMode = 2 ;
            }
            break ;
            case 3:{
                loopMode = 0 ;
            }
            break;
            case 2:{
                loopMode = 3 ;
            }
            break;
        }
        return loopMode ;
    }

    /**
     * Each call first cancels pending retries, so a newer change replaces an older retry chain.
     * When the player is not ready, a retry is posted every 400 ms. The listener then runs on the
     * main thread rather than on the caller's thread. Returns whether the listener was run now.
     */
    public boolean notifyWhenPlayerReady() {
        handler.removeCallbacksAndMessages(null);
        if ( YoutubePlayerManager.getInstance().isPlayerReady() ) {
            if ( changeListener != null) {
                changeListener.run();
            }
            return true ;
        }
        else {
            // Retry until the player is ready
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( ! notifyWhenPlayerReady()) {
                        handler.postDelayed(this, 400) ;
                    }
                }
            }, 400) ;
            return false ;
        }
    }

    /**
     * Keeps the current track selected while it moves. Example: for A B C D at position 1 (B),
     * moving index 0 to 2 gives B C A D, and position falls to 0. Moving index 3 to 1 gives A D B
     * C, and position rises to 2.
     */
    public void moveTrack(int fromIdx, int toIdx) {
        Tracker track = tracks.get(fromIdx);
        tracks.remove(fromIdx) ;
        tracks.add(toIdx, track);

        if ( position == fromIdx) {
            position = toIdx ;
        }
        else if( position <= toIdx && position > fromIdx) {
            --position ;
        }
        else if( position >= toIdx && position < fromIdx) {
            ++position ;
        }
    }

    /**
     * An id already present is ignored, so each track is written to history at most once per round
     * of the history.
     */
    public void markAsPlayed(String id) {
        if (!playedIds.contains(id)) {
            playedIds.add(id);
            // The history write runs on an RxJava IO thread, and its errors are only printed.
            io.reactivex.Completable.fromAction(this::saveToHistory).subscribeOn(Schedulers.io()).subscribe(()->{}, (e)-> ThrowableExtension.printStackTrace(e) ) ;
        }
    }

    /**
     * Runs on a background thread and records whatever getCurrentTrack returns at that moment. The
     * play count is raised only when the history add returns true.
     */
    private void saveToHistory() {
        Tracker track = getCurrentTrack();
        DataRepositories repositories = DataRepositories.getInstance() ;
        if (! repositories.getHistory().add(track)) {
            return ;
        }
        repositories.getPlayCounts().add(track) ;
    }

    private void prepareChange() {
    }

    public List<Tracker> getTracks() {
        return tracks;
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    public void setPlaybackRate(float rate) {
        if ( this.playbackRate != rate) {
            this.playbackRate = rate;
        }
    }

    /**
     * Forces shuffle mode and starts at a random index. Random.nextInt throws for a size of 0, so
     * the list must not be empty. Resetting the position to -1 first makes setQueue's position
     * check differ even for an equal list.
     */
    public void playShuffled(List<Tracker> playlistItems) {
        this.loopMode = 1 ;
        this.position = -1 ;
        setQueue(playlistItems, new Random().nextInt(playlistItems.size()), true);
    }

    /**
     * If the removed track came before the current one, the position moves back by one to stay on
     * the same track. If the current track itself was removed, the queue selects a new one.
     * Example: for A B C D at position 2, removing C gives A B D. The position goes to 1, then up
     * to 2, selecting D. Removing the last track of A B C at position 2 gives A B, and the
     * position wraps to 0. When the list becomes empty, nothing is announced.
     */
    public void removeTrack(Tracker track) {
        int pos = this.tracks.indexOf(track) ;
        this.tracks.remove(track) ;
        if (pos < position) {
            --position ;
        }
        else if (pos == position) {
            if ( position > 0) {
                --position ;
            }
            if (this.tracks.size() == 0) {
                return ;
            }
            prepareChange();
            switch (loopMode) {
                case 0:
                case 3:
                case 2: {
                    if ( pos == 0 ) {
                        position = 0 ;
                    }
                    else if (position < tracks.size() - 1) {
                        position++;
                    }
                    else {
                        position = 0 ;
                    }
                }
                break;

                case 1: {
                    pickRandomPosition() ;
                }
                break;
            }

            Log.d("YTPC", "Play next, next position is:"+ position) ;
            notifyWhenPlayerReady();
        }
    }
}
