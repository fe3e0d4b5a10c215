/*
 * Plays the first chart track in the player activity and works its controls against the player
 * view held by YoutubePlayerManager. It covers next, pause, seeking from the screen's seek bar and
 * from MainActivity's bottom bar after a recreate, and loop-one mode restarting an ended track.
 * Seek bars are driven through their listeners, and each change is awaited on the player view with
 * OnlineApp.waitFor. The texts and video ids checked come from the chart file the local server
 * serves.
 */
package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import obrelia.mp3player.R;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;
import obrelia.s10.mp3player.youtube.activity.YoutubePlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerFragmentTest {

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() throws Exception {
        ActivityController<MainActivity> main = OnlineApp.start();
        YoutubePlayerActivity screen = OnlineApp.playFirstBillboardTrack(main);
        // Fetched once; every later step, including the one after MainActivity is recreated, is
        // checked against this same instance.
        IFrameYouTubePlayerView player = YoutubePlayerManager.getInstance().getPlayerView(screen);
        TextView artist = screen.findViewById(R.id.song_artist);
        assertEquals("Electric Gardens", ((TextView) screen.findViewById(R.id.song_title)).getText().toString());
        assertEquals("Theo Marsh", artist.getText().toString());
        // The texts read light on the screen's black.
        for (int id : new int[]{R.id.song_title, R.id.song_artist, R.id.song_elapsed_time, R.id.song_duration}) {
            // A luminance above 0.5 is the test's line for light text.
            assertTrue(Color.luminance(((TextView) screen.findViewById(id)).getCurrentTextColor()) > 0.5f);
        }

        screen.findViewById(R.id.next).performClick();
        OnlineApp.waitFor("second track playing", () -> player.isPlaying() && "tw1kh6WmuR6".equals(player.getVideoId()));
        // The same artist view is read again, so the screen must update its views in place when
        // the track changes.
        assertEquals("Ivy Marsh", artist.getText().toString());

        screen.findViewById(R.id.playpausefloating).performClick();
        // Checked at once with no wait, unlike the seeks.
        assertFalse(player.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.song_progress);
        // The listener is called directly with fromUser true, as a drag would call it; progress
        // 100 must land at position 100 unchanged.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        OnlineApp.waitFor("seek", () -> player.getCurrentPosition() == 100f);
        // The main screen's bottom bar, built again while the video is open, seeks the same player
        // over the video's whole length.
        SeekBar barSeeker = main.recreate().get().findViewById(R.id.playback_seeker);
        // The bar's max must equal the default duration cast to int, so progress maps straight
        // onto player position.
        assertEquals((int) IFrameYouTubePlayerView.DEFAULT_DURATION, barSeeker.getMax());
        shadowOf(barSeeker).getOnSeekBarChangeListener().onProgressChanged(barSeeker, 150, true);
        OnlineApp.waitFor("seek from the bottom bar", () -> player.getCurrentPosition() == 150f);

        // Loop one (mode 3): the ended track starts again instead of the next.
        for (int i = 0; i < 4 && YoutubePlayerManager.getInstance().getLoopMode() != 3; i++) {
            screen.findViewById(R.id.shuffle).performClick();
        }
        // Placed one unit before the end, then resumed so the track runs out.
        player.seekTo(IFrameYouTubePlayerView.DEFAULT_DURATION - 1);
        screen.findViewById(R.id.playpausefloating).performClick();
        // Advances the main looper's clock by a second so the track's end is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OnlineApp.waitFor("track restarted", () -> player.isPlaying() && player.getCurrentPosition() < 1f);
        assertEquals("tw1kh6WmuR6", player.getVideoId());
    }
}
