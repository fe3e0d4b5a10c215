/*
 * Checks end to end that deleting two ticked songs from the multi-select screen removes their
 * files and takes them out of the library, out of a playlist holding all four songs and out of the
 * play queue. Storage permissions are granted and a real MusicService is registered for binding.
 * The screen is then opened and the queue filled with the four songs before ticking. After the
 * confirm dialog, the list shrinking to two rows and the prompt view appearing mark completion,
 * and then each store is checked.
 */
package obrelia.s10.mp3player.delete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.MusicService;
import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivity;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivityTest;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class DeleteControllerTest {

    @Test
    public void twoTickedSongsAreDeletedFromFilesListsPlaylistAndQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Song> songs = TestLibrary.standard(); // Alpha, Bravo, Charlie, Delta
        long[] ids = new long[4];
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ids[i] = songs.get(i).id;
            paths.add(songs.get(i).path);
        }
        Playlist mix = new Playlist(PlaylistDatabase.insertPlaylist("Mix", 0), "Mix", 0);
        PlaylistDatabase.addTracksToPlaylist(mix.playlistId, paths);
        // Robolectric does not start services on bind, so the created service's binder is
        // registered under its component; MusicController's bind then reaches this instance, which
        // the isConnected wait confirms.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));

        SongsMultipleSelectActivity screen = SongsMultipleSelectActivityTest.open(null, 4);
        TestLibrary.waitFor(MusicController::isConnected);
        // The queue is filled only once the controller is connected, and waiting for a length of 4
        // makes sure removal from the queue is really being tested.
        MusicController.openQueue(app, ids, 0, -1, MpUtils.MediaCategory.NA);
        TestLibrary.waitFor(() -> MusicController.getQueueIds().length == 4);

        // Rows are zero-based, so Alpha and Delta, at 0 and 3, are kept.
        SongsMultipleSelectActivityTest.tick(screen, 1, 2); // Bravo, Charlie
        TestLibrary.waitFor(() -> screen.findViewById(R.id.delete_layout).isEnabled());
        screen.findViewById(R.id.delete_layout).performClick();
        TestLibrary.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The confirmation text must mention the number of ticked songs, 2.
        assertTrue(confirm.getContentView().getText().toString().contains("2"));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        RecyclerView list = screen.findViewById(R.id.list);
        // The row count going from 4 to 2 and the prompt view being attached are both awaited, so
        // the checks run after the delete has finished and reported.
        TestLibrary.waitFor(() -> list.getAdapter().getItemCount() == 2
                && screen.getWindow().getDecorView().findViewById(R.id.tv_prompt) != null);
        assertFalse(new File(paths.get(1)).exists());
        assertFalse(new File(paths.get(2)).exists());
        assertTrue(new File(paths.get(0)).exists());
        assertEquals(Arrays.asList("Alpha", "Delta"), titles(DataManager.getInstance().getSongs().blockingFirst()));
        assertEquals(Arrays.asList("Alpha", "Delta"), titles(PlaylistDatabase.loadPlaylistTracks(mix).blockingFirst()));
        // The queue keeps the surviving ids in their original order, Alpha then Delta.
        assertArrayEquals(new long[]{ids[0], ids[3]}, MusicController.getQueueIds());
        TextView toast = screen.getWindow().getDecorView().findViewById(R.id.tv_prompt);
        // The prompt must match the plural resource formatted for 2 deleted tracks.
        assertEquals(MpUtils.getQuantityText(app, R.plurals.NNNtracksdeleted, 2), toast.getText().toString());
    }

    /**
     * Maps songs to titles in list order, so the comparisons here and in SongDeleterTest are
     * order-sensitive.
     */
    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.title);
        return titles;
    }
}
