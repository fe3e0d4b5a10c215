/*
 * Checks that dragging a queue row by its handle reorders the player's queue. It plays the first
 * chart track and opens the queue screen from the intent the player starts. It then drags row 0
 * onto row 2 with raw touch events. Finally it compares the player manager's list, its current
 * track, the rows' artist labels and where playNext goes. Touches are dispatched to the list, so
 * the handle's bounds are first converted into the list's coordinates.
 */
package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import obrelia.mp3player.R;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.OnlineApp;
import obrelia.s10.mp3player.youtube.activity.YoutubePlayerActivity;
import obrelia.s10.mp3player.youtube.activity.YoutubeQueueActivity;

@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {

    @Test
    public void draggingARowReordersTheQueue() throws Exception {
        YoutubePlayerActivity player = OnlineApp.playFirstBillboardTrack(OnlineApp.start());
        player.findViewById(R.id.play_queue).performClick();
        Intent toQueue = shadowOf(player).getNextStartedActivity();
        // The queue activity is built from the intent that the player screen started, as the
        // system would start it.
        YoutubeQueueActivity screen = Robolectric.buildActivity(YoutubeQueueActivity.class, toQueue).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        OnlineApp.waitFor("queue rows", () -> list.getChildCount() > 3);

        // Drag the playing track (row 0) by its handle onto row 2.
        View handle = list.getChildAt(0).findViewById(R.id.reorder);
        Rect rect = new Rect();
        // The drawing rect is in the handle's own coordinates; offsetting it into the list's
        // coordinates lets events dispatched to the list land on the handle's centre.
        handle.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(handle, rect);
        float targetY = (list.getChildAt(2).getTop() + list.getChildAt(2).getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(list, MotionEvent.ACTION_MOVE, rect.centerX(), targetY);
        touch(list, MotionEvent.ACTION_UP, rect.centerX(), targetY);
        list.scrollToPosition(0); // the list follows the moved row
        // Advancing the main looper by 100 ms lets the scroll and the rebinding of rows run before
        // any view holders are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        YoutubePlayerManager manager = YoutubePlayerManager.getInstance();
        // With the playing track moved from 0 to 2, the rows that were at 1 and 2 move up to 0 and
        // 1. Position 0 now holds the old second row, and the current track is still the moved
        // one, now at 2.
        assertEquals("tw1kh6WmuR6", manager.getPlaylistItems().get(0).getId());
        assertEquals("Ba7-jUE-pJf", manager.getPlaylistItems().get(2).getId());
        assertEquals("Ba7-jUE-pJf", manager.getCurrentTrack().getId());
        assertEquals("Ivy Marsh", artist(list, 0));
        assertEquals("Theo Marsh", artist(list, 2));
        // The queue goes on from the moved track's new place.
        manager.playNext();
        // playNext steps to index 3, the row after the moved track's new place, rather than to
        // index 1, which would follow its old place.
        assertEquals("eEE_mJKTxvT", manager.getCurrentTrack().getId());
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String artist(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, which
        // the scroll back to position 0 guards against for rows 0 and 2.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tracker_artist)).getText().toString();
    }
}
