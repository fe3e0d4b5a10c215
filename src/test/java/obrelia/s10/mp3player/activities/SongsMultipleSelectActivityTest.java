/*
 * Drives the multi-select "manage" screen the way a user does: open builds it from the intent
 * MainActivity fires and waits for the rows, tick clicks rows and waits for the title's count, and
 * rowTitled finds a bottom-sheet row by its label. The test ticks three of the four standard
 * songs, adds them through the sheet to a playlist created beforehand, and reads the playlist's
 * tracks back from PlaylistDatabase in order.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class SongsMultipleSelectActivityTest {

    /** The app's "manage" screen over the source (null: all songs), opened from MainActivity, with its rows loaded. */
    public static SongsMultipleSelectActivity open(Serializable source, int rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationHelper.openMultipleSelect(main, source);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SongsMultipleSelectActivity screen = Robolectric.buildActivity(SongsMultipleSelectActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // Both counts must match: the adapter can know the items before the RecyclerView has laid
        // out their children, and tick needs laid-out view holders to click.
        TestLibrary.waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return screen;
    }

    /** Ticks the rows at the given positions as the user does, until the title counts them. */
    public static void tick(SongsMultipleSelectActivity screen, int... positions) {
        RecyclerView list = screen.findViewById(R.id.list);
        String before = selectedCount(screen);
        // A title with no digits counts as zero; with 2 already counted and positions 0, 1, 3 the
        // expected title number is 5. Each position must be laid out, since
        // findViewHolderForAdapterPosition returns null for rows that are not.
        int expected = (before.isEmpty() ? 0 : Integer.parseInt(before)) + positions.length;
        for (int position : positions) {
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.song_layout).performClick();
        }
        // Each tick updates the selection in the background; the title follows the last one.
        TestLibrary.awaitEquals(String.valueOf(expected), () -> selectedCount(screen));
    }

    private static String selectedCount(SongsMultipleSelectActivity screen) {
        // Strips every non-digit, so the title must hold a single number; "3 of 12" would read as
        // "312".
        return screen.getSupportActionBar().getTitle().toString().replaceAll("\\D", "");
    }

    /**
     * Looks only at the group's direct children and needs an exact title match; a missing row
     * throws an AssertionError that names the title.
     */
    static View rowTitled(ViewGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            TextView text = row.findViewById(R.id.menu_item_title);
            if (text != null && title.contentEquals(text.getText())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void threeTickedSongsAreAddedToAPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Called only to set up the library; its four songs are the four rows that open waits for.
        TestLibrary.standard();
        // Created before the screen opens so the playlist already exists when the bottom sheet
        // lists playlists.
        long playlistId = PlaylistDatabase.insertPlaylist("Mix", 0);

        SongsMultipleSelectActivity screen = open(null, 4);
        tick(screen, 0, 1, 3); // Alpha, Bravo, Delta
        // The add button is enabled only once the selection has reached the screen.
        TestLibrary.waitFor(() -> screen.findViewById(R.id.add_to_playlist_layout).isEnabled());
        assertEquals("3", selectedCount(screen));

        screen.findViewById(R.id.add_to_playlist_layout).performClick();
        TestLibrary.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup rows = sheet.findViewById(R.id.menu_container);
        // Waits until the container holds more than one child, so the playlist rows have been
        // added before rowTitled scans them.
        TestLibrary.waitFor(() -> rows.getChildCount() > 1);
        rowTitled(rows, "Mix").performClick();
        // The sheet closing is the signal that the tracks were handed over for adding.
        TestLibrary.waitFor(() -> !sheet.isShowing());

        // A Playlist with the same id, name and value is enough to query its tracks.
        Playlist mix = new Playlist(playlistId, "Mix", 0);
        List<String> added = new ArrayList<>();
        for (Song song : PlaylistDatabase.loadPlaylistTracks(mix).blockingFirst()) added.add(song.title);
        // The list comparison checks order too: tracks must come back in list order, Alpha, Bravo,
        // Delta.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Delta"), added);
    }
}
