/*
 * Checks the playback notification that the music service posts. After playAll it shows Alpha by
 * Artist X, is ongoing and has three actions; firing its actions pauses and then skips.
 * notification reads the one notification from Robolectric's shadow NotificationManager and fails
 * unless there is exactly one, so the service must update a single notification rather than post
 * new ones.
 */
package obrelia.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Test
    public void notificationShowsTheSongAndItsControlsAct() throws Exception {
        MainActivity main = PlayerApp.start();
        PlayerApp.playAll(main);

        Notification playing = notification(main);
        assertEquals("Alpha", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist X", playing.extras.getString(Notification.EXTRA_TEXT));
        // While playing, the notification is ongoing.
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(3, playing.actions.length);

        // Its pause, then its next button
        playing.actions[1].actionIntent.send();
        PlayerApp.waitFor(() -> !MusicController.isPlaying());
        Notification paused = notification(main);
        // Once paused, the notification is no longer ongoing.
        assertFalse((paused.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        paused.actions[2].actionIntent.send();
        // Next from the paused state both moves to Bravo and resumes playback.
        PlayerApp.waitFor(() -> MusicController.isPlaying() && "Bravo".equals(PlayerApp.current()));
        assertEquals("Bravo", notification(main).extras.getString(Notification.EXTRA_TITLE));
    }

    private static Notification notification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
