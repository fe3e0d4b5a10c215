/*
 * Edits a stored playlist from its detail page: a song is removed through its row menu, and one is
 * added through the song picker activity. Both the page and the database are checked after each
 * step. The page is found by the fragment tag "PlaylistDetailFragment". titles, details and stored
 * read the shown rows, the count text and the stored songs, so each step can be polled until it
 * settles.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.SetNewPlaylistActivity;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.testing.PlayerApp;

/** A stored playlist's page edits it: the song menu removes a song, the header's add button adds picked ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistDetailFragmentEditTest {

    @Test
    public void songMenuRemovesASongAndTheAddButtonAddsPickedOnes() throws Exception {
        MainActivity main = PlaylistApp.start();
        // The playlist is inserted after start, so the tab must pick it up on its own, which the
        // next wait polls for.
        long id = PlaylistDatabase.insertPlaylist("Evening", 0);
        // Songs are added as index 3 then 0. The expected page order Delta, Alpha therefore shows
        // that the playlist's own order is kept, not title order.
        PlaylistDatabase.addTracksToPlaylist(id, Arrays.asList(PlayerApp.songs.get(3).path, PlayerApp.songs.get(0).path));
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Evening") != null);
        PlaylistApp.row(main, "Evening").performClick();
        PlayerApp.waitFor(() -> titles(main).equals(Arrays.asList("Delta", "Alpha")));

        // Alpha's menu: Remove from playlist
        PlayerApp.row(list(main), "Alpha").findViewById(R.id.popup_menu).performClick();
        PlaylistApp.tap(main.getString(R.string.remove_from_playlist));
        PlayerApp.waitFor(() -> titles(main).equals(Collections.singletonList("Delta")));
        assertEquals("1 song", details(main));
        // The database is checked as well as the page, so a change that is only drawn on screen
        // fails here.
        assertEquals(Collections.singletonList("Delta"), stored(id));

        // The header's add button opens the picker without the songs already in; Charlie is picked
        page(main).findViewById(R.id.iv_add_songs).performClick();
        // The add button starts the picker by an intent. The test captures that intent and builds
        // the activity from it itself.
        Intent toPicker = shadowOf(main).getNextStartedActivity();
        SetNewPlaylistActivity picker = Robolectric.buildActivity(SetNewPlaylistActivity.class, toPicker).setup().get();
        RecyclerView choices = picker.findViewById(R.id.recyclerview);
        PlayerApp.waitFor(() -> PlayerApp.row(choices, "Charlie") != null);
        // Delta is already in the playlist, so the picker must leave it out.
        assertNull(PlayerApp.row(choices, "Delta"));
        PlayerApp.row(choices, "Charlie").findViewById(R.id.song_layout).performClick();
        // Confirming from the menu should finish the picker. The next wait checks this before the
        // page is read again.
        shadowOf(picker).clickMenuItem(R.id.action_confrim);
        PlayerApp.waitFor(picker::isFinishing);

        // The picked song is appended after the one that remains, giving Delta then Charlie.
        PlayerApp.waitFor(() -> titles(main).equals(Arrays.asList("Delta", "Charlie")));
        assertEquals("2 songs", details(main));
        assertEquals(Arrays.asList("Delta", "Charlie"), stored(id));
    }

    /**
     * Throws when the detail fragment is not in the manager. titles guards against that before
     * calling it.
     */
    private static View page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment").getView();
    }

    private static RecyclerView list(MainActivity main) {
        return page(main).findViewById(R.id.recyclerview);
    }

    private static String details(MainActivity main) {
        return ((TextView) page(main).findViewById(R.id.playlist_details)).getText().toString();
    }

    /** The song titles the playlist's page lists, top to bottom (empty while it is not up). */
    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // Returns an empty list instead of failing while the page is absent, so waitFor can keep
        // polling.
        if (main.getSupportFragmentManager().findFragmentByTag("PlaylistDetailFragment") == null
                || page(main) == null) return titles;
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.song_title);
            // Only song_title views that are shown are counted, so hidden rows add nothing.
            if (title != null && title.isShown()) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The titles of the songs the playlist holds in the database. */
    private static List<String> stored(long id) {
        List<String> titles = new ArrayList<>();
        // Builds a Playlist for the id and blocks on the first emission of its song stream. The
        // name and 0 are passed as the test inserted them.
        new Playlist(id, "Evening", 0).getSongs().blockingFirst().forEach(song -> titles.add(song.title));
        return titles;
    }
}
