/*
 * Builds a five-song library and checks that the multiple-select screen, opened on an album, an
 * artist or a folder, lists only that source's songs. It also checks that select-all ticks exactly
 * those songs. The library is scanned once, and the test waits for the song list to reach five
 * before looking up any source, so all three lookups can see Echo. Each screen is opened through
 * SongsMultipleSelectActivityTest.open and read back through titles.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivity;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivityTest;
import obrelia.s10.mp3player.adapters.SongSelectionListAdapter;
import obrelia.s10.mp3player.model.SelectedSong;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class SongsMultipleSelectFragmentTest {

    @Test
    public void anAlbumArtistOrFolderSourceNarrowsTheListAndSelectAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the standard four in Library, and Echo (Artist Y, Album Two) in a folder of its own
        List<File> files = new ArrayList<>();
        for (Song song : TestLibrary.standard()) files.add(new File(song.path));
        files.add(TestLibrary.writeSong(new File(TestLibrary.musicDir(), "Other/echo.wav"), 70,
                "Echo", "Artist Y", "Album Two", "Jazz", 3));
        TestLibrary.scan(files);
        DataManager data = DataManager.getInstance();
        // The scan finishes asynchronously, so the filter skips the earlier emissions.
        // blockingFirst then returns the first list that holds all five songs, or fails after ten
        // seconds.
        data.getSongs().filter(songs -> songs.size() == 5).timeout(10, TimeUnit.SECONDS).blockingFirst();

        Serializable albumOne = data.getAlbums().blockingFirst().stream().filter(a -> a.name.equals("Album One")).findFirst().get();
        SongsMultipleSelectActivity screen = SongsMultipleSelectActivityTest.open(albumOne, 2);
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(screen));
        // select-all ticks what the source shows, nothing more
        screen.findViewById(R.id.select_all_layout).performClick();
        // The delete button becoming enabled is taken as the sign that the selection has been
        // applied before the title is read.
        TestLibrary.waitFor(() -> screen.findViewById(R.id.delete_layout).isEnabled());
        // Stripping every non-digit leaves only the count, so a title such as "2 selected" becomes
        // "2". This assumes the title holds no other digits.
        assertEquals("2", screen.getSupportActionBar().getTitle().toString().replaceAll("\\D", ""));

        Serializable artistY = data.getArtists().blockingFirst().stream().filter(a -> a.name.equals("Artist Y")).findFirst().get();
        // Artist Y spans two folders: Charlie and Delta come from the standard library, and Echo
        // comes from Other.
        assertEquals(Arrays.asList("Charlie", "Delta", "Echo"), titles(SongsMultipleSelectActivityTest.open(artistY, 3)));

        Serializable other = data.getDirectories().blockingFirst().stream().filter(d -> d.name.equals("Other")).findFirst().get();
        // Only Echo was written under Other, so the folder source holds one song.
        assertEquals(Collections.singletonList("Echo"), titles(SongsMultipleSelectActivityTest.open(other, 1)));
    }

    /**
     * Reads titles from the adapter's data rather than from bound rows, so songs scrolled off
     * screen still count, in the adapter's order.
     */
    private static List<String> titles(SongsMultipleSelectActivity screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (SelectedSong song : ((SongSelectionListAdapter) list.getAdapter()).getSongs()) titles.add(song.title);
        return titles;
    }
}
