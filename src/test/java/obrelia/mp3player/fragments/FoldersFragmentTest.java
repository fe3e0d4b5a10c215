/*
 * Hides the Library folder through its popup menu and checks that the Folders, Songs and Albums
 * lists turn empty. It then shows the folder again from the Hidden folders page and checks, after
 * going back, that the folder and its four songs return. The assertTexts calls with no expected
 * texts expect an empty list.
 */
package obrelia.mp3player.fragments;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FoldersFragmentTest {

    @Test
    public void hidingAFolderTakesItsSongsOutOfTheListsAndShowingBringsThemBack() throws Exception {
        MainActivity main = PlayerApp.start();
        View folders = Home.tab(main, "Folders");
        Home.assertTexts(() -> folders, R.id.directory_name, "Library");
        folders.findViewById(R.id.popup_menu).performClick();
        // The popup menu opens as a dialog, so its item is found in the latest dialog's decor
        // view.
        Dialog menu = ShadowDialog.getLatestDialog();
        Home.click(menu.getWindow().getDecorView(), "Hide folder");
        Home.assertTexts(() -> folders, R.id.directory_name);
        Home.assertTexts(() -> Home.tab(main, "Songs"), R.id.song_title);
        Home.assertTexts(() -> Home.tab(main, "Albums"), R.id.album_title);

        Home.click(Home.tab(main, "Folders"), "Hidden folders");
        View hidden = Home.page(main);
        Home.assertTexts(() -> hidden, R.id.directory_name, "Library");
        Home.click(hidden, "Show");
        Home.assertTexts(() -> hidden, R.id.directory_name);
        // Back leaves the hidden-folders page; the tabs are then checked again for the restored
        // folder and songs.
        main.onBackPressed();
        Home.assertTexts(() -> Home.tab(main, "Folders"), R.id.directory_name, "Library");
        Home.assertTexts(() -> Home.tab(main, "Songs"), R.id.song_title, "Alpha", "Bravo", "Charlie", "Delta");
    }
}
