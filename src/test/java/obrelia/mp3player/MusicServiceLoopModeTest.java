/*
 * Drives the play-order modes end to end under Robolectric. PlayerApp starts the app and plays the
 * whole library, then the queue screen's shuffle menu item steps through the modes while the test
 * checks which song follows when one ends. finish advances the main looper's clock past the end of
 * the current song, so each check runs without real waiting. switchOrder moves one mode per click,
 * so the steps must stay in the order loop all, shuffle, no loop, loop one, then loop all again.
 */
package obrelia.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.QueueActivity;
import obrelia.s10.mp3player.helpers.LoopMode;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceLoopModeTest {

    @Test
    public void playOrderDecidesWhatPlaysNext() throws Exception {
        MainActivity main = PlayerApp.start();
        PlayerApp.playAll(main);
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();

        // Loop all: songs follow in order, after the last comes the first
        assertEquals(LoopMode.LOOP_ALL, MusicController.getRepeatMode());
        // Playback starts at Alpha, so its end moves on to Bravo.
        assertEquals("Bravo", finish());
        // Index 3 is the last of the four queued songs, so its end wraps round to Alpha.
        MusicController.playQueueItem(3);
        assertEquals("Alpha", finish());

        // The queue's play-order button steps to shuffle: another song follows, previous goes back
        switchOrder(queue, LoopMode.SHUFFLE_ALL);
        String shuffled = finish();
        // Shuffle picks a song other than Alpha, the one that just finished.
        assertNotEquals("Alpha", shuffled);
        MusicController.playPrevious(main, true);
        PlayerApp.waitFor(() -> "Alpha".equals(PlayerApp.current()));

        // No loop: the end of the queue stops at its first song
        switchOrder(queue, LoopMode.LOOP_NONE);
        // With no loop, the end of the last song returns to the first and playback stops.
        MusicController.playQueueItem(3);
        assertEquals("Alpha", finish());
        assertFalse(MusicController.isPlaying());

        // Loop one: the song plays again when it ends, but "next" moves on
        switchOrder(queue, LoopMode.LOOP_ONE);
        // Index 1 is Bravo. Its end restarts Bravo, and playback continues.
        MusicController.playQueueItem(1);
        assertEquals("Bravo", finish());
        assertTrue(MusicController.isPlaying());
        MusicController.next();
        // A manual next still leaves the repeated song and moves to Charlie.
        PlayerApp.waitFor(() -> "Charlie".equals(PlayerApp.current()));

        // After loop one the button comes back to loop all
        switchOrder(queue, LoopMode.LOOP_ALL);
    }

    private static void switchOrder(QueueActivity queue, LoopMode expected) {
        // One click advances the mode one step. waitFor polls until the service reports the
        // expected mode, so a wrong step order fails here.
        shadowOf(queue).clickMenuItem(R.id.menu_shuffle);
        PlayerApp.waitFor(() -> MusicController.getRepeatMode() == expected);
    }

    /** Lets the current song play to its end and returns the title the player is at then. */
    private static String finish() {
        // Waits for playback first, so getPosition refers to the running song.
        PlayerApp.waitFor(MusicController::isPlaying);
        String title = PlayerApp.current();
        // The duration is looked up by title in PlayerApp.songs; get() throws if the current title
        // is not among them.
        int length = PlayerApp.songs.stream().filter(s -> s.title.equals(title)).findFirst().get().duration;
        // Idles for the remaining time plus 100 ms, so a 60000 ms song at position 20000 idles
        // 40100 ms, just past its end.
        ShadowLooper.idleMainLooper(length - MusicController.getPosition() + 100, TimeUnit.MILLISECONDS);
        return PlayerApp.current();
    }
}
