/*
 * Drives the playlist management screen. It is opened from the Playlist tab's overflow menu,
 * playlists are reordered by a simulated drag on the reorder handle, and the ticked ones are
 * deleted after a confirmation dialog. Each change is checked both in the management list and in
 * the tab of the main screen, which is still running; tabOrder compares that tab's row positions.
 * drag sends one down, move and up sequence in the list's own coordinates.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.PlaylistManageActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistManageFragmentTest {

    @Test
    public void manageScreenReordersByDragAndDeletesTheTickedPlaylists() throws Exception {
        MainActivity main = PlaylistApp.start();
        // Three playlists are created in this order, so the manage list first shows One, Two,
        // Three.
        for (String name : new String[]{"One", "Two", "Three"}) {
            PlaylistDatabase.insertPlaylist(name, 0);
        }
        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Three") != null);

        main.findViewById(R.id.playlist_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the manage item instead of through a shown popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.manage_playlist));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistManageActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is only recorded, so the activity is built from it here.
        PlaylistManageActivity manage = Robolectric.buildActivity(PlaylistManageActivity.class, intent).setup().get();
        RecyclerView list = manage.findViewById(R.id.playlist_recycler);
        PlayerApp.waitFor(() -> PlayerApp.texts(list, R.id.playlist_title).equals(Arrays.asList("One", "Two", "Three")));

        // Dropping Three onto One's row moves Three to the top, giving Three, One, Two.
        drag(list, PlayerApp.row(list, "Three"), PlayerApp.row(list, "One"));
        List<String> dragged = Arrays.asList("Three", "One", "Two");
        // The tab must follow the new order too, which shows the order reached the main screen and
        // not only this list.
        PlayerApp.waitFor(() -> PlayerApp.texts(list, R.id.playlist_title).equals(dragged)
                && tabOrder(main, "One", "Two", "Three").equals(dragged));

        // Clicking a row ticks it. Together the two clicks tick One and Three for deletion.
        PlayerApp.row(list, "One").performClick();
        PlayerApp.row(list, "Three").performClick();
        ShadowLooper.idleMainLooper();
        // Waits for the delete button to become enabled after the ticks before pressing it.
        PlayerApp.waitFor(() -> manage.findViewById(R.id.delete_layout).isEnabled());
        manage.findViewById(R.id.delete_layout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Both the manage list and the tab must lose the deleted playlists. Three's row in the tab
        // is checked after the wait.
        PlayerApp.waitFor(() -> PlayerApp.texts(list, R.id.playlist_title).equals(Arrays.asList("Two"))
                && PlaylistApp.row(main, "One") == null);
        assertNull(PlaylistApp.row(main, "Three"));
    }

    /** Presses the row's drag handle and lets go over the other row. */
    private static void drag(RecyclerView list, View row, View onto) {
        // The touch must land on the handle, not just anywhere on the row, because the drag starts
        // there.
        View handle = row.findViewById(R.id.reorder);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // Converts the handle's bounds into the list's coordinates, which the list's
        // dispatchTouchEvent receives.
        list.offsetDescendantRectToMyCoords(handle, rect);
        float x = rect.exactCenterX();
        float y = rect.exactCenterY();
        // Keeps the handle's offset inside the row. For example, a handle centre at y 230 in a row
        // whose top is 200, dropped on a row at top 0, gives 230 + 0 - 200 = 30.
        float to = y + onto.getTop() - row.getTop();
        long t = SystemClock.uptimeMillis();
        // All three events share one down time and step by 100 ms, so they form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** The playlists, in the order the Playlist tab shows them. */
    private static List<String> tabOrder(MainActivity main, String... names) {
        List<String> order = new java.util.ArrayList<>(Arrays.asList(names));
        // Sorts by each row's top in the tab. It throws if a name has no row there.
        order.sort((a, b) -> PlaylistApp.row(main, a).getTop() - PlaylistApp.row(main, b).getTop());
        return order;
    }
}
