/*
 * IndexFastScrollRecyclerView calls it with the first row of the touched section.
 */
package obrelia.s10.mp3player.widgets;

/**
 * An adapter that can name the section of any row, shown in the index scroller's bubble while
 * the list is dragged.
 */
public interface SectionIndexer2 {

    String getSectionName(int position);
}
