/*
 * Plays the whole library into the queue, then checks the queue screen. It checks the rows, a drag
 * that moves the playing song, and a tap that plays a row. It also checks how "Play next" and "Add
 * to queue" from the Songs tab change the shown queue and the controller's queue ids and index.
 * The queue activity and the main screen run side by side, so the queue list must follow changes
 * made from the Songs tab.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.QueueActivity;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {

    @Test
    public void queueShowsReordersAndPlaysATappedRow() throws Exception {
        MainActivity main = PlayerApp.start();
        // ids holds the queued song ids in library order. Later assertions index into it.
        long[] ids = PlayerApp.playAll(main);

        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        RecyclerView list = queue.findViewById(R.id.recyclerview);
        // One row for each of the four library songs.
        PlayerApp.waitFor(() -> list.getChildCount() == 4);
        assertEquals("[Alpha, Bravo, Charlie, Delta]", PlayerApp.texts(list, R.id.song_title).toString());

        // Alpha dragged by its handle onto Charlie's place
        View handle = list.getChildAt(0).findViewById(R.id.reorder);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        // The handle's centre relative to the list, found from the window positions of both views.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        // Charlie's row is child 2. The target keeps the handle's offset inside the row.
        float to = y + list.getChildAt(2).getTop() - list.getChildAt(0).getTop();
        PlayerApp.touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Two moves, first halfway and then to the target, come before the release.
        PlayerApp.touch(list, MotionEvent.ACTION_MOVE, x, (y + to) / 2);
        PlayerApp.touch(list, MotionEvent.ACTION_MOVE, x, to);
        PlayerApp.touch(list, MotionEvent.ACTION_UP, x, to);

        PlayerApp.waitFor(() -> MusicController.getQueueIds()[2] == ids[0]);
        // Alpha goes from index 0 to 2, and Bravo and Charlie each shift up by one.
        assertArrayEquals(new long[]{ids[1], ids[2], ids[0], ids[3]}, MusicController.getQueueIds());
        PlayerApp.waitFor(() -> "[Bravo, Charlie, Alpha, Delta]".equals(PlayerApp.texts(list, R.id.song_title).toString()));
        // The playing song moved along with its row
        assertEquals(2, MusicController.getQueueIndex());
        assertEquals("Alpha", PlayerApp.current());

        // A tapped row plays
        PlayerApp.row(list, "Delta").performClick();
        // Delta sits at index 3 after the drag.
        PlayerApp.waitFor(() -> MusicController.getQueueIndex() == 3 && MusicController.isPlaying());
        assertEquals("Delta", PlayerApp.current());

        // "Play next" on a queued song (Songs tab) moves it after the playing one: one row each
        RecyclerView songs = Home.tab(main, "Songs").findViewById(R.id.recyclerview);
        PlayerApp.row(songs, "Charlie").findViewById(R.id.popup_menu).performClick();
        // Charlie is taken from index 1 and placed after the playing Delta. The queue keeps four
        // rows, and Delta, now at index 2, keeps playing.
        Home.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Play next");
        PlayerApp.waitFor(() -> "[Bravo, Alpha, Delta, Charlie]".equals(PlayerApp.texts(list, R.id.song_title).toString()));
        assertArrayEquals(new long[]{ids[1], ids[0], ids[3], ids[2]}, MusicController.getQueueIds());
        assertEquals("Delta", PlayerApp.current());

        // "Add to queue" leaves the playing song where it is, so the songs after it still come
        songs.scrollToPosition(3);
        for (String title : new String[]{"Delta", "Bravo"}) {
            PlayerApp.waitFor(() -> PlayerApp.row(songs, title) != null);
            PlayerApp.row(songs, title).findViewById(R.id.popup_menu).performClick();
            Home.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Add to queue");
        }
        // Adding the playing Delta leaves it in place, and Bravo moves from index 0 to the end, so
        // Delta's index drops from 2 to 1.
        PlayerApp.waitFor(() -> "[Alpha, Delta, Charlie, Bravo]".equals(PlayerApp.texts(list, R.id.song_title).toString()));
        assertEquals(1, MusicController.getQueueIndex());
    }
}
