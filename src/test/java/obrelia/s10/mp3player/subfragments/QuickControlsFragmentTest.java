/*
 * Checks the mini player's controls against the player's real state: the shown title and artist,
 * next, seeking by touch, previous twice, and play/pause. Playback of the whole library starts
 * from Alpha. Each click is followed by a wait on MusicController or on the current title, because
 * the player reacts asynchronously.
 */
package obrelia.s10.mp3player.subfragments;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class QuickControlsFragmentTest {

    @Test
    public void controlsActOnThePlayer() throws Exception {
        MainActivity main = PlayerApp.start();
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.quick_controls_container).getView();
        PlayerApp.playAll(main);
        TextView title = mini.findViewById(R.id.title);
        TextView artist = mini.findViewById(R.id.artist);
        PlayerApp.waitFor(() -> "Alpha".contentEquals(title.getText()));
        assertEquals("Artist X", artist.getText().toString());

        mini.findViewById(R.id.next).performClick();
        PlayerApp.waitFor(() -> "Bravo".equals(PlayerApp.current()) && "Bravo".contentEquals(title.getText()));

        // Dragging the seek bar to its middle seeks there
        SeekBar seekBar = mini.findViewById(R.id.song_progress);
        // A down and then an up at the bar's centre, which should seek to half the track.
        PlayerApp.touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        PlayerApp.touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        // 37500 ms is the middle of a 75000 ms track; 2 s of slack allows for rounding and for
        // playback moving on.
        PlayerApp.waitFor(() -> Math.abs(MusicController.getPosition() - 37500) < 2000);

        // Previous restarts a song played past its start, then goes to the song before
        mini.findViewById(R.id.previous).performClick();
        // The first previous restarts Bravo at 0 because it was past its start, and Bravo stays
        // current.
        PlayerApp.waitFor(() -> MusicController.getPosition() == 0);
        assertEquals("Bravo", PlayerApp.current());
        mini.findViewById(R.id.previous).performClick();
        PlayerApp.waitFor(() -> "Alpha".equals(PlayerApp.current()));

        // Pause and then play must resume the same song, not move on to another.
        mini.findViewById(R.id.play_pause).performClick();
        PlayerApp.waitFor(() -> !MusicController.isPlaying());
        mini.findViewById(R.id.play_pause).performClick();
        PlayerApp.waitFor(MusicController::isPlaying);
        assertEquals("Alpha", PlayerApp.current());
    }
}
