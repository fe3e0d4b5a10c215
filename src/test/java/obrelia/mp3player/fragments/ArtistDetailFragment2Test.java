/*
 * Opens Jazz from the Genres tab and checks that its page lists Charlie and then Delta. The
 * h2000dp qualifier gives a tall screen, so every row is laid out and can be found.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ArtistDetailFragment2Test {

    @Test
    public void genrePageListsTheGenresSongs() throws Exception {
        MainActivity main = PlayerApp.start();
        Home.click(Home.tab(main, "Genres"), "Jazz");
        Home.assertTexts(() -> Home.page(main), R.id.song_title, "Charlie", "Delta");
    }
}
