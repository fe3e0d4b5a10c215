/*
 * Opens search from the Songs tab's toolbar action and types a series of queries. Matching songs,
 * artists and albums all show their text in artist_name views. Matching ignores case: "artist y"
 * finds Artist Y and "BRAV" finds Bravo. A query with no match shows the empty view. The h2000dp
 * qualifier gives a tall screen so every result is laid out at once for assertTexts. Last, a found
 * song is tapped and the test waits until it plays.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchActivityTest {

    @Test
    public void searchFromTheToolbarFindsSongsAndArtistsByTextAndPlaysAFoundSong() throws Exception {
        MainActivity main = PlayerApp.start();
        Home.tab(main, "Songs");
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        View screen = search.getWindow().getDecorView();

        ((EditText) search.findViewById(R.id.search_input)).setText("artist y");
        // Charlie and Delta match through their artist, listed with Artist Y itself.
        Home.assertTexts(() -> screen, R.id.artist_name, "Charlie", "Delta", "Artist Y");
        ((EditText) search.findViewById(R.id.search_input)).setText("BRAV");
        Home.assertTexts(() -> screen, R.id.artist_name, "Bravo");
        ((EditText) search.findViewById(R.id.search_input)).setText("zulu");
        Home.assertTexts(() -> screen, R.id.artist_name);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty).getVisibility());

        ((EditText) search.findViewById(R.id.search_input)).setText("album");
        Home.assertTexts(() -> screen, R.id.artist_name, "Album One", "Album Two");
        ((EditText) search.findViewById(R.id.search_input)).setText("a");
        Home.click(screen, "Charlie");
        PlayerApp.waitFor(() -> MusicController.isPlaying() && "Charlie".equals(PlayerApp.current()));
    }
}
