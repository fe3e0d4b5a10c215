package obrelia.mp3player.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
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
        PlaylistDatabase.addTracksToPlaylist(id, Arrays.asList(PlayerApp.songs.get(3).path, PlayerApp.songs.get(0).path));
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Evening") != null);

        PlaylistApp.row(main, "Evening").performClick();
        PlayerApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment") != null);
        View page = main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment").getView();
        RecyclerView songs = page.findViewById(R.id.recyclerview);
        PlayerApp.waitFor(() -> PlayerApp.row(songs, "Alpha") != null);
        assertEquals("Evening", ((TextView) page.findViewById(R.id.playlist_name)).getText().toString());
        assertEquals("2 songs", ((TextView) page.findViewById(R.id.playlist_details)).getText().toString());

        PlayerApp.row(songs, "Alpha").performClick();
        PlayerApp.waitFor(MusicController::isPlaying);
        assertEquals("Alpha", PlayerApp.current());
        assertArrayEquals(new long[]{PlayerApp.songs.get(3).id, PlayerApp.songs.get(0).id}, MusicController.getQueueIds());
    }
}
