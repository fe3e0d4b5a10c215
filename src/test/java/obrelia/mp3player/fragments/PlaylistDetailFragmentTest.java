/*
 * Tapping a stored playlist opens its detail page, and tapping a song there plays the playlist in
 * its stored order. The played song must then appear in the recently played and top tracks
 * built-in playlists. page and shows look the page up by its fragment tag each time and give null
 * or false while it is absent, so they can be polled.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistDetailFragmentTest {

    @Test
    public void tappedPlaylistOpensOnItsPageAndPlaysItsSongs() throws Exception {
        MainActivity main = PlaylistApp.start();
        long id = PlaylistDatabase.insertPlaylist("Evening", 0);
        // Index 3 then 0 is the order the queue assertion below expects.
        PlaylistDatabase.addTracksToPlaylist(id, Arrays.asList(PlayerApp.songs.get(3).path, PlayerApp.songs.get(0).path));
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Evening") != null);

        PlaylistApp.row(main, "Evening").performClick();
        PlayerApp.waitFor(() -> shows(main, "Evening", "Alpha"));
        assertEquals("2 songs", ((TextView) page(main).findViewById(R.id.playlist_details)).getText().toString());

        PlayerApp.row(page(main).findViewById(R.id.recyclerview), "Alpha").performClick();
        PlayerApp.waitFor(MusicController::isPlaying);
        assertEquals("Alpha", PlayerApp.current());
        // The queue holds only this playlist's songs, in playlist order, not the whole library.
        assertArrayEquals(new long[]{PlayerApp.songs.get(3).id, PlayerApp.songs.get(0).id}, MusicController.getQueueIds());

        // What played is listed under Recently played and Top tracks.
        for (int builtIn : new int[]{R.string.playlist_recently_played, R.string.playlist_top_tracks}) {
            String name = main.getString(builtIn);
            // Back leaves the open detail page before each built-in playlist is opened. On the
            // second pass it leaves the first built-in's page.
            main.onBackPressed();
            // Waits for the row to be shown, not only present, since it must be on screen once the
            // page has closed.
            PlayerApp.waitFor(() -> PlaylistApp.row(main, name) != null && PlaylistApp.row(main, name).isShown());
            PlaylistApp.row(main, name).performClick();
            PlayerApp.waitFor(() -> shows(main, name, "Alpha"));
        }
    }

    private static View page(MainActivity main) {
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment");
        return page == null ? null : page.getView();
    }

    /** The playlist's page is up and lists the song. */
    private static boolean shows(MainActivity main, String playlist, String song) {
        View page = page(main);
        // The page title and a matching row must both be present, so a page still showing another
        // playlist does not count.
        return page != null && playlist.contentEquals(((TextView) page.findViewById(R.id.playlist_name)).getText())
                && PlayerApp.row(page.findViewById(R.id.recyclerview), song) != null;
    }
}
