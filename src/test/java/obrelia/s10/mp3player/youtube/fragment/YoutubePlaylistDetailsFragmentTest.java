/*
 * Checks that a played chart track appears in the YouTube history. After playing the first chart
 * track, it leaves the chart page, selects the third home tab and clicks the history row on the
 * Playlist tab. It then reads the first row of the page that opens. Each step is a waitFor poll
 * because tabs, fragments and list rows are created by posted work.
 */
package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.MainFragment;
import obrelia.mp3player.fragments.PlaylistFragment;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlaylistDetailsFragmentTest {

    @Test
    public void youtubeHistoryListsWhatPlayed() throws Exception {
        ActivityController<MainActivity> controller = OnlineApp.start();
        OnlineApp.playFirstBillboardTrack(controller);
        MainActivity main = controller.get();

        // The Playlist tab's "YouTube history" row opens the history page.
        main.getSupportFragmentManager().popBackStackImmediate(); // back from the chart page
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        OnlineApp.waitFor("Playlist tab", () -> playlistTab(main) != null);
        View playlistTab = playlistTab(main).getView();
        // clickRow is polled until it returns true, which also covers the case where the row is
        // not bound yet.
        OnlineApp.waitFor("history row", () -> OnlineApp.clickRow(playlistTab, main.getString(R.string.youtube_history)));
        OnlineApp.waitFor("history page", () -> main.getSupportFragmentManager()
                .findFragmentByTag(YoutubePlaylistDetailsFragment.class.getSimpleName()) != null);
        // The page is looked up by the class's simple name, the same tag the wait above already
        // found.
        RecyclerView list = main.getSupportFragmentManager()
                .findFragmentByTag(YoutubePlaylistDetailsFragment.class.getSimpleName()).getView().findViewById(R.id.recycler_view);
        OnlineApp.waitFor("history rows", () -> list.getChildCount() > 0);
        // Most recent first (earlier tests in this JVM may have left older rows).
        assertEquals("Theo Marsh", ((TextView) list.getChildAt(0).findViewById(R.id.tracker_artist)).getText().toString());
    }

    /**
     * The tab pages belong to MainFragment's child fragment manager, not to the activity's, so
     * both levels are searched. The result is null until the Playlist page has been created.
     */
    private static PlaylistFragment playlistTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (page instanceof PlaylistFragment) return (PlaylistFragment) page;
                }
            }
        }
        return null;
    }
}
