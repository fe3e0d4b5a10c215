/*
 * Runs the song tag editor end to end in Robolectric: MainActivity fires the editor's intent for
 * the first library song, the test builds the editor from it, waits for the fields to load,
 * rewrites title, album, artist and genre, and saves from the menu. It then checks that the new
 * values reach the song stream, the album, artist and genre lists from DataManager, and the
 * per-song genre in MusicDatabase. Each step waits, because loading and saving finish in the
 * background.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class SongTagEditorActivityTest {

    @Test
    public void editedTagsOfASongAreShownInTheLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so every activity in the flow is created with both
        // storage permissions in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first song of the standard library is the one the editor later shows as "Alpha" with
        // genre "Rock".
        Song alpha = TestLibrary.standard().get(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationHelper.openSongTagEditor(main, alpha); // as the song menu's "edit tags"
        // Robolectric records the started intent instead of launching it, so the editor is built
        // by hand from exactly what the helper sent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SongTagEditorActivity editor = Robolectric.buildActivity(SongTagEditorActivity.class, intent).setup().get();
        EditText genre = editor.findViewById(R.id.new_genre_name);
        // The fields fill in after the activity is set up; reading the title before the genre
        // shows "Rock" would race the load.
        TestLibrary.waitFor(() -> "Rock".contentEquals(genre.getText()));
        assertEquals("Alpha", ((EditText) editor.findViewById(R.id.new_track_name)).getText().toString());

        ((EditText) editor.findViewById(R.id.new_track_name)).setText("Aleph");
        ((EditText) editor.findViewById(R.id.new_album_name)).setText("Album Nine");
        ((EditText) editor.findViewById(R.id.new_artist_name)).setText("Artist Z");
        genre.setText("Blues");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Finishing is the only sign the save is done, so the later reads wait for it.
        TestLibrary.waitFor(editor::isFinishing);

        // The song stream can emit before the edit lands; the filter skips emissions until the
        // title is "Aleph", and the timeout fails the test after 10 seconds instead of hanging.
        // findFirst().get() throws if the song's id is missing from an emission.
        Song song = DataManager.getInstance().getSongs()
                .map(songs -> songs.stream().filter(s -> s.id == alpha.id).findFirst().get())
                .filter(s -> s.title.equals("Aleph")).timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertEquals("Album Nine", song.albumName);
        assertEquals("Artist Z", song.artistName);
        assertTrue(names(DataManager.getInstance().getAlbums().blockingFirst()).contains("Album Nine"));
        assertTrue(names(DataManager.getInstance().getArtists().blockingFirst()).contains("Artist Z"));
        NamedItem blues = MusicDatabase.getInstance().getGenreForSong((int) alpha.id);
        assertEquals("Blues", blues.name);
        assertTrue(names(DataManager.getInstance().getGenres().blockingFirst()).contains("Blues"));
    }

    /**
     * Joins every item's name with a trailing '|', e.g. albums "A" and "B" give "A|B|". The
     * callers check with contains, which matches substrings, so "Blues" would also be found inside
     * "Blues Rock". Anything that is neither AlbumArt nor ArtistItem is cast to NamedItem.
     */
    static String names(List<?> items) {
        StringBuilder names = new StringBuilder();
        for (Object item : items) {
            names.append(item instanceof AlbumArt ? ((AlbumArt) item).name
                    : item instanceof ArtistItem ? ((ArtistItem) item).name : ((NamedItem) item).name).append('|');
        }
        return names.toString();
    }
}
