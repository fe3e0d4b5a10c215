/*
 * Models a list entry with an id, a name and a subtitle, sectioned through IndexedItem and sorted
 * by name. position is the only non-final field it declares.
 */
package obrelia.s10.mp3player.model;

import java.io.Serializable;

public class SimpleItem extends IndexedItem implements Serializable {
    public final long itemId;
    public final String name;
    public int position = -1;
    public final String subtitle;

    public SimpleItem() {
        itemId = -1;
        name = "";
        subtitle = "";
    }

    /**
     * A null subtitle is stored as an empty string, so subtitle is never null for items made here.
     */
    public SimpleItem(long itemId, String name, String subtitle,
                      int position) {
        this.itemId = itemId;
        this.name = name;
        this.position = position;
        if (subtitle != null)
            this.subtitle = subtitle;
        else
            this.subtitle = "";
    }

    @Override
    public String getSortName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleItem that = (SimpleItem) o;

        // position is left out of equality and hashing, so the same item shown at positions 2 and
        // 5 compares equal and hashes alike.
        if (itemId != that.itemId) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null);

    }

    @Override
    public int hashCode() {
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        return result;
    }
}
