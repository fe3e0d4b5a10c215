/*
 * Checks the Online tab. The chart card is shown, and the all-charts title opens TopChartsFragment
 * with the five charts the local server serves. Both Back and the toolbar's Up return to the tabs.
 */
package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;

@RunWith(RobolectricTestRunner.class)
public class OnlineHomeFragmentTest {

    @Test
    public void onlineTabListsTheChartsTheServerServes() throws Exception {
        MainActivity main = OnlineApp.start().get();
        assertTrue(main.findViewById(R.id.chart_billboard).isShown());

        main.findViewById(R.id.all_chart_title).performClick();
        OnlineApp.waitFor("top charts", () -> main.getSupportFragmentManager()
                .findFragmentByTag(TopChartsFragment.class.getSimpleName()) != null);
        RecyclerView list = main.getSupportFragmentManager()
                .findFragmentByTag(TopChartsFragment.class.getSimpleName()).getView().findViewById(R.id.recycler_view);
        // Item count and laid-out rows are awaited separately; the first row's text then combines
        // rank, title and artist.
        OnlineApp.waitFor("charts loaded", () -> list.getAdapter().getItemCount() == 5);
        OnlineApp.waitFor("rows laid out", () -> list.getChildCount() > 0);
        assertEquals("1. Electric Gardens - Theo Marsh",
                ((TextView) list.getChildAt(0).findViewById(R.id.chart_song_top1)).getText().toString());

        // Back, or the toolbar's Up, returns to the main screen's tabs.
        main.onBackPressed();
        // The card may be absent from the view tree while the charts page is shown, so it is
        // null-checked before isShown.
        OnlineApp.waitFor("tabs again", () -> main.findViewById(R.id.chart_billboard) != null
                && main.findViewById(R.id.chart_billboard).isShown());
        main.findViewById(R.id.all_chart_title).performClick();
        // The tab pager being gone marks the charts page as open again, without looking up the
        // fragment.
        OnlineApp.waitFor("top charts again", () -> main.findViewById(R.id.viewpager) == null);
        shadowOf(main).clickMenuItem(android.R.id.home);
        OnlineApp.waitFor("tabs after Up", () -> main.findViewById(R.id.chart_billboard) != null
                && main.findViewById(R.id.chart_billboard).isShown());
    }
}
