/*
 * Drives the app's PlaybackQueue singleton through its loop modes and shuffle history, using four
 * tracks a to d. Setup readies the player, sets the mode to 2 (in order) and registers a listener
 * that counts changes. It then starts the queue at d, position 3. cycleLoopMode steps through 2, 3
 * (loop one), 0 (loop all), 1 (shuffle) and back to 2, returning the new mode. In shuffle,
 * markAsPlayed records the history that onTrackEnded and playPrevious consult.
 */
package obrelia.mp3player.youtube.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import obrelia.s10.mp3player.youtube.model.Tracker;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueTest {

    /**
     * One queue instance comes from getInstance, so each test depends on readyQueue resetting its
     * mode, tracks and position.
     */
    private PlaybackQueue queue;
    /**
     * Counts listener calls. It is reset after setQueue, so only the test's own steps are counted.
     */
    private int changes;

    @Before
    public void readyQueue() {
        // Changes reach the listener only once the player (stand-in) reports ready.
        YoutubePlayerManager.getInstance().getPlayerView(RuntimeEnvironment.getApplication());
        // Idling lets the player's ready callback run before the queue is fetched.
        ShadowLooper.idleMainLooper();
        queue = PlaybackQueue.getInstance(RuntimeEnvironment.getApplication());
        while (queue.getLoopMode() != 2) queue.cycleLoopMode();
        queue.setChangeListener(() -> changes++);
        // Starting at index 3, the last track, puts every test at the queue's end.
        queue.setQueue(Arrays.asList(track("a"), track("b"), track("c"), track("d")), 3, true);
        changes = 0;
    }

    @Test
    public void loopModesDecideWhatFollowsAnEndedTrack() {
        // In order: the last track ends the queue; next and previous still wrap.
        queue.onTrackEnded();
        assertEquals(3, queue.getPosition());
        // Reaching the end of the queue is not a change, so the listener was not called.
        assertEquals(0, changes);
        queue.playNext();
        assertEquals(0, queue.getPosition());
        queue.playPrevious();
        assertEquals(3, queue.getPosition());

        // Loop one: the ended track plays again.
        assertEquals(3, queue.cycleLoopMode());
        changes = 0;
        queue.onTrackEnded();
        assertEquals(3, queue.getPosition());
        // Replaying the same track notifies once, even though the position does not move.
        assertEquals(1, changes);

        // Loop all: the last track is followed by the first.
        assertEquals(0, queue.cycleLoopMode());
        queue.onTrackEnded();
        // From position 3, loop all wraps to index 0.
        assertEquals(0, queue.getPosition());

        assertEquals(1, queue.cycleLoopMode());
        // Shuffle and then in order: four calls from mode 2 bring the mode back to where it began.
        assertEquals(2, queue.cycleLoopMode());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStepsBackInPlayedOrder() {
        // From mode 2, two steps pass through 3 and 0, and the third lands on shuffle.
        queue.cycleLoopMode();
        queue.cycleLoopMode();
        assertEquals(1, queue.cycleLoopMode());
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String id = queue.getCurrentTrack().getId();
            played.add(id);
            queue.markAsPlayed(id); // as the player does when a video starts
            // There is no onTrackEnded after the fourth track, so the current track is the last
            // one played.
            if (i < 3) queue.onTrackEnded();
        }
        // Four distinct ids among four tracks means no track repeated before all had played.
        assertEquals(4, new HashSet<>(played).size());

        queue.playPrevious();
        // Previous follows the play history, not the queue index: from the fourth played track it
        // steps to the third, then to the second.
        assertEquals(played.get(2), queue.getCurrentTrack().getId());
        queue.playPrevious();
        assertEquals(played.get(1), queue.getCurrentTrack().getId());

        // Once all have played, an ended track starts a new pass, which again avoids repeats.
        queue.onTrackEnded();
        String first = queue.getCurrentTrack().getId();
        queue.markAsPlayed(first);
        queue.onTrackEnded();
        // The first track of the new pass is marked, so the next pick must be a different one.
        assertNotEquals(first, queue.getCurrentTrack().getId());
    }

    @Test
    public void shuffleGoesOnAfterPlayedTracksAreRemoved() {
        // The history is written as each track is marked, not while a track is being removed
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        while (queue.getLoopMode() != 1) queue.cycleLoopMode();
        for (String id : Arrays.asList("a", "b", "c", "d")) queue.markAsPlayed(id);
        // Every track is marked, so this removal leaves only played tracks, yet playNext must
        // still find one.
        queue.removeTrack(queue.getTracks().get(0));
        queue.playNext();
        assertNotNull(queue.getCurrentTrack());

        // Marks all remaining tracks, so the second removal again leaves only played tracks.
        for (Tracker track : queue.getTracks()) queue.markAsPlayed(track.getId());
        queue.removeTrack(queue.getTracks().get(0));
        queue.onTrackEnded();
        assertNotNull(queue.getCurrentTrack());
        // Restores the default schedulers so later tests don't inherit the trampoline.
        RxJavaPlugins.reset();
    }

    private static Tracker track(String id) {
        return new Tracker("Title " + id, "Artist " + id, id);
    }
}
