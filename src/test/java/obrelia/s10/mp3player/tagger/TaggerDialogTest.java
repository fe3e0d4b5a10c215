/*
 * Drives the tag rename dialog twice against the standard test library: once opened from an artist
 * row's popup menu, once created directly for a genre. The shared rename helper waits for the
 * dialog fragment, types the name, saves and checks the success toast. Each step then checks the
 * result itself: the artist rename through DataManager's song stream, the genre rename directly in
 * MusicDatabase. TestLibrary.standard() runs before MainActivity starts, so the tabs load that
 * library.
 */
package obrelia.s10.mp3player.tagger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class TaggerDialogTest {

    @Test
    public void anArtistAndAGenreAreRenamedToNewNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity starts, so both storage permissions are already held when it
        // is created.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestLibrary.standard();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Artist Y's row in the Artists tab: its menu's "Edit tags"
        RecyclerView artists = Home.tab(main, "Artists").findViewById(R.id.recyclerview);
        // The Artists list fills asynchronously, so the row is polled for before its menu button
        // is tapped.
        TestLibrary.waitFor(() -> PlayerApp.row(artists, "Artist Y") != null);
        PlayerApp.row(artists, "Artist Y").findViewById(R.id.popup_menu).performClick();
        // The row menu shows as a dialog, and its item is found by the label it displays.
        Home.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit tags");
        rename(main, R.id.new_artist_name, "Artist W");
        // The stream may first emit the library from before the rename, so emissions with no
        // "Artist W" songs are skipped; the timeout makes a rename that never lands fail after 10
        // seconds instead of blocking forever.
        List<String> byW = DataManager.getInstance().getSongs()
                .map(songs -> songs.stream().filter(s -> s.artistName.equals("Artist W")).map(s -> s.title).collect(Collectors.toList()))
                .filter(titles -> !titles.isEmpty()).timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertEquals(Arrays.asList("Charlie", "Delta"), byW);

        // The genre dialog is created directly from the Rock entry in DataManager's genre list;
        // get() throws if no genre has that name.
        TaggerDialog.newInstance(DataManager.getInstance().getGenres().blockingFirst().stream()
                .filter(g -> g.name.equals("Rock")).findFirst().get()).showSafely(main.getSupportFragmentManager());
        rename(main, R.id.new_genre_name, "Metal");
        // Queried synchronously right after rename() returns, so the new genre's songs must
        // already be stored when the dialog has closed.
        List<Song> metal = MusicDatabase.getInstance().getSongsForGenre(app, MusicDatabase.getInstance().getGenreIdByName("Metal"));
        assertEquals(Arrays.asList("Alpha", "Bravo"), metal.stream().map(s -> s.title).sorted().collect(Collectors.toList()));
        // The old genre must end up with no songs, so a rename that left songs behind fails here.
        assertEquals(0, MusicDatabase.getInstance().getSongsForGenre(app, MusicDatabase.getInstance().getGenreIdByName("Rock")).size());
    }

    /** In the rename dialog that a list's "edit tag" item opened, types the name and saves. */
    private static void rename(MainActivity main, int field, String name) {
        // Both entry points show the dialog under the tag "TaggerDialog"; the fragment appears
        // before its dialog does, hence the second wait.
        TestLibrary.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TaggerDialog") != null);
        TaggerDialog dialog = (TaggerDialog) main.getSupportFragmentManager().findFragmentByTag("TaggerDialog");
        TestLibrary.waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        MaterialDialog shown = (MaterialDialog) dialog.getDialog();
        ((EditText) shown.findViewById(field)).setText(name);
        // The dialog closing, awaited next, is what marks the save as finished.
        shown.getActionButton(DialogAction.POSITIVE).performClick();
        TestLibrary.waitFor(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        // Only the latest toast is compared, which is the one the save just showed.
        assertEquals(app().getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets the static helper read string resources.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
