/*
 * Classifies file names as audio by extension, and turns a flat song list into album and artist
 * summaries for the library. Single scanned or deleted paths are handed to MediaLibrarySync and
 * MusicDatabase, so one file can be added or dropped without a full sync. getAlbums and getArtists
 * both group with a LinkedHashMap in first-seen order. The two-argument getAlbums builds on the
 * one-argument form, then copies edited covers across by id.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.provider.MediaStore;

import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Audio file checks and the albums and artists a list of songs makes up.
 */
public class AudioFiles {

    /**
     * Lower-case entries only; isAudioFile lower-cases the extension before the lookup, so
     * "Song.MP3" matches "mp3".
     */
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "m4b", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "amr", "awb",
            "mid", "midi", "xmf", "imy", "ape", "mka"));

    private AudioFiles() {
    }

    /**
     * Decided by the file name's extension, in any letter case.
     */
    public static boolean isAudioFile(String filename) {
        if (filename == null) {
            return false;
        }
        String extension = FileUtils2.getFileExtension(filename);
        // A null extension counts as not audio. The US locale keeps the lower-casing independent
        // of the device language.
        return extension != null && AUDIO_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
    }

    /**
     * A file that failed to delete can be ignored when it is gone already.
     */
    public static boolean isIgnorable(String path) {
        // A null path is ignorable too, while any path that still exists is not.
        return path == null || !new File(path).exists();
    }

    /**
     * Puts a file the media scanner has just scanned into the library, read from the media store.
     */
    public static void handleScannedFile(Context context, String path) {
        // The selection matches the DATA column exactly, so only rows for that very path come
        // back. A path the media store does not know gives an empty list.
        List<Song> songs = MediaLibrarySync.readMediaSongs(context,
                MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path});
        MediaLibrarySync.saveSongs(context, songs);
    }

    /**
     * Drops a deleted file from the media store and from the library.
     */
    public static void removeFromMediaStore(Context context, String path) {
        try {
            // A failure here is logged and swallowed, so the library row below is still removed.
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path});
        } catch (RuntimeException e) {
            Logger.error("AudioFiles", "Error removing from media store: " + path, e);
        }
        MusicDatabase.getInstance().deleteSongsByPath(Collections.singletonList(path));
    }

    /**
     * One album per album id, in the order first met: width is its song count, source the artist
     * of its first song.
     */
    public static List<AlbumArt> getAlbums(List<Song> songs) {
        // Keyed by album id, so interleaved songs of one album still merge; e.g. songs in albums
        // 7, 3, 7 give [7 with width 2, 3 with width 1].
        Map<Long, AlbumArt> albums = new LinkedHashMap<>();
        for (Song song : songs) {
            AlbumArt album = albums.get(song.albumId);
            if (album == null) {
                // Name and artist are taken from the first song of the album that is met; later
                // songs of the same album don't change them.
                album = new AlbumArt(song.albumId, song.albumName, song.artistName, 0, 0, 0);
                albums.put(song.albumId, album);
            }
            album.width++;
        }
        return new ArrayList<>(albums.values());
    }

    /**
     * The songs' albums, each with the cover picked for it in the album editor (the cover of the
     * same id), if any.
     */
    public static List<AlbumArt> getAlbums(List<Song> songs, List<AlbumArt> covers) {
        List<AlbumArt> albums = getAlbums(songs);
        for (AlbumArt album : albums) {
            for (AlbumArt cover : covers) {
                // Every album scans every cover; if several covers share an id, the last one in
                // the list wins.
                if (cover.id == album.id) {
                    album.modifiedArt = cover.modifiedArt;
                }
            }
        }
        return albums;
    }

    /**
     * One artist per artist id, in the order first met: position is its album count, rank its
     * song count.
     */
    public static List<ArtistItem> getArtists(List<Song> songs) {
        // Groups the songs by artist id, keeping first-seen order for the result.
        Map<Long, List<Song>> byArtist = new LinkedHashMap<>();
        for (Song song : songs) {
            List<Song> artistSongs = byArtist.get(song.artistId);
            if (artistSongs == null) {
                artistSongs = new ArrayList<>();
                byArtist.put(song.artistId, artistSongs);
            }
            artistSongs.add(song);
        }
        List<ArtistItem> artists = new ArrayList<>();
        for (Map.Entry<Long, List<Song>> entry : byArtist.entrySet()) {
            List<Song> artistSongs = entry.getValue();
            // Distinct album ids give the album count; e.g. an artist with songs in albums 4, 4, 9
            // gets position 2 and rank 3.
            Set<Long> albumIds = new HashSet<>();
            for (Song song : artistSongs) {
                albumIds.add(song.albumId);
            }
            // Each group holds at least one song, so get(0) always exists; the artist's name comes
            // from that first song.
            artists.add(new ArtistItem(entry.getKey(), artistSongs.get(0).artistName,
                    albumIds.size(), artistSongs.size()));
        }
        return artists;
    }
}
