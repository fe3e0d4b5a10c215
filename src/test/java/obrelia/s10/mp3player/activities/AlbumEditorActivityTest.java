package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class AlbumEditorActivityTest {

    @Test
    public void renamedAlbumIsShownInTheLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestLibrary.standard();
        AlbumArt albumOne = DataManager.getInstance().getAlbums().blockingFirst().stream()
                .filter(a -> a.name.equals("Album One")).findFirst().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationHelper.openAlbumEditor(main, albumOne); // as the album menu's "edit"
        Intent intent = shadowOf(main).getNextStartedActivity();
        AlbumEditorActivity editor = Robolectric.buildActivity(AlbumEditorActivity.class, intent).setup().get();
        EditText name = editor.findViewById(R.id.new_album_name);
        assertEquals("Album One", name.getText().toString());

        name.setText("First Album");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestLibrary.waitFor(editor::isFinishing);

        List<String> albums = DataManager.getInstance().getAlbums()
                .map(list -> list.stream().map(a -> a.name).collect(Collectors.toList()))
                .filter(list -> list.contains("First Album")).timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertFalse(albums.contains("Album One"));
        List<String> inAlbum = DataManager.getInstance().getSongs().blockingFirst().stream()
                .filter(s -> s.albumName.equals("First Album")).map(s -> s.title).collect(Collectors.toList());
        assertEquals(Arrays.asList("Alpha", "Bravo"), inAlbum);
    }
}
