/*
 * Checks IndexSorter on mixed titles. sortBySection orders the songs in place by section and then
 * by title. collectSectionNames returns the section names in order and fills the offsets list with
 * where each section starts. Letters fall under their capital, while the empty title, the digit
 * and the accented letter all go under "#", after Z.
 */
package obrelia.s10.mp3player.widgets.indexScroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import obrelia.s10.mp3player.model.Song;

@RunWith(RobolectricTestRunner.class)
public class IndexSorterTest {

    /** Songs with these titles, in this order. */
    public static List<Song> songs(String... titles) {
        // Only the title is set; every other Song field keeps its default.
        List<Song> songs = new ArrayList<>();
        for (String title : titles) {
            Song song = new Song();
            song.title = title;
            songs.add(song);
        }
        return songs;
    }

    @Test
    public void lettersSortByNameUnderTheirCapitalAndTheRestGoLastUnderHash() {
        List<Song> songs = songs("zulu", "Échelle", "bravo", "7 Rings", "Alpha two", "", "alpha", "Bravo");
        IndexSorter.sortBySection(songs);
        List<String> order = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        for (Song song : songs) {
            order.add(song.title);
            sections.add(song.getSection());
        }
        // Titles that differ only in case stay side by side, alpha before Alpha two and bravo
        // before Bravo; within "#" the empty title comes first, then the digit, then É.
        assertEquals("[alpha, Alpha two, bravo, Bravo, zulu, , 7 Rings, Échelle]", order.toString());
        assertEquals("[A, A, B, B, Z, #, #, #]", sections.toString());

        ArrayList<Integer> offsets = new ArrayList<>();
        // In the sorted list A starts at index 0, B at 2, Z at 4 and # at 5; with 1 as the last
        // argument each offset comes out one higher: [1, 3, 5, 6].
        assertArrayEquals(new String[]{"A", "B", "Z", "#"}, IndexSorter.collectSectionNames(songs, offsets, 1));
        assertEquals("[1, 3, 5, 6]", offsets.toString());
    }
}
