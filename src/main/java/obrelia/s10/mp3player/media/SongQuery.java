package obrelia.s10.mp3player.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.utils.AppPreferences;

/**
 * Song object loader
 */
public class SongQuery {

    private static final long[] EMPTY_IDS = new long[0];

    /**
     * Reads a {@link Song} from Songs Cursor
     *
     * @param cursor The {@link Cursor} to use
     * @return The {@link Song}
     */
    public static Song readSong(Cursor cursor) {
        // An empty Song is returned when the cursor is null or has no rows, so callers never get
        // null. Only the first row is read.
        Song song = new Song();
        if (cursor != null && cursor.moveToFirst()) {
            // These indexes follow the projection order in queryAudio. Reordering either side
            // silently reads the wrong columns.
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            String artist = cursor.getString(2);
            String album = cursor.getString(3);
            int duration = cursor.getInt(4);
            int trackNumber = cursor.getInt(5);
            long artistId = cursor.getInt(6);
            long albumId = cursor.getLong(7);
            int size = cursor.getInt(8);
            String path = cursor.getString(9);
            song = new Song(id, albumId, artistId, title, artist, album, duration, trackNumber, size, path);
        }
        // The cursor is always closed here, so a caller must not use it after passing it in.
        if (cursor != null) {
            cursor.close();
        }
        return song;
    }

    public static Song findSongByPath(Context context, String path) {
        // The path is bound as a selection argument, so it needs no quoting or escaping.
        return readSong(query2(context, MediaStore.Audio.AudioColumns.DATA + "= ?", new String[]{path}));
    }

    /**
     * Queries all the songs on the device
     *
     * @param context   The {@link Context} to use
     * @param selection The selection statements
     * @param args      The arguments to fill the selection statements
     * @return The {@link Cursor} with the result of the query
     */
    public static Cursor query2(Context context, String selection, String[] args) {
        // The sort order comes from the user's preferences, so row order can differ between calls.
        return queryAudio(context, selection, args,
                AppPreferences.getInstance(context).getSongSortOrder());
    }

    /**
     * @param context     The {@link Context} to use
     * @param selection   The selection clause
     * @param selectvalue The values of the selection
     * @param sortorder   The sort order
     * @return The {@link Cursor} used to run the song query.
     */
    private static Cursor queryAudio(Context context, String selection, String[] selectvalue, String sortorder) {
        // This order must match the column indexes used in readSong.
        final String[] ccols = new String[]{
                MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATA
        };

        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, selection, selectvalue, sortorder);
    }
}
