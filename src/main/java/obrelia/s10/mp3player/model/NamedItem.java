/*
 * Represents a named, ordered entry with an optional attached Song, sectioned through IndexedItem
 * and sorted by name. fromCursor builds one from a row's _id and name columns.
 */
package obrelia.s10.mp3player.model;

import android.database.Cursor;

import java.io.Serializable;

public class NamedItem extends IndexedItem implements Serializable {
    public int itemId = -1;
    public String name = "";
    public int order;
    public Song song;

    public NamedItem() {

    }

    public NamedItem(int itemId, String name, int order) {
        this.itemId = itemId;
        this.name = name;
        this.order = order;
    }

    @Override
    public String getSortName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final NamedItem that = (NamedItem) o;

        if (!(itemId == that.itemId && order == that.order))
            return false;

        // A null name makes this item unequal to anything but itself, even another item whose name
        // is also null.
        if (name == null || !name.equals(that.name))
            return false;

        // Two null songs count as a match; otherwise song must be non-null and equal to the
        // other's.
        if (that.song == null && song == null)
            return true;

        if (song == null || !song.equals(that.song))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + order;
        result = 31 * result + (song != null ? song.hashCode() : 0);
        return result;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if _id or name is missing; order
     * starts at 0 and song stays null.
     */
    public static NamedItem fromCursor(Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        return new NamedItem(id, name, 0);
    }
}
