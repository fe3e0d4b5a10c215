/*
 * Test helpers that bring up the main screen with its Playlist tab selected, then read rows and
 * song counts from that tab and act on the dialog that showed last. start builds on
 * PlayerApp.start and polls with PlayerApp.waitFor. list, row and count find the tab by walking
 * the fragment managers each time, so they give null until the tab's fragment has a view. answer
 * and tap act on the latest dialog, so they must follow the click that opens it.
 */
package obrelia.mp3player.fragments;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

/** The app on the standard library with its Playlist tab open, as the playlist tests need it. */
public final class PlaylistApp {

    /**
     * Private, so the class is used only through its static helpers.
     */
    private PlaylistApp() {
    }

    /** Main screen (player bound), Playlist tab selected and its list loaded. */
    public static MainActivity start() throws Exception {
        MainActivity main = PlayerApp.start();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Polls because the tabs may not be filled yet. The tab is matched by its shown text
        // against the playlist string, and the lambda returns true right after select, so the tab
        // is selected at most once.
        PlayerApp.waitFor(() -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (main.getString(R.string.playlist).contentEquals(tabs.getTabAt(i).getText())) {
                    tabs.getTabAt(i).select();
                    return true;
                }
            }
            return false;
        });
        // The built-in favourite row serves as the sign that the list has its data, not just its
        // view.
        PlayerApp.waitFor(() -> list(main) != null && row(main, main.getString(R.string.my_favourite)) != null);
        return main;
    }

    /** The Playlist tab's list. */
    public static RecyclerView list(MainActivity main) {
        // The tab's fragment is a child of a top-level fragment, so two levels are searched. A
        // PlaylistFragment that has no view yet is skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof PlaylistFragment && child.getView() != null) {
                    return child.getView().findViewById(R.id.recyclerview);
                }
            }
        }
        return null;
    }

    /** The Playlist tab's row titled so, null when none is. */
    public static View row(MainActivity main, String title) {
        return PlayerApp.row(list(main), title);
    }

    /** Its song count as the row shows it, e.g. "2 songs"; null with no such row. */
    public static String count(MainActivity main, String title) {
        View row = row(main, title);
        // The count text is read from the row's album_artist view.
        return row == null ? null : ((android.widget.TextView) row.findViewById(R.id.album_artist)).getText().toString();
    }

    /** Types the text into the showing input dialog and confirms it. */
    public static void answer(String text) {
        // Idling the main looper first lets a pending dialog show, so getLatestDialog returns it
        // and not an earlier one.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Taps the item showing the text in the latest dialog or sheet. */
    public static void tap(String text) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches only inside menu_container. If no item shows the text, row gives null and
        // performClick throws a NullPointerException.
        PlayerApp.row((ViewGroup) dialog.findViewById(R.id.menu_container), text).performClick();
    }
}
