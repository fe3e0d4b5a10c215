/*
 * Builds a SongsListAdapter over four songs put in section order by IndexSorter and checks what
 * the fast scroller reads from it: the section labels, the first position of each section, the
 * bubble text for a position, and no sections once sectioning is off.
 */
package obrelia.s10.mp3player.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorterTest;

@RunWith(RobolectricTestRunner.class)
public class SongsListAdapterTest {

    @Test
    public void fastScrollSectionsAndBubbleNames() {
        List<Song> songs = IndexSorterTest.songs("bravo", "9 Lives", "alpha", "Apple");
        // After sorting, alpha and Apple fill positions 0 and 1, bravo position 2 and "9 Lives"
        // position 3, with the digit-led title in "#" after the letters.
        IndexSorter.sortBySection(songs);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        SongsListAdapter adapter = new SongsListAdapter(activity, songs, null, false, false);

        assertArrayEquals(new Object[]{"A", "B", "#"}, adapter.getSections());
        // Section 1 ("B") starts where bravo sits; section 2 ("#") starts at 3.
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(3, adapter.getPositionForSection(2));
        // Index 3 is past the three sections, and the adapter answers -1.
        assertEquals(-1, adapter.getPositionForSection(3));
        // The bubble shows the first letter as written, lower case for "alpha", while the section
        // label is "A".
        assertEquals("a", adapter.getSectionName(0));
        assertEquals("#", adapter.getSectionName(3));

        adapter.setSectionsEnabled(false);
        assertNull(adapter.getSections());
    }
}
