package obrelia.s10.mp3player.widgets.indexScroller;

import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for sorting and indexing lists by sections.
 */
public class IndexSorter {

	/**
	 * Sort direction: positive for ascending, negative for descending.
	 */
	private static int sortDirection = 1; //ascending

	/**
	 * Sort a list of items by their sort names and assign a section for each item.
	 * The list items must implement the SectionItem interface.
	 *
	 * @param items list of items to sort and assign sections to
	 */
	public static void sortBySection(List<? extends SectionItem> items) {

		// Assign a section to each item
		for (SectionItem item : items) {
			// Get the item's sort name
			String sortName = item.getSortName();

			// Find the section this item belongs in.
			String section;
			// Null or empty names take the else branch, so every item ends up with a non-empty
			// section. compareSections depends on this when it reads charAt(0).
			if (!TextUtils.isEmpty(sortName)) {
				// Get the first character of the string to sort by that letter
				section = sortName.substring(0,1);

				// Only assign letters to the section if the section begins with a letter
				Pattern p = Pattern.compile("[a-zA-Z]");
				// Only ASCII letters qualify. A name starting with a digit, a symbol or an
				// accented letter such as "É" goes to "#".
				Matcher m = p.matcher(section);
				if (m.matches()) {
					// Upper-casing merges "a" and "A" into one section, so collectSectionNames
					// records a single "A".
					section = section.toUpperCase();
				}
				else {
					section = "#";
				}
			}
			else {
				// If no sort name is set, simply throw the entry into the "#" section
				section = "#";
			}
			// Every item must have its section set before the sort below, because both comparator
			// methods read sections.
			item.setSection(section);
		}

		// Sort the array by section
		Collections.sort(items, new CollatingComparator());
	}


	/**
	 * Scan a list to find the item names that appear after the beginning of each new section.
	 * The positions are corrected by the offset values provided.
	 * The list must be sorted using the section comparator prior to generating the section names.
	 *
	 * @param list list of items to search for section names
	 * @param offsets the offset array to populate with the item positions in the array to set scrolling offsets
	 * @param offsetCorrection number of elements to offset positions by; used for accommodating section headers for ListView
	 *
	 * @return string array of the section names for use in section-based scrolling
	 */
	public static String[] collectSectionNames(List<? extends SectionItem> list, ArrayList<Integer> offsets, int offsetCorrection) {

		// Build all of the sections
		List<String> sections = new ArrayList<String>(27);
		// 27 is the 26 letters A to Z plus "#", the most sections sortBySection can produce.
		offsets.ensureCapacity(27);

		int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			// Only the first index of each section is recorded, so the list must be sorted with
			// each section's items adjacent. Offsets are appended, so any earlier entries stay in
			// front. For example, sections A, A, B with offsetCorrection 1 give ["A", "B"] and
			// offsets [1, 3].
			String sect = list.get(i).getSection();
			// Add the section to the section name list
			if (!TextUtils.isEmpty(sect) && !sections.contains(sect)) {
				// contains() is a linear scan, but after sortBySection the list holds at most 27
				// entries.
				sections.add(sect);
				// Add the position of the section to the offset array
				offsets.add(i + offsetCorrection);
			}
		}

		// Copy to a string array
		return sections.toArray(new String[sections.size()]);
	}


	/**
	 * Comparator that defines a different way to compare sections.
	 * The non-letter (#) group is placed after A-Z for both ascending and
	 * descending sort order.
	 *
	 * The secondary sort for items within the same group follows the sort direction.
	 *
	 */
	private static Comparator<SectionItem> itemComparator = new Comparator<SectionItem>() {
		@Override
		public int compare (SectionItem item1, SectionItem item2) {

			// Sort by section
			int sectionCompare = compareSections(item1, item2);

			if (sectionCompare == 0) {
				// If equal, sort by sortName
				return compareName(item1, item2);
			}
			else {
				return sectionCompare;
			}
		}

		/**
		 * Compare section values for two items to determine which section comes before the other.
		 * @param item1 item to compare
		 * @param item2 second item to compare
		 * @return integer < 0 if item1's section preceeds item2's section, > 0 if reverse is true, and 0 if equal
		 */
		public int compareSections(SectionItem item1, SectionItem item2) {
			// This throws on an empty section, and sortBySection never assigns one.
			char sect1 = item1.getSection().charAt(0);
			char sect2 = item2.getSection().charAt(0);

			// For the # character, set its position to before or after A-Z based on sort direction
			int val1 = (sect1 == '#' ? (sortDirection > 0 ? 255 : 0) : sect1);
			// This uses the same '#' mapping as CollatingComparator.compareSections.
			int val2 = (sect2 == '#' ? (sortDirection > 0 ? 255 : 0) : sect2);

			// Calculate the comparison vs the sort direction
			return (val1 - val2) * sortDirection;
		}

		/**
		 * Compare sort name values for two items to determine which appears earlier in the alphabet
		 * @param item1 item to compare
		 * @param item2 second item to compare
		 * @return integer < 0 if item1's name preceeds item2's name, > 0 if reverse is true, and 0 if equal
		 */
		public int compareName(SectionItem item1, SectionItem item2) {
			// If items are in the same group, compare the first characters of the names
			String sortName1 = item1.getSortName();
			String sortName2 = item2.getSortName();

			// Get whether or not the sort name is empty
			boolean isEmpty1 = TextUtils.isEmpty(sortName1);
			boolean isEmpty2 = TextUtils.isEmpty(sortName2);

			// If both strings are filled, compare the first characters
			if (!isEmpty1 && !isEmpty2) {
			// Only the first characters are compared, so "Abba" and "Air" are equal here.
			return (sortName1.charAt(0) - sortName2.charAt(0)) * sortDirection;
			}
			// If both strings are empty, they're equal
			else if (isEmpty1 && isEmpty2) {
				return 0;
			}
			// An empty sort name1 counts as a zero character
			else if (isEmpty1) {
				// An empty name acts as character 0, so it comes before any non-empty name when
				// ascending.
				return -sortName2.charAt(0) * sortDirection;
			}
			// An empty sort name2 counts as a zero character
			else {
				return sortName1.charAt(0) * sortDirection;
			}
		}
	};


	/**
	 * Comparator that defines a different way to compare sections.
	 * The non-letter (#) group is placed after A-Z for both ascending and
	 * descending sort order.
	 *
	 * The secondary sort for items within the same group follows the sort direction.
	 *
	 * Compares names with the collator of the default locale.
	 *
	 */
	private static class CollatingComparator implements Comparator<SectionItem> {

		/**
		 * The collator uses the default locale at the time the comparator is built. sortBySection
		 * builds a new comparator on every call.
		 */
		private Collator collator = java.text.Collator.getInstance(Locale.getDefault());

		@Override
		public int compare (SectionItem item1, SectionItem item2) {

			// Sort by section
			int sectionCompare = compareSections(item1, item2);

			if (sectionCompare == 0) {
				// If equal, sort by sortName
				return compareName(item1, item2);
			}
			else {
				return sectionCompare;
			}
		}

		/**
		 * Compare section values for two items to determine which section comes before the other.
		 * @param item1 item to compare
		 * @param item2 second item to compare
		 * @return integer < 0 if item1's section preceeds item2's section, > 0 if reverse is true, and 0 if equal
		 */
		public int compareSections(SectionItem item1, SectionItem item2) {
			char sect1 = item1.getSection().charAt(0);
			char sect2 = item2.getSection().charAt(0);

			// For the # character, set its position to before or after A-Z based on sort direction
			int val1 = (sect1 == '#' ? (sortDirection > 0 ? 255 : 0) : sect1);
			// '#' becomes 255 when ascending, which is above 'Z' (90). When descending it becomes
			// 0 and the result is negated. For example, descending '#' vs 'A' gives (0 - 65) * -1
			// = 65, so "#" still comes after the letters.
			int val2 = (sect2 == '#' ? (sortDirection > 0 ? 255 : 0) : sect2);

			// Calculate the comparison vs the sort direction
			return (val1 - val2) * sortDirection;
		}

		/**
		 * Compare sort name values for two items to determine which appears earlier in the alphabet
		 * @param item1 item to compare
		 * @param item2 second item to compare
		 * @return integer < 0 if item1's name preceeds item2's name, > 0 if reverse is true, and 0 if equal
		 */
		public int compareName(SectionItem item1, SectionItem item2) {
			// If items are in the same group, compare the names with the collator
			String sortName1 = item1.getSortName();
			String sortName2 = item2.getSortName();

			// Get whether or not the sort name is empty
			boolean isEmpty1 = TextUtils.isEmpty(sortName1);
			boolean isEmpty2 = TextUtils.isEmpty(sortName2);

			// If both strings are filled, compare the whole strings
			if (!isEmpty1 && !isEmpty2) {
				// Whole names are compared by locale rules rather than raw char codes, so case and
				// accents are ordered as the locale defines.
				return (collator.compare(sortName1, sortName2)) * sortDirection;
			}
			// If both strings are empty, they're equal
			else if (isEmpty1 && isEmpty2) {
				return 0;
			}
			// Else sort name1 comes first if it's empty
			else if (isEmpty1) {
				// An empty name sorts first when ascending and last when descending.
				return -1 * sortDirection;
			}
			// Else sort name2 comes first
			else {
				return 1 * sortDirection;
			}
		}
	}
}
