package obrelia.s10.mp3player.widgets.indexScroller;

/**
 * Interface for items that can be assigned a section
 */
public interface SectionItem {
	/**
	 * This must be non-empty once sorting starts, because the comparators read its first
	 * character.
	 */
	public String getSection();
	public void setSection(String sectionName);
	public String getSortName();
}
