package obrelia.mp3player.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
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

        // What played is listed under Recently played and Top tracks.
        for (String builtIn : new String[]{main.getString(R.string.playlist_recently_played), main.getString(R.string.playlist_top_tracks)}) {
            main.onBackPressed();
            PlayerApp.waitFor(() -> PlaylistApp.row(main, builtIn) != null && PlaylistApp.row(main, builtIn).isShown());
            PlaylistApp.row(main, builtIn).performClick();
            try { Thread.sleep(3000); PlayerApp.waitFor(() -> true); org.robolectric.shadows.ShadowLooper.idleMainLooper(); } catch (Exception e) {}
            Fragment dbg = main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment");
            System.out.println("DBG frag=" + dbg + " view=" + (dbg == null ? null : dbg.getView()));
            if (dbg != null && dbg.getView() != null) System.out.println("DBG name=" + ((TextView) dbg.getView().findViewById(R.id.playlist_name)).getText() + " details=" + ((TextView) dbg.getView().findViewById(R.id.playlist_details)).getText() + " children=" + ((RecyclerView) dbg.getView().findViewById(R.id.recyclerview)).getChildCount());
            System.out.println("DBG recent=" + new obrelia.s10.mp3player.model.Playlist(-2, "r", 0).getSongs().blockingFirst());
            PlayerApp.waitFor(() -> {
                Fragment shown = main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment");
                return shown != null && shown.getView() != null
                        && builtIn.contentEquals(((TextView) shown.getView().findViewById(R.id.playlist_name)).getText())
                        && PlayerApp.row(shown.getView().findViewById(R.id.recyclerview), "Alpha") != null;
            });
        }
    }
}
