/*
 * Checks the chart page opened from the chart card. With the local server up, it shows all twelve
 * tracks, the chart name and a song count. With the server stopped, it shows a network error with
 * a refresh button; once the server restarts, that button loads the twelve tracks and removes the
 * error.
 */
package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailsFragmentTest {

    @Test
    public void chartCardOpensTheChartWithItsTracks() throws Exception {
        MainActivity main = OnlineApp.start().get();
        RecyclerView list = OnlineApp.openBillboard(main);

        // Twelve tracks are served for this chart, and the details line below must state the same
        // count.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.billboard), text(main.findViewById(R.id.chart_title)));
        assertEquals("12 songs", text(main.findViewById(R.id.chart_details)));
        assertEquals("Electric Gardens", text(list.getChildAt(0).findViewById(R.id.tracker_title)));
        assertEquals("Theo Marsh", text(list.getChildAt(0).findViewById(R.id.tracker_artist)));
    }

    @Test
    public void chartPageWithTheServerUnreachableOffersRefresh() throws Exception {
        MainActivity main = OnlineApp.start().get();
        // Stopped before the card is tapped, so the page's very first load fails.
        OnlineApp.serveCharts(false);
        main.findViewById(R.id.chart_billboard).performClick();
        OnlineApp.waitFor("chart page", () -> main.getSupportFragmentManager()
                .findFragmentByTag(PlaylistDetailsFragment.class.getSimpleName()) != null);
        View page = main.getSupportFragmentManager()
                .findFragmentByTag(PlaylistDetailsFragment.class.getSimpleName()).getView();
        // The tip views are looked up afresh on each poll, since they may only exist once the load
        // has failed.
        OnlineApp.waitFor("network error", () -> page.findViewById(R.id.tip_button) != null
                && page.findViewById(R.id.tip_button).isShown());
        assertTrue(page.findViewById(R.id.tip_text).isShown());
        assertEquals(main.getString(R.string.network_error), text(page.findViewById(R.id.tip_text)));
        assertEquals(main.getString(R.string.refresh), text(page.findViewById(R.id.tip_button)));

        OnlineApp.serveCharts(true);
        // Tapped only after the server is back on its old port, so the retry reaches it.
        page.findViewById(R.id.tip_button).performClick();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        OnlineApp.waitFor("chart tracks", () -> list.isShown() && list.getAdapter().getItemCount() == 12);
        // After the reload the tip text is gone from the page entirely, not merely hidden.
        assertNull(page.findViewById(R.id.tip_text));
    }

    /**
     * Casts without a check, so an id that is not a TextView throws ClassCastException.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
