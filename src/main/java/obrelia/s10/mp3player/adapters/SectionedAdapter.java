package obrelia.s10.mp3player.adapters;

import android.support.v7.widget.RecyclerView;

import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;
import obrelia.s10.mp3player.widgets.indexScroller.SectionIndexable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for adapters backing an index scroller. Subclasses supply items, and section start
 * positions are kept here.
 */
public abstract class SectionedAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> implements SectionIndexable {

    private boolean sectionsEnabled = true;
    private ArrayList<Integer> sectionStarts = new ArrayList<>();

    public void setSectionsEnabled(boolean enabled) {
        this.sectionsEnabled = enabled;
    }

    public boolean isSectionsEnabled() {
        return sectionsEnabled;
    }

    @Override
    public Object[] getSections() {
        // While disabled no section names are produced, and sectionStarts keeps whatever it last
        // held.
        if (!isSectionsEnabled()) {
            return null;
        }

        // sectionStarts is handed to the sorter so getPositionForSection can map a section to a
        // row. Until this runs, every lookup returns -1. The sorter appends, so the starts of an
        // earlier list are dropped first.
        sectionStarts.clear();
        String[] sections = IndexSorter.collectSectionNames(getItems(), sectionStarts, getSectionOptions());
        onSectionsUpdated();
        return sections;
    }

    protected int getSectionOptions() {
        return 0;
    }

    protected void onSectionsUpdated() {
        // no-op
    }

    protected abstract List<? extends SectionItem> getItems();

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index outside the known sections gives -1 rather than throwing.
        if (sectionIndex < 0 || sectionIndex >= sectionStarts.size()) {
            return -1;
        }
        return sectionStarts.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0.
        return 0;
    }
}
