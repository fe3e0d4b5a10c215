/*
 * Checks that headset keys reach playback through the music service's media session. press reads
 * the service's "session" field and the framework session's "mCbStub" by reflection, then calls
 * that binder's onMediaButton once per event. The test sends next and then play/pause twice, and
 * after each key waits for the state the service should reach.
 */
package obrelia.mp3player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

/**
 * Headset buttons reach the player through its media session. On a device the system's media
 * session service hands each key to the active session's callback binder (ISessionCallback
 * onMediaButton); Robolectric has no such service (session tokens carry null binders), so the
 * test stands in for it and calls that binder of the service's session (found by reflection).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceMediaButtonTest {

    @Test
    public void headsetButtonsActOnThePlayingMusic() throws Exception {
        MainActivity main = PlayerApp.start();
        PlayerApp.playAll(main);

        // Next
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Playback starts at Alpha, so next lands on Bravo.
        PlayerApp.waitFor(() -> "Bravo".equals(PlayerApp.current()));
        // Play/pause pauses, pressed again it plays on
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        PlayerApp.waitFor(() -> !MusicController.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        PlayerApp.waitFor(MusicController::isPlaying);
        // Resuming keeps the same song, so play/pause does not skip.
        assertEquals("Bravo", PlayerApp.current());
    }

    /** Presses and releases the key as the system delivers it to the active session. */
    private static void press(int key) {
        // Both field names must match the service and platform classes; if either field is
        // renamed, the lookup fails.
        MediaSessionCompat session = ReflectionHelpers.getField(PlayerApp.service.get(), "session");
        Object binder = ReflectionHelpers.getField((MediaSession) session.getMediaSession(), "mCbStub");
        // Each key goes out as a down event followed by an up event, as a real press arrives.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
            // Each argument carries its parameter type through ClassParameter, in the order the
            // binder method declares them, ending with the media-button intent, an int and a null
            // ResultReceiver.
            ReflectionHelpers.callInstanceMethod(binder, "onMediaButton",
                    ClassParameter.from(String.class, "com.android.systemui"), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, button),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        }
    }
}
