/*
 * Checks that a song row's popup menu adds that song to a playlist chosen in a dialog. The
 * playlist is inserted straight into the database, and the songs list is found among the main
 * fragment's child fragments. The test taps through the menu and the dialog by visible text, then
 * checks both the count shown on the playlist's row and the stored contents.
 */
package obrelia.s10.mp3player.bottomsheet;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistApp;
import obrelia.mp3player.fragments.SongsFragment;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistSheetTest {

    @Test
    public void songMenuAddsTheSongToTheChosenPlaylist() throws Exception {
        MainActivity main = PlaylistApp.start();
        PlaylistDatabase.insertPlaylist("Rock", 0);
        // Waiting for the row shows that the directly inserted playlist has reached the app before
        // the menu is used.
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Rock") != null);
        RecyclerView songs = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof SongsFragment)
                .findFirst().get().getView().findViewById(R.id.recyclerview);
        PlayerApp.waitFor(() -> PlayerApp.row(songs, "Charlie") != null);

        PlayerApp.row(songs, "Charlie").findViewById(R.id.popup_menu).performClick();
        PlaylistApp.tap(main.getString(R.string.add_to_playlist));
        // The dialog's options appear asynchronously, and tapping Rock before its row exists in
        // the menu container would miss it.
        PlayerApp.waitFor(() -> PlayerApp.row(ShadowDialog.getLatestDialog().findViewById(R.id.menu_container), "Rock") != null);
        PlaylistApp.tap("Rock");

        PlayerApp.waitFor(() -> "1 song".equals(PlaylistApp.count(main, "Rock")));
        // The playlist's songs are read back by the id found for its name, so the database is
        // checked and not only the label.
        assertEquals("Charlie", new Playlist(PlaylistDatabase.findPlaylistIdByName("Rock"), "Rock", 0)
                .getSongs().blockingFirst().get(0).title);
    }
}
