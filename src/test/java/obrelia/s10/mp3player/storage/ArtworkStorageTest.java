/*
 * Checks how playlist backups rotate between directories. A manual backup writes every playlist to
 * the user dir and moves the one before into the backup dir. The automatic backup writes to the
 * temp dir at most every 12 hours, tracked by a last-backup time in preferences; when due, it
 * first moves the previous temp backup to the auto dir. Helpers add a song by path, run an
 * automatic backup and wait for its time to change, build a playlist's backup file name and read
 * titles back.
 */
package obrelia.s10.mp3player.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class ArtworkStorageTest {

    @Test
    public void backupsRotateThroughTheirDirectories() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Song> songs = TestLibrary.standard();
        AppPreferences prefs = AppPreferences.getInstance(app);
        long rock = PlaylistDatabase.insertPlaylist("Rock", 0);
        add(rock, songs.get(0));

        // Manual: a new backup takes the user dir, the one before it moves to the previous dir.
        PlaylistBackup.backupAllPlaylists(app, PlaylistDatabase.loadAllPlaylists().blockingFirst()).blockingGet();
        add(rock, songs.get(1));
        PlaylistBackup.backupAllPlaylists(app, PlaylistDatabase.loadAllPlaylists().blockingFirst()).blockingGet();
        // After two manual runs, the user dir holds the second backup (Alpha, Bravo) and the
        // backup dir holds the first (Alpha only).
        assertEquals(List.of("Alpha", "Bravo"), titles(ArtworkStorage.getUserPlaylistDir(app), "Rock"));
        assertEquals(List.of("Alpha"), titles(ArtworkStorage.getUserBackupDir(app), "Rock"));

        // Automatic: at most one every 12 hours.
        prefs.setLastAutoBackupPlaylist(0);
        // With the last time set to 0, this first automatic backup is due at once.
        autoBackup(prefs);
        assertEquals(List.of("Alpha", "Bravo"), titles(ArtworkStorage.getTempBackupDir(app), "Rock"));
        PlaylistDatabase.deletePlaylist(new Playlist(rock, "Rock", 0));
        add(PlaylistDatabase.insertPlaylist("Jazz", 0), songs.get(2));
        long last = prefs.getLastAutoBackupPlaylist();
        // Called straight after a run, so it is not due: the stored time stays the same and no
        // Jazz file appears.
        PlaylistBackup.autoBackup(app);
        assertEquals(last, prefs.getLastAutoBackupPlaylist());
        assertFalse(new File(ArtworkStorage.getTempBackupDir(app), file("Jazz")).exists());

        // Once due, the last one moves to the previous dir, and a playlist deleted since keeps its file.
        prefs.setLastAutoBackupPlaylist(System.currentTimeMillis() - 13 * 3600_000L);
        // 13 hours ago is past the 12-hour gap, so this run goes through.
        autoBackup(prefs);
        assertEquals(List.of("Charlie"), titles(ArtworkStorage.getTempBackupDir(app), "Jazz"));
        // Rock was deleted before this run, yet its temp file is still there.
        assertEquals(List.of("Alpha", "Bravo"), titles(ArtworkStorage.getTempBackupDir(app), "Rock"));
        assertFalse(new File(ArtworkStorage.getAutoBackupDir(app), file("Jazz")).exists());
        assertEquals(List.of("Alpha", "Bravo"), titles(ArtworkStorage.getAutoBackupDir(app), "Rock"));
    }

    private static void add(long playlist, Song song) {
        PlaylistDatabase.addTracksToPlaylist(playlist, Collections.singletonList(song.path));
    }

    private static void autoBackup(AppPreferences prefs) {
        long before = prefs.getLastAutoBackupPlaylist();
        PlaylistBackup.autoBackup(RuntimeEnvironment.getApplication());
        // Waits for the stored time to change, which marks the run as done, so use this only when
        // a backup is due; otherwise the time never changes.
        TestLibrary.waitFor(() -> prefs.getLastAutoBackupPlaylist() != before);
    }

    /** The backup file name of a local playlist. */
    private static String file(String playlist) {
        // Base64 of the name's bytes, with '/' turned into '-' so it cannot split a path, plus the
        // .m3up extension; this must match the app's own naming exactly.
        return Base64.encodeToString(playlist.getBytes(), Base64.DEFAULT).replace("/", "-") + ".m3up";
    }

    private static List<String> titles(String dir, String playlist) throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads the file with the app's own local m3u reader, so titles come back in file order.
        for (Song song : PlaylistBackup.readLocalM3u(new File(dir, file(playlist)))) {
            titles.add(song.title);
        }
        return titles;
    }
}
