/*
 * Holds one path entry with a type code and a media id, built either from a cursor row with _id,
 * data and type columns or from a path and type alone.
 */
package obrelia.s10.mp3player.model;

import android.database.Cursor;

public class InclExclItem {
    public long mediaId;
    public String path;
    public int type;

    public InclExclItem(Cursor cursor) {
        mediaId = cursor.getLong(cursor.getColumnIndex("_id"));
        path = cursor.getString(cursor.getColumnIndex("data"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
    }

    /**
     * mediaId stays 0 here, so such an item equals a cursor-built one only if that row's _id is
     * also 0.
     */
    public InclExclItem(String path, int type) {
        this.path = path;
        this.type = type;
    }

    @Override
    public String toString() {
        return "InclExclItem{" +
                "id=" + mediaId +
                ", path='" + path + '\'' +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InclExclItem that = (InclExclItem) o;

        if (mediaId != that.mediaId) return false;
        if (type != that.type) return false;
        // path is dereferenced without a null check, here and in hashCode, so path must be
        // non-null before comparing or hashing.
        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        int result = (int) (mediaId ^ (mediaId >>> 32));
        result = 31 * result + path.hashCode();
        result = 31 * result + type;
        return result;
    }
}
