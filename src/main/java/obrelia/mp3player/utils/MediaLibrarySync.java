/*
 * sync reads every music row from the media store and deletes library songs whose paths are gone.
 * It then passes the whole list to saveSongs, which keeps only the paths the library lacks and
 * inserts albums, artists, songs and genre links, in that order. AudioFiles also calls
 * readMediaSongs and saveSongs for single scanned files. Genres are found by walking every media
 * store genre and its members, matched to the new songs through a map from media store id to path.
 * sync and saveSongs share the class lock, and a failed query is logged and ends only that step.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Pair;

import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Brings the app's music library in line with the media store: files the media store no longer
 * lists leave the library, new ones come in with their albums, artists and genres.
 */
public class MediaLibrarySync {

    /**
     * The order matters, because readMediaSongs reads the columns by index; e.g. index 5 is
     * ALBUM_ID and index 9 is DATA.
     */
    private static final String[] SONG_COLUMNS = new String[]{
            BaseColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.TRACK,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
            MediaStore.Audio.AudioColumns.DATE_MODIFIED
    };

    private MediaLibrarySync() {
    }

    /**
     * Runs on the calling thread, which must not be the main thread.
     */
    public static synchronized void sync(Context context) {
        // Only rows the media store flags as music are read, so the removal below also drops
        // library songs of rows without that flag.
        List<Song> mediaSongs = readMediaSongs(context,
                MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0", null);

        Set<String> mediaPaths = new HashSet<>();
        for (Song song : mediaSongs) {
            mediaPaths.add(song.path);
        }
        List<String> removed = new ArrayList<>();
        // Paths are compared as exact strings; a library path with no matching media store row
        // counts as removed.
        for (String path : MusicDatabase.getInstance().getSongPaths()) {
            if (!mediaPaths.contains(path)) {
                removed.add(path);
            }
        }
        // No delete call is made when nothing is gone.
        if (!removed.isEmpty()) {
            MusicDatabase.getInstance().deleteSongsByPath(removed);
        }

        // Runs after the delete and gets every media song; saveSongs drops those the library
        // already holds.
        saveSongs(context, mediaSongs);
    }

    /**
     * Reads media store songs; the ids are the media store's own.
     */
    static List<Song> readMediaSongs(Context context, String selection, String[] selectionArgs) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor;
        try {
            // No sort order is given, so rows come in the provider's order, which then sets the
            // first-seen order of albums and artists.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    SONG_COLUMNS, selection, selectionArgs, null);
        } catch (RuntimeException e) {
            Logger.error("MediaLibrarySync", "Error querying the media store", e);
            return songs;
        }
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                // Arguments by column index: _ID, ALBUM_ID, ARTIST_ID, TITLE, ARTIST, ALBUM,
                // DURATION, TRACK, SIZE, DATA.
                Song song = new Song(cursor.getLong(0), cursor.getLong(5), cursor.getLong(3),
                        cursor.getString(1), cursor.getString(2), cursor.getString(4),
                        cursor.getInt(6), cursor.getInt(7), cursor.getLong(8), cursor.getString(9));
                song.dateAdded = cursor.getLong(10);
                song.dateModified = cursor.getLong(11);
                // Rows without a path are dropped, because the removal in sync and the genre
                // matching both go by path.
                if (song.path != null) {
                    songs.add(song);
                }
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    /**
     * Stores the songs whose paths the library does not hold yet, albums and artists first so the
     * songs find their ids, then their genres.
     */
    static synchronized void saveSongs(Context context, List<Song> mediaSongs) {
        MusicDatabase database = MusicDatabase.getInstance();
        // The media store ids are kept to map genre members, since the library may give the
        // songs new ids.
        Map<Long, String> mediaPaths = new HashMap<>();
        for (Song song : mediaSongs) {
            mediaPaths.put(song.id, song.path);
        }
        // A copy is passed, so mediaSongs itself stays as it is whatever the filter does with its
        // argument.
        List<Song> newSongs = database.filterExistingSongs(new ArrayList<>(mediaSongs));
        // Nothing new means no album, artist, song or genre work at all.
        if (newSongs.isEmpty()) {
            return;
        }
        // Albums and artists are built from the new songs only, before the songs are inserted.
        database.insertAlbums(AudioFiles.getAlbums(newSongs));
        database.insertArtists(AudioFiles.getArtists(newSongs));
        database.insertOrUpdateSongs(newSongs);

        // readGenrePaths uses this set to skip genre members stored in an earlier run.
        Set<String> newPaths = new HashSet<>();
        for (Song song : newSongs) {
            newPaths.add(song.path);
        }
        saveGenres(context, mediaPaths, newPaths);
    }

    private static void saveGenres(Context context, Map<Long, String> mediaPaths, Set<String> newPaths) {
        MusicDatabase database = MusicDatabase.getInstance();
        Cursor genres;
        try {
            // All genres are queried even when only one new song is saved, so a single scanned
            // file still walks the whole genre list.
            genres = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID, MediaStore.Audio.GenresColumns.NAME}, null, null, null);
        } catch (RuntimeException e) {
            Logger.error("MediaLibrarySync", "Error querying genres", e);
            return;
        }
        if (genres == null) {
            return;
        }
        List<Pair<Integer, Integer>> mappings = new ArrayList<>();
        try {
            while (genres.moveToNext()) {
                long mediaGenreId = genres.getLong(0);
                String name = genres.getString(1);
                // One more query per genre; a genre with no new members makes no database change.
                List<String> paths = readGenrePaths(context, mediaGenreId, mediaPaths, newPaths);
                if (paths.isEmpty()) {
                    continue;
                }
                // A genre whose id comes back as -1 is skipped, and its songs get no link to it.
                int genreId = database.getOrCreateGenreId(name);
                if (genreId == -1) {
                    continue;
                }
                for (String path : paths) {
                    // Looked up by path after the insert, so the mappings use library ids; a path
                    // that gives -1 is skipped.
                    int songId = database.getSongIdByPath(path);
                    if (songId != -1) {
                        mappings.add(new Pair<>(songId, genreId));
                    }
                }
            }
        } finally {
            genres.close();
        }
        // Written in one call after the cursor is closed, even when the list is empty.
        database.saveGenreMappings(mappings);
    }

    /**
     * Paths of the genre's members that are among the newly stored songs.
     */
    private static List<String> readGenrePaths(Context context, long genreId, Map<Long, String> mediaPaths,
                                               Set<String> newPaths) {
        List<String> paths = new ArrayList<>();
        Cursor members;
        try {
            // AUDIO_ID is the media store audio id, the same key that mediaPaths uses.
            members = context.getContentResolver().query(
                    MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
        } catch (RuntimeException e) {
            Logger.error("MediaLibrarySync", "Error querying genre members", e);
            return paths;
        }
        if (members == null) {
            return paths;
        }
        try {
            while (members.moveToNext()) {
                String path = mediaPaths.get(members.getLong(0));
                // A member must be in this run's id map, newly stored and still on disk. E.g. a
                // song stored by an earlier sync is in mediaPaths but not in newPaths, so it is
                // skipped.
                if (path != null && newPaths.contains(path) && new File(path).exists()) {
                    paths.add(path);
                }
            }
        } finally {
            members.close();
        }
        return paths;
    }
}
