/*
 * Checks an album's page end to end: one more song is scanned into Album Two, the album is opened
 * from the Albums tab, its rows are read back, one row is played, and the toolbar's sort items are
 * used. Playing a row is expected to queue every song of the album, and each sort choice both
 * reorders the rows and is stored in AppPreferences.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.adapters.SectionedAdapter;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

import obrelia.testing.TestLibrary;

import java.io.File;
import java.util.Collections;

/**
 * The 2000dp-tall screen gives the list room to lay out all its rows, so every title can be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlbumDetailFragmentTest {

    @Test
    public void albumPageListsItsTracksInTrackOrderAndPlaysOne() throws Exception {
        MainActivity main = PlayerApp.start();
        // Third track of Album Two, first by title.
        TestLibrary.scanMore(Collections.singletonList(TestLibrary.writeSong(
                new File(TestLibrary.musicDir(), "Library/aardvark.wav"), 60, "Aardvark", "Artist Y", "Album Two", "Jazz", 3)));

        Home.click(Home.tab(main, "Albums"), "Album Two");
        View page = Home.page(main);
        // Track order puts Aardvark, track 3, last even though it comes first by title.
        Home.assertTexts(() -> page, R.id.song_title, "Charlie", "Delta", "Aardvark");

        Home.click(page, "Delta");
        PlayerApp.waitFor(() -> MusicController.isPlaying() && "Delta".equals(PlayerApp.current()));
        // Playing one row queues all three songs of the album.
        assertEquals(3, MusicController.getQueueIds().length);

        // The page's menu sorts its songs: Z-A is kept for the album page; A-Z adds sections
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // The menu is filled in later, so the sort item is awaited before it is used.
        PlayerApp.waitFor(() -> toolbar.getMenu().findItem(R.id.menu_sort_by_za) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_za, 0));
        assertEquals("title_key DESC", AppPreferences.getInstance(main).getAlbumSongSortOrder());
        // Descending by title gives Delta, Charlie, Aardvark.
        Home.assertTexts(() -> page, R.id.song_title, "Delta", "Charlie", "Aardvark");
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_az, 0));
        Home.assertTexts(() -> page, R.id.song_title, "Aardvark", "Charlie", "Delta");
        SectionedAdapter adapter = (SectionedAdapter) ((RecyclerView) page.findViewById(R.id.recyclerview)).getAdapter();
        // After A-Z the adapter has sections turned on.
        assertTrue(adapter.isSectionsEnabled());
    }
}
