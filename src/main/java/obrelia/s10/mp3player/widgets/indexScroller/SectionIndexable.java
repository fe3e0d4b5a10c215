package obrelia.s10.mp3player.widgets.indexScroller;

import android.widget.SectionIndexer;

/**
 * Marker interface for list adapters that support section-based scrolling
 * behavior in fast scroll applications.
 *
 */
public interface SectionIndexable extends SectionIndexer
{
	// Marker, no behaviors to implement
}
