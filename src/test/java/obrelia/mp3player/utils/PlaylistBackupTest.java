/*
 * Runs a full backup and restore of local playlists from the Playlist tab's menu, then an
 * automatic backup that must include a video playlist. Rock and Jazz are made directly in
 * PlaylistDatabase and backed up to ArtworkStorage's user playlist directory. They are then
 * deleted and restored from the manual backup. Every step waits on what the screen shows, since
 * the work finishes asynchronously. The automatic part forces the last-backup time to zero and
 * reads the video backup files back with PlaylistBackup.readYoutubeM3u.
 */
package obrelia.mp3player.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistApp;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu2;
import obrelia.s10.mp3player.storage.ArtworkStorage;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistBackupTest {

    @Test
    public void backupWritesThePlaylistsAndRestoreBringsThemBackAfterDeletion() throws Exception {
        MainActivity main = PlaylistApp.start();
        long rock = PlaylistDatabase.insertPlaylist("Rock", 0);
        PlaylistDatabase.addTracksToPlaylist(rock, Arrays.asList(PlayerApp.songs.get(0).path, PlayerApp.songs.get(1).path));
        long jazz = PlaylistDatabase.insertPlaylist("Jazz", 0);
        PlaylistDatabase.addTracksToPlaylist(jazz, Collections.singletonList(PlayerApp.songs.get(2).path));
        // Waiting for both counts makes sure the tracks were added before the backup reads the
        // database.
        PlayerApp.waitFor(() -> "1 song".equals(PlaylistApp.count(main, "Jazz")) && "2 songs".equals(PlaylistApp.count(main, "Rock")));

        menu(main, R.id.backup_playlist);
        // The success message appears as a view under R.id.toast_position, so its presence marks
        // the backup as done.
        PlayerApp.waitFor(() -> PlayerApp.row(main.findViewById(R.id.toast_position),
                main.getString(R.string.backup_playlist_success)) != null);
        File backup = new File(ArtworkStorage.getUserPlaylistDir(main));
        // One file per local playlist (My Favourite, Rock, Jazz) beside the info file.
        assertTrue(new File(backup, "info").exists());
        assertEquals(3, backup.list((dir, name) -> name.endsWith(".m3up")).length);
        menu(main, R.id.backup_playlist);  // a second backup asks first, naming the last one
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.getContentView().getText().toString().endsWith("Back up again?"));
        // Dismissing without confirming leaves the first backup as it is.
        again.dismiss();

        PlaylistDatabase.deletePlaylists(Arrays.asList(rock, jazz));
        // The restore only proves something once both rows are gone from the tab.
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Rock") == null && PlaylistApp.row(main, "Jazz") == null);

        menu(main, R.id.restore_playlist);
        PlayerApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetMenu2);
        // The restore choice opens a bottom sheet, and picking manual backups reads the files
        // written above.
        PlaylistApp.tap(main.getString(R.string.manual_backups));
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Rock") != null && PlaylistApp.row(main, "Jazz") != null);
        assertEquals("2 songs", PlaylistApp.count(main, "Rock"));
        assertEquals("1 song", PlaylistApp.count(main, "Jazz"));

        // The automatic backup of a video playlist keeps each video's title and artist
        Tracker video = new Tracker("Night Drive", "Band Y", "vid00000001");
        // The video must be in the video table first, so its title and artist can be stored beside
        // its id.
        DataRepositories.getInstance().getVideoDao().insertAll(Collections.singletonList(video));
        // Drive is inserted with type 1, unlike the 0 used for Rock and Jazz, and it holds a video
        // id instead of a file path.
        long drive = PlaylistDatabase.insertPlaylist("Drive", 1);
        PlaylistDatabase.addTracksToPlaylist(drive, Collections.singletonList(video.getId()));
        // The start after the next twelve hours backs up every playlist
        AppPreferences.getInstance(main).setLastAutoBackupPlaylist(0);
        PlaylistBackup.autoBackup(main);
        // autoBackup stores a new time when it finishes, so a positive value marks completion.
        PlayerApp.waitFor(() -> AppPreferences.getInstance(main).getLastAutoBackupPlaylist() > 0);
        File[] videos = new File(ArtworkStorage.getTempBackupDir(main)).listFiles((dir, name) -> name.endsWith(".m3uyp"));
        List<Tracker> backedUp = new ArrayList<>();
        for (File file : videos) backedUp.addAll(PlaylistBackup.readYoutubeM3u(file));
        // contains relies on Tracker's equals, so what is read back must match the inserted video.
        assertTrue(backedUp.contains(video));
    }

    /** Picks the item of the Playlist tab's menu (the header's more button). */
    private static void menu(MainActivity main, int item) {
        // The popup's listener is called directly with the chosen item, as a tap on that item
        // would.
        main.findViewById(R.id.playlist_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
