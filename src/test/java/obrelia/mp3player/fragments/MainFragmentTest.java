/*
 * End-to-end test of the home screen. It checks that the tab titles end with the library tabs and
 * checks each tab's rows and counts for the four-song, two-album library. It also checks that the
 * page shown when the activity pauses is the page a new start opens, and that the floating button
 * plays every song shuffled. The restore check expects Genres because Home.tab visited it last, so
 * the tab checks must keep this order.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.helpers.LoopMode;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainFragmentTest {

    @Test
    public void tabsListTheLibraryRememberThePageAndShufflePlaysAll() throws Exception {
        MainActivity main = PlayerApp.start();
        ViewPager pager = main.findViewById(R.id.viewpager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(' ');
        }
        // endsWith allows other pages before the library tabs; the full title string serves as the
        // failure message.
        assertTrue(titles.toString(), titles.toString().endsWith("Songs Playlists Folders Albums Artists Genres "));

        View songs = Home.tab(main, "Songs");
        Home.assertTexts(() -> songs, R.id.song_title, "Alpha", "Bravo", "Charlie", "Delta");
        View folders = Home.tab(main, "Folders");
        Home.assertTexts(() -> folders, R.id.directory_name, "Library");
        // All four songs sit in the single Library folder.
        Home.assertTexts(() -> folders, R.id.directory_song_count, "4 songs");
        View albums = Home.tab(main, "Albums");
        Home.assertTexts(() -> albums, R.id.album_title, "Album One", "Album Two");
        Home.assertTexts(() -> albums, R.id.album_artist, "Artist X", "Artist Y");
        View artists = Home.tab(main, "Artists");
        Home.assertTexts(() -> artists, R.id.artist_name, "Artist X", "Artist Y");
        // Each artist has one album holding two songs.
        Home.assertTexts(() -> artists, R.id.artist_details, "1 album | 2 songs", "1 album | 2 songs");
        View genres = Home.tab(main, "Genres");
        Home.assertTexts(() -> genres, R.id.album_title, "Jazz", "Rock");

        // The page last shown is where the next start opens.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(main, MainActivity.class)).setup().get();
        ViewPager pager2 = again.findViewById(R.id.viewpager);
        // The new pager may start at page 0 and move once the saved page is applied, so the test
        // waits for a non-zero page.
        PlayerApp.waitFor(() -> pager2.getCurrentItem() > 0);
        assertEquals("Genres", pager2.getAdapter().getPageTitle(pager2.getCurrentItem()).toString());

        // The shuffle button plays every song, shuffled.
        again.findViewById(R.id.fab).performClick();
        PlayerApp.waitFor(() -> MusicController.isPlaying() && MusicController.getQueueIds().length == 4);
        assertEquals(LoopMode.SHUFFLE_ALL, MusicController.getRepeatMode());
        // The array is cloned so that sorting does not reorder the returned one. Comparing sorted
        // ids checks that every song is queued, in any order.
        long[] queue = MusicController.getQueueIds().clone();
        Arrays.sort(queue);
        long[] all = PlayerApp.songs.stream().mapToLong(s -> s.id).sorted().toArray();
        assertTrue(Arrays.equals(all, queue));
    }
}
