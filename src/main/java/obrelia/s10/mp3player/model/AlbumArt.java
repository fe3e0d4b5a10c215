/*
 * Holds one album, read from a cursor row, and serves as the Glide model for its cover. The album
 * id feeds the media store lookup, and the art path in modifiedArt is tried first. No audio path
 * is given, so the embedded picture is never tried.
 */
package obrelia.s10.mp3player.model;

import android.database.Cursor;

import obrelia.s10.mp3player.glide.AlbumArtModel;

import java.io.Serializable;

/**
 * An album: name, source (its artist), width = number of songs, height = year. modifiedArt is
 * the path of a cover picked for it, or null.
 */
public class AlbumArt extends IndexedItem implements AlbumArtModel, Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String name;
    public String source;
    public long size;
    public int width;
    public int height;
    public String modifiedArt;

    public AlbumArt(long id, String name, String source, long size, int width, int height) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads a row of the album_art table or the album_info view. The cover picked by the user
     * (modified_album_art) wins over the stored one (album_art).
     */
    public static AlbumArt fromCursor(Cursor cursor) {
        long id = getLong(cursor, "_id");
        String name = getString(cursor, "album");
        String source = getString(cursor, "artist");
        // Only id, name and artist are read, so size, song count and year stay 0.
        AlbumArt albumArt = new AlbumArt(id, name, source, 0, 0, 0);
        String modified = getString(cursor, "modified_album_art");
        // A row with modified_album_art NULL and album_art set uses album_art; when both are NULL,
        // modifiedArt stays null and the loader goes to the media store.
        albumArt.modifiedArt = modified != null ? modified : getString(cursor, "album_art");
        return albumArt;
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) or an SQL NULL gives -1, the "unknown" album id of
        // AlbumArtModel.
        return index == -1 || cursor.isNull(index) ? -1 : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    public String getSortName() {
        return name;
    }

    @Override
    public long getArtAlbumId() {
        return id;
    }

    @Override
    public String getArtPath() {
        return modifiedArt;
    }

    @Override
    public String getArtAudioPath() {
        // null makes AlbumArtLoader skip the embedded picture for albums.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlbumArt)) return false;
        AlbumArt that = (AlbumArt) o;
        return id == that.id
                && (name != null ? name.equals(that.name) : that.name == null)
                && (source != null ? source.equals(that.source) : that.source == null)
                && (modifiedArt != null ? modifiedArt.equals(that.modifiedArt) : that.modifiedArt == null);
    }

    @Override
    public int hashCode() {
        // Uses id, name and source, a subset of what equals compares, so equal albums always hash
        // alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }
}
