/*
 * File browser test. It builds a Tunes folder holding a scanned song, an unscanned song under Sub,
 * a text file and a hidden folder, then browses Folders, Internal storage and Tunes. Only Sub and
 * echo.wav are listed, so the text file and the dot-folder are left out, and the count reads one
 * media file. Tapping echo.wav plays a queue holding only that song's database id.
 */
package obrelia.mp3player.fragments;

import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FileBrowserFragmentTest {

    @Test
    public void browserShowsSubFoldersAndAudioFilesAndPlaysAFile() throws Exception {
        MainActivity main = PlayerApp.start();
        File tunes = new File(Environment.getExternalStorageDirectory(), "Tunes");
        File echo = TestLibrary.writeSong(new File(tunes, "echo.wav"), 60, "Echo", "Artist Z", "Album Three", "Pop", 1);
        // Only echo is scanned into the database; foxtrot stays a file on disk under Sub.
        TestLibrary.scanMore(Collections.singletonList(echo));
        TestLibrary.writeSong(new File(tunes, "Sub/foxtrot.wav"), 60, "Foxtrot", "Artist Z", "Album Three", "Pop", 2);
        new File(tunes, "notes.txt").createNewFile();
        new File(tunes, ".hidden").mkdir();

        Home.click(Home.tab(main, "Folders"), "Folders");
        Home.click(Home.page(main), "Internal storage");
        Home.click(Home.page(main), "Tunes");
        View tunesPage = Home.page(main);
        Home.assertTexts(() -> tunesPage, R.id.directory_name, "Sub", "echo.wav");
        Home.assertTexts(() -> tunesPage, R.id.directory_song_count, "1 media file");

        Home.click(tunesPage, "echo.wav");
        // The id is looked up by path, so matching it against the queue shows that the tapped file
        // resolved to its scanned song.
        long id = MusicDatabase.getInstance().getSongIdByPath(echo.getPath());
        PlayerApp.waitFor(() -> MusicController.isPlaying()
                && Arrays.equals(new long[]{id}, MusicController.getQueueIds()));
    }
}
