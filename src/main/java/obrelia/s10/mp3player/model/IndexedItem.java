/*
 * Stores the section label an index scroller assigns through setSection; getSection returns null
 * until one is set.
 */
package obrelia.s10.mp3player.model;

import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

public abstract class IndexedItem implements SectionItem {
    private String indexTitle = null;

    @Override
    public String getSection() {
        return indexTitle;
    }

    @Override
    public void setSection(String section) {
        indexTitle = section;
    }
}
