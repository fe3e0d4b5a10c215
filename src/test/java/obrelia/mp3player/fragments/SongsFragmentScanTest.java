/*
 * Starts from four library songs, then writes and scans three new files one at a time and hands
 * each to AudioFiles. After each file it waits until DataManager's song stream reports the new
 * size. Finally it checks that the Songs tab lists all seven in title order.
 */
package obrelia.mp3player.fragments;

import android.app.Application;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.TimeUnit;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AudioFiles;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SongsFragmentScanTest {

    @Test
    public void rowsFollowFilesScannedInABurst() throws Exception {
        MainActivity main = PlayerApp.start();
        Home.assertTexts(() -> Home.tab(main, "Songs"), R.id.song_title, "Alpha", "Bravo", "Charlie", "Delta");
        // The scanner adds each file to the library in turn; here all three land before the list
        // runs on the main thread again.
        Application app = RuntimeEnvironment.getApplication();
        String[] titles = {"Echo", "Bruno", "Foxtrot"};
        for (int i = 0; i < titles.length; i++) {
            // Each file is named and tagged with its title, under a shared artist, album and
            // genre.
            File file = TestLibrary.writeSong(new File(TestLibrary.musicDir(), titles[i] + ".wav"), 70,
                    titles[i], "Artist Z", "Album Z", "Pop", i + 1);
            MediaStore.scanFile(app.getContentResolver(), file);
            AudioFiles.handleScannedFile(app, file.getPath());
            // The four starting songs plus i + 1 new ones: 5 after Echo, 7 after Foxtrot.
            int size = 5 + i;
            // Blocks until a list of that size is emitted, and fails after 10 seconds.
            DataManager.getInstance().getSongs().filter(songs -> songs.size() == size)
                    .timeout(10, TimeUnit.SECONDS).blockingFirst();
        }

        // Bruno lands between Bravo and Charlie, which shows the rows are sorted by title rather
        // than by scan order.
        Home.assertTexts(() -> Home.tab(main, "Songs"), R.id.song_title,
                "Alpha", "Bravo", "Bruno", "Charlie", "Delta", "Echo", "Foxtrot");
    }
}
