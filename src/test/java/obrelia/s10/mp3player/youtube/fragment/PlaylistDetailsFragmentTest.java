package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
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

        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.billboard), text(main.findViewById(R.id.chart_title)));
        assertEquals("12 songs", text(main.findViewById(R.id.chart_details)));
        assertEquals("Electric Gardens", text(list.getChildAt(0).findViewById(R.id.tracker_title)));
        assertEquals("Theo Marsh", text(list.getChildAt(0).findViewById(R.id.tracker_artist)));
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
