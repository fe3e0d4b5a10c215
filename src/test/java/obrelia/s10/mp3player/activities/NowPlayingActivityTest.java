/*
 * Cycles through the seven now-playing styles with one shared player. Each style is chosen by
 * writing "timber" plus its number into the fragment_id preferences. The test checks that the
 * matching NowPlayingNFragment is hosted, that it shows the current title and that its next button
 * advances the queue. The local variable playing follows the queue position across styles, because
 * every style's next press moves the same player on. Each screen is torn down before the next
 * style is written.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    @Test
    public void eachStyleShowsAndControlsThePlayer() throws Exception {
        MainActivity main = PlayerApp.start();
        PlayerApp.playAll(main);

        String[] titles = {"Alpha", "Bravo", "Charlie", "Delta"};
        int playing = 0;
        // Style n is stored as "timberN" and must load NowPlayingNFragment, so for example 3 gives
        // "timber3" and NowPlaying3Fragment.
        for (int style = 1; style <= 7; style++) {
            // As the style selector stores the choice
            main.getSharedPreferences("fragment_id", Context.MODE_PRIVATE).edit()
                    .putString("nowplaying_fragment_id", "timber" + style).commit();
            ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
            Fragment page = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals("NowPlaying" + style + "Fragment", page.getClass().getSimpleName());
            TextView title = page.getView().findViewById(R.id.song_title);
            // A fixed copy for the lambda, since playing changes each pass.
            String expected = titles[playing];
            PlayerApp.waitFor(() -> expected.contentEquals(title.getText()));
            if (style == 7) {
                // The cover is sized to a square once laid out
                View cover = page.getView().findViewById(R.id.album_art_wrap);
                PlayerApp.waitFor(() -> cover.getWidth() > 0 && cover.getWidth() == cover.getHeight());
            }

            page.getView().findViewById(R.id.next).performClick();
            // Four titles wrap: after Delta at index 3, (3 + 1) % 4 = 0 gives Alpha, so style 5
            // again expects Alpha.
            playing = (playing + 1) % titles.length;
            String following = titles[playing];
            PlayerApp.waitFor(() -> following.contentEquals(title.getText()) && following.equals(PlayerApp.current()));
            // Taken through pause, stop and destroy so that only one now-playing screen is alive
            // when the next style starts.
            screen.pause().stop().destroy();
        }
    }
}
