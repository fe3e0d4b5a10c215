/*
 * Exercises the playlist rows' popup menu on the running app: one rename to a name already used in
 * another case, which is refused with a toast, then a real rename and a confirmed delete. The test
 * reads each outcome from the rows shown on screen, waiting for each change because the list
 * updates in the background.
 */
package obrelia.s10.mp3player.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistApp;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

/**
 * A tall screen, so both playlist rows fit in view together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistAdapterTest {

    @Test
    public void rowMenuRenamesRefusingATakenNameAndDeletes() throws Exception {
        MainActivity main = PlaylistApp.start();
        long rock = PlaylistDatabase.insertPlaylist("Rock", 0);
        // One track is added so the later "1 song" check shows the tracks staying with the
        // playlist through the rename.
        PlaylistDatabase.addTracksToPlaylist(rock, Collections.singletonList(PlayerApp.songs.get(0).path));
        PlaylistDatabase.insertPlaylist("Jazz", 0);
        // Playlists inserted straight into the database show up asynchronously, so the test waits
        // for both rows.
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Jazz") != null && PlaylistApp.row(main, "Rock") != null);

        // A name in use, in other case, is refused and the playlist keeps its name.
        PlaylistApp.row(main, "Rock").findViewById(R.id.popup_menu).performClick();
        PlaylistApp.tap("Rename");
        // "JAZZ" differs from "Jazz" only in case, and the name counts as taken.
        PlaylistApp.answer("JAZZ");
        // The toast text is formatted with the name that was typed, so it must be "JAZZ" here.
        PlayerApp.waitFor(() -> PlayerApp.row(main.findViewById(R.id.toast_position),
                main.getString(R.string.playlist_already_exist, "JAZZ")) != null);
        assertNotNull(PlaylistApp.row(main, "Rock"));

        PlaylistApp.row(main, "Rock").findViewById(R.id.popup_menu).performClick();
        PlaylistApp.tap("Rename");
        PlaylistApp.answer("Blues");
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Blues") != null && PlaylistApp.row(main, "Rock") == null);
        assertEquals("1 song", PlaylistApp.count(main, "Blues"));

        PlaylistApp.row(main, "Blues").findViewById(R.id.popup_menu).performClick();
        PlaylistApp.tap("Delete");
        // Lets the confirmation dialog be created before the test reads it.
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Blues") == null);
        // Deleting one playlist must leave the other one in place.
        assertNotNull(PlaylistApp.row(main, "Jazz"));
    }
}
