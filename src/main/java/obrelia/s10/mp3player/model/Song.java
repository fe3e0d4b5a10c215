/*
 * Models one library song. It is built from a musics cursor row, from a Parcel when passed between
 * components, or field by field, and Parcel reading and writing must keep one field order. As an
 * AlbumArtModel it hands Glide its cover url, then its own file for an embedded picture, then its
 * album id. getBitrate and bindArtwork derive the quality badge from size and duration.
 */
package obrelia.s10.mp3player.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import obrelia.s10.mp3player.glide.AlbumArtModel;

import java.io.Serializable;

/**
 * One audio file of the library. duration is in milliseconds, size in bytes, dateAdded in seconds.
 */
public class Song extends IndexedItem implements AlbumArtModel, Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * From 320 kbps on, a song counts as high quality and shows the bitrate badge.
     */
    private static final long HIGH_BITRATE = 320;

    /**
     * The defaults -1 and "" are what fromCursor keeps when a column is missing or NULL.
     */
    public long id = -1;
    public long albumId = -1;
    public long artistId = -1;
    public String title = "";
    public String artistName = "";
    public String albumName = "";
    public int duration;
    public int trackNumber;
    public long size;
    public String path = "";
    public long dateAdded;
    public long dateModified;
    public long playCount;
    public long lastPlayed;
    public float rating;
    public long playOrder;
    public String coverUrl;

    public Song() {
    }

    public Song(long id, long albumId, long artistId, String title, String artistName,
                String albumName, int duration, int trackNumber, long size, String path) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.duration = duration;
        this.trackNumber = trackNumber;
        this.size = size;
        this.path = path;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must go in at
     * the same place in both.
     */
    protected Song(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        artistId = in.readLong();
        title = in.readString();
        artistName = in.readString();
        albumName = in.readString();
        duration = in.readInt();
        trackNumber = in.readInt();
        size = in.readLong();
        path = in.readString();
        dateAdded = in.readLong();
        dateModified = in.readLong();
        playCount = in.readLong();
        lastPlayed = in.readLong();
        rating = in.readFloat();
        playOrder = in.readLong();
        coverUrl = in.readString();
    }

    /**
     * Reads a row of the library's musics table. Columns the cursor lacks keep their defaults.
     */
    public static Song fromCursor(Cursor cursor) {
        Song song = new Song();
        song.id = getLong(cursor, "_id", song.id);
        song.title = getString(cursor, "title", song.title);
        song.albumId = getLong(cursor, "album_id", song.albumId);
        song.albumName = getString(cursor, "album", song.albumName);
        song.artistId = getLong(cursor, "artist_id", song.artistId);
        song.artistName = getString(cursor, "artist", song.artistName);
        song.path = getString(cursor, "_data", song.path);
        // Read as long and narrowed to int, which holds durations in ms up to about 24.8 days.
        song.duration = (int) getLong(cursor, "duration", song.duration);
        song.size = getLong(cursor, "_size", song.size);
        song.trackNumber = (int) getLong(cursor, "track", song.trackNumber);
        // The library stores these columns as "data_added" and "data_modified".
        song.dateAdded = getLong(cursor, "data_added", song.dateAdded);
        song.dateModified = getLong(cursor, "data_modified", song.dateModified);
        song.coverUrl = getString(cursor, "cover_url", song.coverUrl);
        return song;
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) or a NULL value gives back the fallback, the field's current
        // default.
        return index == -1 || cursor.isNull(index) ? fallback : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column, String fallback) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? fallback : cursor.getString(index);
    }

    /**
     * Bitrate in kbps worked out from the file size and duration, 0 when either is unknown.
     */
    public long getBitrate() {
        if (size <= 0 || duration <= 0) {
            return 0;
        }
        // Bytes times 8 over milliseconds gives kbit/s in long arithmetic: 4,800,000 bytes over
        // 120,000 ms is 38,400,000 / 120,000 = 320, which reaches HIGH_BITRATE.
        return size * 8 / duration;
    }

    /**
     * Shows the bitrate badge view for high quality songs and hides it for the others.
     */
    public void bindArtwork(ImageView bitrateView) {
        if (bitrateView == null) {
            return;
        }
        // GONE rather than INVISIBLE, so the badge takes no room on ordinary songs.
        bitrateView.setVisibility(getBitrate() >= HIGH_BITRATE ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getSortName() {
        return title;
    }

    @Override
    public long getArtAlbumId() {
        return albumId;
    }

    @Override
    public String getArtPath() {
        return coverUrl;
    }

    @Override
    public String getArtAudioPath() {
        return path;
    }

    /**
     * Compares what the library stores for the song, so a list whose songs were edited differs
     * from the old one. Play statistics are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song song = (Song) o;
        // TextUtils.equals counts two nulls as equal, so null strings from a Parcel compare
        // without exceptions.
        return id == song.id
                && albumId == song.albumId
                && artistId == song.artistId
                && duration == song.duration
                && trackNumber == song.trackNumber
                && size == song.size
                && dateAdded == song.dateAdded
                && dateModified == song.dateModified
                && TextUtils.equals(title, song.title)
                && TextUtils.equals(artistName, song.artistName)
                && TextUtils.equals(albumName, song.albumName)
                && TextUtils.equals(path, song.path)
                && TextUtils.equals(coverUrl, song.coverUrl);
    }

    @Override
    public int hashCode() {
        // Only id and path, both compared in equals, so equal songs hash alike and an edited title
        // keeps the hash.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Song{id=" + id + ", title=" + title + ", path=" + path + "}";
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with Song(Parcel).
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeLong(artistId);
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeInt(duration);
        dest.writeInt(trackNumber);
        dest.writeLong(size);
        dest.writeString(path);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeLong(playCount);
        dest.writeLong(lastPlayed);
        dest.writeFloat(rating);
        dest.writeLong(playOrder);
        dest.writeString(coverUrl);
    }

    /**
     * Android uses it to rebuild Songs, and arrays of them, from a Parcel.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
