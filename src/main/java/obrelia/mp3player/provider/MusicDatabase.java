package obrelia.mp3player.provider;

import io.reactivex.Observable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.annimon.stream.Stream;
import com.squareup.sqlbrite2.BriteDatabase;

import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.CursorMapper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the schema and every read and write on the provider database. Each method
 * fetches the database from DataManager on every call.
 */
public class MusicDatabase {

    private MusicDatabase() {
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static final class InstanceHolder {
        private static final MusicDatabase INSTANCE = new MusicDatabase();
    }

    public static MusicDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //Table names
    static final String T_MUSICS = "musics";
    static final String T_ALBUMS = "albums";
    static final String T_ALBUM_ART = "album_art";
    static final String T_ARTISTS = "artists";
    static final String T_GENRES = "audio_genres";
    static final String T_GENRES_MAPPING = "audio_genres_map";
    static final String T_ALBUM_INFO = "album_info";

    //Columns
    static final String C_ARTIST = "artist";
    static final String C_ALBUM = "album";
    static final String C_ARTIST_ART = "artist_art";
    private static final String C_ALBUM_ART = "album_art";
    private static final String C_MOD_ALBUM_ART = "modified_album_art";
    static final String C_ARTIST_ID = "artist_id";
    static final String C_ALBUM_ID = "album_id";
    static final String C_TITLE = "title";
    static final String C_DURATION = "duration";
    static final String C_SIZE = "_size";
    static final String C_TRACK = "track";
    /**
     * These stored names read "data_", not "date_". They must stay exactly as spelled, because
     * existing databases use them as column names.
     */
    static final String C_DATE_ADDED = "data_added";
    static final String C_DATE_MODIFIED = "data_modified";
    static final String C_PATH = "_data";
    static final String C_NAME = "name";
    static final String C_COVER_URL = "cover_url";
    private static final String C_AUDIO_ID = "audio_id";
    private static final String C_GENRE_ID = "genre_id";

    /**
     * _data is UNIQUE, so a file path identifies a song. Inserts using CONFLICT_IGNORE skip a
     * second row with the same path instead of updating it. album_id and artist_id are NOT NULL,
     * so every row must carry both, and -1 counts as a value.
     */
    private static final String CREATE_MUSICS = "CREATE TABLE IF NOT EXISTS "
            + T_MUSICS
            + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + C_TITLE + " TEXT, "
            + C_ALBUM_ID + " INTEGER NOT NULL, "
            + C_ALBUM + " TEXT, "
            + C_ARTIST_ID + " INTEGER NOT NULL, "
            + C_ARTIST + " TEXT, "
            + C_PATH + " TEXT UNIQUE, "
            + C_DURATION + " INTEGER DEFAULT 0, "
            + C_SIZE + " INTEGER, "
            + C_TRACK + " INTEGER, "
            + C_DATE_ADDED + " INTEGER, "
            + C_DATE_MODIFIED + " INTEGER, "
            + C_COVER_URL + " TEXT"
            + ")";

    private static final String CREATE_ARTISTS = "CREATE TABLE IF NOT EXISTS "
            + T_ARTISTS + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + C_ARTIST + " TEXT, "
            + C_ARTIST_ART + " TEXT"
            + ")";

    private static final String CREATE_ALBUMS = "CREATE TABLE IF NOT EXISTS "
            + T_ALBUMS + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + C_ALBUM + " TEXT)";

    private static final String CREATE_ALBUM_ART = "CREATE TABLE IF NOT EXISTS "
            + T_ALBUM_ART + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + C_ALBUM_ART + " TEXT,"
            + C_MOD_ALBUM_ART + " TEXT"
            + ")";

    private static final String CREATE_GENRES = "CREATE TABLE IF NOT EXISTS "
            + T_GENRES
            + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + C_NAME + " TEXT NOT NULL"
            + ")";

    /**
     * The UNIQUE pair with ON CONFLICT IGNORE drops a duplicate (audio_id, genre_id) silently.
     * This applies to inserts and also to updates that would produce an existing pair; such a row
     * is left as it was.
     */
    private static final String CREATE_GENRES_MAP = "CREATE TABLE IF NOT EXISTS "
            + T_GENRES_MAPPING + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + C_AUDIO_ID + " INTEGER NOT NULL, "
            + C_GENRE_ID + " INTEGER NOT NULL,"
            + "UNIQUE (" + C_AUDIO_ID + ","
            + C_GENRE_ID + ")"
            + " ON CONFLICT IGNORE)";

    /**
     * One row per album_id found in musics, so an album with no songs never shows up here. Art is
     * joined on album_art._id = album_id, which means album_art rows are keyed by album id. The
     * view has no IF NOT EXISTS, so running this statement again on an existing database throws.
     */
    private static final String CREATE_ALBUM_INFO = "CREATE VIEW " + T_ALBUM_INFO
            + " AS SELECT " + T_MUSICS + "." + C_ALBUM_ID + " AS " + BaseColumns._ID
            + ", " + C_ALBUM
            + ", " + C_ARTIST
            + ", " + C_ARTIST_ID
            + ", " + C_ALBUM_ART
            + ", " + C_MOD_ALBUM_ART
            + " FROM " + T_MUSICS
            + " LEFT OUTER JOIN " + T_ALBUM_ART
            + " ON " + T_MUSICS + "." + C_ALBUM_ID + "=" + T_ALBUM_ART + "." + BaseColumns._ID
            + " GROUP BY " + T_MUSICS + "." + C_ALBUM_ID;

    /**
     * Version changes alter nothing; existing tables and data stay as they are.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The view is created last, after the musics and album_art tables it reads from.
     */
    public void onCreate(SQLiteDatabase db) {
        createMusicsTable(db);
        createAlbumsTable(db);
        createAlbumArtTable(db);
        createArtistsTable(db);
        createAudioGenresTable(db);
        createAudioGenresMapTable(db);
        createAlbumInfoView(db);
    }

    private void createAudioGenresMapTable(SQLiteDatabase db) {
        db.execSQL(CREATE_GENRES_MAP);
    }

    private void createAudioGenresTable(SQLiteDatabase db) {
        db.execSQL(CREATE_GENRES);
    }

    private void createArtistsTable(SQLiteDatabase db) {
        db.execSQL(CREATE_ARTISTS);
    }

    private void createAlbumsTable(SQLiteDatabase db) {
        db.execSQL(CREATE_ALBUMS);
    }

    private void createAlbumArtTable(SQLiteDatabase db) {
        db.execSQL(CREATE_ALBUM_ART);
    }

    private void createAlbumInfoView(SQLiteDatabase db) {
        db.execSQL(CREATE_ALBUM_INFO);
    }

    private void createMusicsTable(SQLiteDatabase db) {
        db.execSQL(CREATE_MUSICS);
    }

    /**
     * Insert songs into the database
     *
     * @param songs           The songs to insert into the database
     * @param insertWithIndex If true, insert songs with their original id
     * @return always true
     */
    public boolean saveSongs(List<Song> songs, boolean insertWithIndex) {
        // All inserts run inside one transaction, which the finally block ends even when an insert
        // throws.
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (Song song : songs) {

                ContentValues values = new ContentValues();

                // With insertWithIndex the song's own id, albumId and artistId are stored
                // unchanged. Otherwise the ids are looked up by name and written back into the
                // song object, so the caller's list sees them. A name that is not found gives -1,
                // and that -1 is stored.
                if (insertWithIndex) {
                    values.put(BaseColumns._ID, song.id);
                } else {
                    song.albumId = getAlbumId(song.albumName, song.artistName, false);
                    song.artistId = getArtistId(song.artistName);
                }

                values.put(C_TITLE, song.title);
                values.put(C_ALBUM_ID, song.albumId);
                values.put(C_ALBUM, song.albumName);
                values.put(C_ARTIST_ID, song.artistId);
                values.put(C_ARTIST, song.artistName);
                values.put(C_PATH, song.path);
                values.put(C_DURATION, song.duration);
                values.put(C_SIZE, song.size);
                values.put(C_TRACK, song.trackNumber);
                values.put(C_DATE_ADDED, song.dateAdded);
                values.put(C_DATE_MODIFIED, song.dateModified);
                values.put(C_COVER_URL, song.coverUrl);

                db.insert(T_MUSICS, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Filters songs to be inserted into the database
     * 1. Removes songs whose paths are already stored, no further check is done e.g id, title, etc.
     * 2. Removes songs with paths pointing to non existing files
     *
     * @param songs Songs to filter for duplicates
     * @return filtered songs
     */
    public List<Song> filterExistingSongs(final List<Song> songs) {
        // An empty list, a null cursor or an empty table returns the input unchanged, and then the
        // file-existence check is skipped too.
        if (songs.isEmpty()) {
            return songs;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        Cursor cursor = db.query("SELECT "
                        + C_PATH
                        + " FROM "
                        + T_MUSICS
                , new String[]{}
        );

        if (cursor == null) {
            return songs;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return songs;
        }

        // Each song path is compared with every stored path using exact, case-sensitive equals.
        // Work grows with songs times stored paths, e.g. 1,000 × 5,000 = 5,000,000 comparisons.
        List<String> paths = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(
                        cursor.getColumnIndexOrThrow(C_PATH)));
            }
        } finally {
            cursor.close();
        }

        return Stream.of(songs)
                .filterNot(song
                        -> Stream.of(paths).anyMatch(path
                        -> path.equals(song.path)))
                .filter(song
                        -> new File(song.path).exists())
                .toList();
    }

    /**
     * Inserts songs with their ids if there are no entries in the database.
     * Otherwise inserts them without their ids.
     *
     * @param songs The songs to store
     * @return true if successfully stored, false otherwise
     */
    public boolean insertOrUpdateSongs(List<Song> songs) {
        // An empty musics table keeps the incoming ids, and a non-empty one resolves album and
        // artist ids by name. Either way a row whose path is already stored is skipped by
        // CONFLICT_IGNORE, not updated. A null cursor returns false before any write.
        if (songs.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        Cursor cursor = db.query("SELECT " + C_PATH + " FROM " + T_MUSICS
                , new String[]{});
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return saveSongs(songs, true);
        }
        cursor.close();
        return saveSongs(songs, false);
    }

    /**
     * The row to change is found by path. _id is overwritten with song.id, and with
     * CONFLICT_REPLACE any other row already holding that id is deleted. An unknown path inserts
     * nothing.
     */
    public boolean updateSong(Song song) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, song.id);
        values.put(C_TITLE, song.title);
        values.put(C_ALBUM_ID, song.albumId);
        values.put(C_ALBUM, song.albumName);
        values.put(C_ARTIST_ID, song.artistId);
        values.put(C_ARTIST, song.artistName);
        values.put(C_PATH, song.path);
        values.put(C_DURATION, song.duration);
        values.put(C_SIZE, song.size);
        values.put(C_TRACK, song.trackNumber);
        values.put(C_DATE_ADDED, song.dateAdded);
        // The modified time is stored in whole seconds, e.g. 12,345 ms becomes 12.
        values.put(C_DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(C_COVER_URL, song.coverUrl);

        String where = C_PATH + " = ?";

        return db.update(T_MUSICS, values, SQLiteDatabase.CONFLICT_REPLACE, where, song.path) > 0;
    }

    /**
     * Fetch all songs in the database
     *
     * @return The observable for all songs in the database
     */
    public Observable<List<Song>> getSongs() {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String query = "SELECT * FROM " + T_MUSICS;

        return CursorMapper.mapToList(db.createQuery(T_MUSICS, query, new String[]{}), Song::fromCursor);
    }

    /**
     * Get the full paths of all songs in the device
     *
     * @return List containing the full paths of all songs
     */
    public List<String> getSongPaths() {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        Cursor cursor = db.query("SELECT " + C_PATH
                        + " FROM " + T_MUSICS
                , new String[]{}
        );

        List<String> allSongs = new ArrayList<>();

        // A null cursor gives an empty list. A read error is printed and the paths read so far are
        // returned.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    allSongs.add(cursor.getString(cursor.getColumnIndex(C_PATH)));
                }
            } catch (Exception error) {
                error.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return allSongs;
    }

    /**
     * Add genres to the database
     *
     * @param genres        The genres to add to database
     * @param insertWithIds If true, genres insert with their ids
     * @return always true
     */
    public boolean saveGenres(List<NamedItem> genres, boolean insertWithIds) {
        if (genres.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (NamedItem genre : genres) {
                ContentValues values = new ContentValues();
                if (insertWithIds) {
                    // Without ids SQLite assigns _id. The genres table has no unique name, so
                    // CONFLICT_IGNORE only guards against _id collisions.
                    values.put(BaseColumns._ID, genre.itemId);
                }
                values.put(C_NAME, genre.name);

                db.insert(T_GENRES, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Inserts genres with their ids if there are no entries in the database.
     * Otherwise inserts only the genres whose names are not stored yet.
     *
     * @param genres The genres to store
     * @return true if successfully stored, false otherwise
     */
    public boolean insertGenres(List<NamedItem> genres) {
        if (genres.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        // Names are compared with equalsIgnoreCase, so "Rock" and "rock" count as one genre.
        // Entries are checked against stored names only; two equal names within the input are both
        // inserted.
        Cursor cursor = db.query("SELECT " + C_NAME + " FROM " + T_GENRES
                , new String[]{});
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return saveGenres(genres, true);
        }

        List<String> dbGenres = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                dbGenres.add(cursor.getString(
                        cursor.getColumnIndexOrThrow(C_NAME)));
            }
        } finally {
            cursor.close();
        }

        return saveGenres(Stream.of(genres)
                .filterNot(genre
                        -> Stream.of(dbGenres)
                        .anyMatch(dbGenre
                                -> dbGenre.equalsIgnoreCase(genre.name)))
                .toList(), false);
    }

    /**
     * Add mappings for songs and genres
     *
     * @param mappings Song and audio mappings
     * @return always true
     */
    public boolean saveGenreMappings(List<Pair<Integer, Integer>> mappings) {
        if (mappings.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (Pair<Integer, Integer> mapping : mappings) {
                ContentValues values = new ContentValues();
                // first is the song id, second the genre id. A repeated pair is dropped by the
                // table's UNIQUE constraint.
                values.put(C_AUDIO_ID, mapping.first);
                values.put(C_GENRE_ID, mapping.second);

                db.insert(T_GENRES_MAPPING, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }

        return true;
    }

    //======================== ARTISTS ==========================================

    /**
     * Add artists to the database
     *
     * @param artistItems   The artists to add to the database
     * @param insertWithIds If true, artists insert with their ids
     * @return always true
     */
    public boolean saveArtists(List<ArtistItem> artistItems, boolean insertWithIds) {
        if (artistItems.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (ArtistItem artist : artistItems) {
                ContentValues values = new ContentValues();
                if (insertWithIds) {
                    // artists has no unique name either; duplicate names are kept out only by the
                    // check in insertArtists.
                    values.put(BaseColumns._ID, artist.itemId);
                }
                values.put(C_ARTIST, artist.name);

                db.insert(T_ARTISTS, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Inserts artists with their ids if there are no entries in the database.
     * Otherwise inserts only the artists whose names are not stored yet.
     *
     * @param artistItems The artists to store
     * @return true if successfully stored, false otherwise
     */
    public boolean insertArtists(List<ArtistItem> artistItems) {
        if (artistItems.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        // Stored names are compared case-insensitively against the input names.
        Cursor cursor = db.query("SELECT " + C_ARTIST + " FROM " + T_ARTISTS
                , new String[]{});
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return saveArtists(artistItems, true);
        }

        List<String> dbArtists = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                dbArtists.add(cursor.getString(
                        cursor.getColumnIndexOrThrow(C_ARTIST)));
            }
        } finally {
            cursor.close();
        }


        return saveArtists(Stream.of(artistItems)
                .filterNot(genre
                        -> Stream.of(dbArtists)
                        .anyMatch(dbArtist
                                -> dbArtist.equalsIgnoreCase(genre.name)))
                .toList(), false);

    }

    //======================= ALBUMS ============================================

    /**
     * Adds album information to the database
     *
     * @param albums        The albums to add to the database
     * @param insertWithIds If true, albums are inserted with their ids
     * @return always true
     */
    public boolean saveAlbums(List<AlbumArt> albums, boolean insertWithIds) {
        if (albums.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (AlbumArt albumArt : albums) {
                ContentValues values = new ContentValues();
                if (insertWithIds) {
                    values.put(BaseColumns._ID, albumArt.id);
                }
                values.put(C_ALBUM, albumArt.name);

                long albumId = db.insert(T_ALBUMS, values, SQLiteDatabase.CONFLICT_IGNORE);

                // The art row takes the album id as its _id, which is the key the album_info view
                // joins on. The path is stored in album_art, not modified_album_art. No art row is
                // written when modifiedArt is null or empty.
                if (!TextUtils.isEmpty(albumArt.modifiedArt)) {
                    values = new ContentValues();
                    values.put(BaseColumns._ID, albumId);
                    values.put(C_ALBUM_ART, albumArt.modifiedArt);

                    db.insert(T_ALBUM_ART, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Inserts albums with their ids if there are no entries in the database.
     * Otherwise inserts the albums not stored yet and updates the art of stored ones.
     *
     * @param albums The albums to store
     * @return true if successfully stored, false otherwise.
     */
    public boolean insertAlbums(List<AlbumArt> albums) {
        if (albums.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        // Stored albums are read through album_info, so only albums with songs count. If no song
        // exists yet, the whole input is saved with its own ids even when albums rows are already
        // present.
        Cursor cursor = db.query(
                "SELECT " + BaseColumns._ID
                        + "," + C_ALBUM
                        + "," + C_ALBUM_ART
                        + "," + C_ARTIST
                        + " FROM " + T_ALBUM_INFO
                , new String[]{});
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return saveAlbums(albums, true);
        }

        List<AlbumArt> dbAlbums = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(C_ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(C_ARTIST));

                AlbumArt art = new AlbumArt(id, name, artist, 0L, 0, 0);

                art.modifiedArt = cursor.getString(cursor.getColumnIndexOrThrow(C_ALBUM_ART));

                dbAlbums.add(art);
            }
        } finally {
            cursor.close();
        }

        List<AlbumArt> saveableAlbums = Stream.of(albums)
                .filterNot(inputArt
                        -> Stream.of(dbAlbums)
                        .anyMatch(dbArt
                                -> (FormatUtils.sameText(dbArt.name, inputArt.name)
                                && FormatUtils.sameText(dbArt.source, inputArt.source))))
                .toList();

        // The lambda writes the new path into dbArt.modifiedArt while it filters. The rows passed
        // to updateAlbumArtRows carry these updated paths, so this step must run before that call.
        List<AlbumArt> newArtPaths = Stream.of(dbAlbums)
                .filter(dbArt
                        -> Stream.of(albums)
                        .anyMatch(inputArt -> {
                            boolean isSimilarAlbum = FormatUtils.sameText(dbArt.name, inputArt.name)
                                    && FormatUtils.sameText(dbArt.source, inputArt.source);

                            if (isSimilarAlbum && !FormatUtils.sameText(dbArt.modifiedArt,
                                    inputArt.modifiedArt)) {
                                dbArt.modifiedArt = inputArt.modifiedArt;
                                return true;
                            }

                            return false;
                        }))
                .toList();

        boolean saveAlbums = saveAlbums(saveableAlbums, false);
        // Art updates run only after saveAlbums returns true.
        boolean saveArt = saveAlbums && updateAlbumArtRows(newArtPaths);

        return saveAlbums && saveArt;
    }

    /**
     * Updates the album art paths for the specified list of albums
     *
     * @param albums The new albums to update in the database if conflicting with another album
     * @return boolean indicating if the update operation is successful / not.
     */
    public boolean updateAlbumArt(List<AlbumArt> albums) {
        // Null or empty input returns false, and so does an empty album_info view. Finding nothing
        // that differs still returns true.
        if (albums == null || albums.isEmpty()) {
            return false;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        Cursor cursor = db.query(
                "SELECT " + BaseColumns._ID
                        + "," + C_ALBUM
                        + "," + C_ARTIST
                        + "," + C_ALBUM_ART
                        + " FROM " + T_ALBUM_INFO
                , new String[]{});

        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }

        List<AlbumArt> dbAlbums = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(C_ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(C_ARTIST));
                String modifiedArt = cursor.getString(cursor.getColumnIndexOrThrow(C_ALBUM_ART));

                AlbumArt old = new AlbumArt(id, name, artist, 0L, 0, 0);
                old.modifiedArt = modifiedArt;

                dbAlbums.add(old);
            }
        } finally {
            cursor.close();
        }

        List<AlbumArt> updates2 = Stream.of(dbAlbums)
                .filter(dbArt
                        -> Stream.of(albums)
                        .anyMatch(inputArt -> {
                            boolean isSimilarAlbum = FormatUtils.sameText(dbArt.name, inputArt.name)
                                    && FormatUtils.sameText(dbArt.source, inputArt.source);

                            if (isSimilarAlbum && !FormatUtils.sameText(dbArt.modifiedArt,
                                    inputArt.modifiedArt)) {
                                dbArt.modifiedArt = inputArt.modifiedArt;
                                return true;
                            }

                            return false;
                        }))
                .toList();

        return updateAlbumArtRows(updates2);
    }

    /**
     * Rows are matched on album_art._id, the album id. An album with no album_art row is not
     * created here, and the method still returns true.
     */
    private boolean updateAlbumArtRows(List<AlbumArt> updates) {
        if (updates.isEmpty()) {
            return true;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (AlbumArt art : updates) {
                ContentValues values = new ContentValues();
                values.put(C_ALBUM_ART, art.modifiedArt);
                String where = BaseColumns._ID + "= ?";
                db.update(T_ALBUM_ART, values, where, art.id + "");
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Modifies a path at a specific album. If the art is not already in the database,
     * it is added. Otherwise it is modified.
     */
    public boolean setModifiedAlbumArt(int albumId, String modifiedAlbumArt) {
        // The path must name an existing, readable file, and null is rejected. The value goes to
        // modified_album_art, separate from the album_art column the other album methods write.
        if (modifiedAlbumArt == null) {
            return false;
        }

        File artFile = new File(modifiedAlbumArt);

        if (!artFile.exists() || !artFile.canRead()) {
            return false;
        }

        boolean success = false;

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        Cursor cursor = db.query(
                "SELECT * FROM "
                        + T_ALBUM_ART
                        + " WHERE " + BaseColumns._ID + "= ?"
                , new String[]{albumId + ""});
        if (cursor == null) {
            return false;
        }

        // Inserts when no row has this album id, otherwise updates it. Success means a positive
        // new id or at least one updated row. An exception is printed and reported as false.
        try {
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(C_MOD_ALBUM_ART, modifiedAlbumArt);
                values.put(BaseColumns._ID, albumId);
                long id = db.insert(T_ALBUM_ART, values);
                success = id > 0;
            } else {
                ContentValues values = new ContentValues();
                values.put(C_MOD_ALBUM_ART, modifiedAlbumArt);
                String where = BaseColumns._ID + "= ?";
                success = db.update(T_ALBUM_ART, values, where, albumId + "") > 0;
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            cursor.close();
        }
        return success;
    }


    //================ ARTISTS =====================================================

    /**
     * Gets the artist id for the artist with the specified artist
     *
     * @param artist the name of the artist
     * @return the id of the artist if existing in the database, -1 otherwise
     */
    public long getArtistId(String artist) {
        // An empty or null name is looked up as "<unknown>", so all songs without an artist share
        // one row. SQL "=" compares case-sensitively, so a stored "Queen" is not found for
        // "queen", although insertArtists treats the two as equal.
        String name = TextUtils.isEmpty(artist)
                ? "<unknown>"
                : artist;

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String selection = "SELECT * FROM "
                + T_ARTISTS
                + " WHERE " + C_ARTIST
                + " = ?";

        Cursor cursor = db.query(selection, new String[]{name});
        int id = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Get the artist with given name. If the artist does not exist,
     * it is created
     *
     * @param artist the specified artist
     * @return the artist id of the given artist
     */
    public long getOrCreateArtistId(String artist) {
        if (TextUtils.isEmpty(artist)) {
            artist = "<unknown>";
        }

        long artistId = getArtistId(artist);

        //Check if artist exists in the database with specified name
        if (artistId != -1) {
            return artistId;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        //Create new artist if unable to find with same name
        ContentValues values = new ContentValues();

        values.put(C_ARTIST, artist);

        return db.insert(T_ARTISTS, values, SQLiteDatabase.CONFLICT_IGNORE);
    }


    //======================= ALBUMS ==================================================

    /**
     * Get the album with the specified name and artist.
     *
     * @param album the specified name of the album
     * @param artist the specified artist
     * @param modifiable if false, falls back to a lookup by the album name only
     * @return the id of the corresponding album, -1 if not found
     */
    public long getAlbumId(String album, String artist, boolean modifiable) {
        // This match needs at least one song in the album, because album_info is built from
        // musics.
        String name = TextUtils.isEmpty(album)
                ? "<unknown>"
                : album;

        String artistName = TextUtils.isEmpty(artist)
                ? "<unknown>"
                : artist;

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String selection = "SELECT * FROM " + T_ALBUM_INFO
                + " WHERE " + C_ALBUM + " = ?"
                + " AND " + C_ARTIST + " = ?";

        Cursor cursor = db.query(selection, new String[]{name, artistName});

        int id = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
            } finally {
                cursor.close();
            }
        }

        // With modifiable false, a miss on name plus artist falls back to a match on the album
        // name alone in the albums table. Same-named albums by different artists then share one
        // id, e.g. "Greatest Hits" by two artists resolves to whichever row comes first.
        if (id == -1 && !modifiable) {
            selection = "SELECT * FROM " + T_ALBUMS
                    + " WHERE " + C_ALBUM + " = ?";

            Cursor cursor2 = db.query(selection, new String[]{name});
            if (cursor2 != null) {
                try {
                    if (cursor2.moveToNext()) {
                        id = cursor2.getInt(cursor2.getColumnIndexOrThrow(BaseColumns._ID));
                    }
                } finally {
                    cursor2.close();
                }
            }
        }

        return id;
    }

    /**
     * Get the album with given name and the artist name associated with it.
     * If the album does not exist, it is created.
     *
     * @param album  the specified album name
     * @param artist artist name associated with the album
     * @return the id of the specified album
     */
    public long getOrCreateAlbumId(String album, String artist) {
        if (TextUtils.isEmpty(album)) {
            album = "<unknown>";
        }

        // modifiable is true, so there is no name-only fallback. A new albums row, holding the
        // name only, is created unless an album with songs matches both name and artist.
        long albumId = getAlbumId(album, artist, /*modifiable*/ true);

        if (albumId != -1) {
            return albumId;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        ContentValues values = new ContentValues();
        values.put(C_ALBUM, album);

        return db.insert(T_ALBUMS, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public long insertAlbum(AlbumArt albumArt) {
        String name = albumArt.name;
        String source = albumArt.source;
        if (TextUtils.isEmpty(albumArt.name)) {
            name = "<unknown>";
        }

        // The lookup passes source as the artist name. A hit returns the existing id without
        // touching album_art.
        long albumId = getAlbumId(name, source, /*modifiable*/ true);

        if (albumId != -1) {
            return albumId;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        BriteDatabase.Transaction transaction = db.newTransaction();
        // If an insert throws, the transaction is rolled back and the method returns 0 rather
        // than -1.
        albumId = 0;

        try {
            ContentValues values = new ContentValues();
            values.put(C_ALBUM, name);
            albumId = db.insert(T_ALBUMS, values, SQLiteDatabase.CONFLICT_IGNORE);

            // Art is looked up under the incoming albumArt.id and copied to the row for the newly
            // inserted albumId.
            Cursor c3 = db.query("SELECT * FROM "
                            + T_ALBUM_ART
                            + " WHERE "
                            + BaseColumns._ID
                            + " = ?"
                    , new String[]{albumArt.id + ""});
            String art = null;
            String modArt = null;
            if (c3 != null) {
                if (c3.moveToNext()) {
                    art = c3.getString(c3.getColumnIndexOrThrow(C_ALBUM_ART));
                    modArt = c3.getString(c3.getColumnIndexOrThrow(C_MOD_ALBUM_ART));
                }
                c3.close();
            }
            values = new ContentValues();
            values.put(BaseColumns._ID, albumId);
            if (!TextUtils.isEmpty(art)) {
                values.put(C_ALBUM_ART, art);
            }
            if (!TextUtils.isEmpty(modArt)) {
                values.put(C_MOD_ALBUM_ART, modArt);
            }
            // This row is written even when neither art column was found. The new album then gets
            // an album_art row with both paths null.
            db.insert(T_ALBUM_ART, values);
            transaction.markSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            albumId = 0;
        } finally {
            transaction.end();
        }

        return albumId;
    }

    //============================ GENRES ==========================================

    /**
     * Gets a genre's id with the specified genre name.
     * If no such genre exists, it is created.
     *
     * @param name the name of the genre
     * @return the id of the genre, -1 if the name is empty
     */
    public int getOrCreateGenreId(String name) {
        // An empty name returns -1 without touching the database.
        if (TextUtils.isEmpty(name)) {
            return -1;
        }

        int id = getGenreIdByName(name);
        if (id != -1) {
            return id;
        }

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        //Create new genre if unable to find with same name
        ContentValues values = new ContentValues();

        values.put(C_NAME, name);

        long genreId = db.insert(T_GENRES, values, SQLiteDatabase.CONFLICT_IGNORE);

        // The row id is narrowed from long to int, so an id of 2,147,483,648 would come back as
        // -2,147,483,648.
        id = (int) genreId;
        return id;
    }

    /**
     * Fetch all genre information
     *
     * @return An observable for all genres
     */
    public Observable<List<NamedItem>> getGenres() {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String query = "SELECT * FROM " + T_GENRES;

        return CursorMapper.mapToList(db.createQuery(T_GENRES, query, new String[]{}),
                NamedItem::fromCursor);
    }

    /**
     * Gets songs associated with the specified genre
     *
     * @param context The application's context
     * @param genreId The id of the specified genre
     * @return list of songs belonging to the specified genre
     */
    public List<Song> getSongsForGenre(Context context, int genreId) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        List<Song> songs = new ArrayList<>();
        String tableSongs = qualify(T_MUSICS, BaseColumns._ID);

        // Only songs that have a musics row are returned; mappings to missing songs fall out of
        // the join.
        Cursor cursor = db.query("SELECT * FROM "
                        + T_GENRES_MAPPING + "," + T_MUSICS
                        + " WHERE " + C_GENRE_ID + " = ?"
                        + " AND " + qualify(T_GENRES_MAPPING, C_AUDIO_ID) + " == " + tableSongs
                , new String[]{genreId + ""});

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    songs.add(Song.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return songs;
    }

    public Observable<List<Song>> getGenreSongIds(int genreId) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String query = "SELECT * FROM " + T_GENRES_MAPPING + " WHERE " + C_GENRE_ID + " = ?";

        return CursorMapper.mapToList(db.createQuery(T_GENRES_MAPPING,
                query, new String[]{genreId + ""}),
                cursor -> {
                    // Only id is set, taken from audio_id; every other Song field keeps its
                    // default.
                    Song song = new Song();
                    song.id = cursor.getInt(cursor.getColumnIndexOrThrow(C_AUDIO_ID));
                    return song;
                });
    }

    /**
     * Get genre information for the specified song
     *
     * @param songId The id of the specified song
     * @return The genre associated with the song
     */
    public NamedItem getGenreForSong(int songId) {
        String tableGenres = qualify(T_GENRES, BaseColumns._ID);

        // The join condition sits in WHERE rather than ON, so a mapping whose genre row is missing
        // yields no row at all. Only the first row is used, so a song in several genres reports
        // just one. With no match the result is id -1 and an empty name.
        String selection = "SELECT * FROM "
                + T_GENRES_MAPPING
                + " LEFT OUTER JOIN " + T_GENRES
                + " WHERE " + C_AUDIO_ID + " = ?"
                + " AND " + qualify(T_GENRES_MAPPING, C_GENRE_ID) + " =" + tableGenres;

        String genre = "";
        int genreId = -1;

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        Cursor cursor = db.query(selection, new String[]{songId + ""});

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    genreId = cursor.getInt(cursor.getColumnIndexOrThrow(C_GENRE_ID));
                    genre = cursor.getString(cursor.getColumnIndexOrThrow(C_NAME));
                }
            } finally {
                cursor.close();
            }
        }


        return new NamedItem(genreId, genre, 0);
    }

    /**
     * Deletes the songs with the specified paths
     *
     * @param songPath the paths of the songs to delete
     */
    public void deleteSongsByPath(List<String> songPath) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();

        try {
            for (String path : songPath) {
                // Only musics rows are removed; rows in audio_genres_map for these songs remain.
                db.delete(T_MUSICS, C_PATH + "= ?", path);
            }

            transaction.markSuccessful();
        } finally {
            transaction.end();
        }

    }

    /**
     * Updates all songs in the specified album id
     *
     * @param oldAlbumId The old album id
     * @param newAlbumId the new album id
     * @param newAlbum   the new album name
     * @return true if any song was updated
     */
    public boolean updateSongsAlbum(long oldAlbumId, long newAlbumId, String newAlbum) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String where = C_ALBUM_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(C_ALBUM_ID, newAlbumId);
        values.put(C_ALBUM, newAlbum);

        // Only musics rows change; albums and album_art are untouched. album_info follows the
        // change because it is built from musics.
        return db.update(T_MUSICS, values,
                where, oldAlbumId + "") > 0;
    }

    /**
     * Updates all songs in the specified artist id
     *
     * @param oldArtistId the old artist id
     * @param newArtistId the new artist id
     * @param newArtist   the new artist name
     * @return true if any song was updated
     */
    public boolean updateSongsArtist(long oldArtistId, long newArtistId, String newArtist) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String where = C_ARTIST_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(C_ARTIST_ID, newArtistId);
        values.put(C_ARTIST, newArtist);

        // Only musics rows change; the artists table is untouched.
        return db.update(T_MUSICS, values,
                where, oldArtistId + "") > 0;
    }

    public int getSongIdByPath(String path) {
        int songId = -1;

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        Cursor cursor = db.query("SELECT " + BaseColumns._ID + " FROM " + T_MUSICS
                + " WHERE " + C_PATH + " = ?", path);

        if (cursor != null) {
            try {
                // Path is unique, so at most one row matches; -1 means not found.
                while (cursor.moveToNext()) {
                    songId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
            } finally {
                cursor.close();
            }
        }
        return songId;
    }

    /**
     * Gets a genre's id based on the specified name.
     *
     * @param name The genre name
     * @return the id associated with the specified genre name, -1 if not found
     */
    public int getGenreIdByName(String name) {
        int id = -1;

        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        Cursor cursor = db.query("SELECT "
                + BaseColumns._ID + " FROM " + T_GENRES
                + " WHERE " + C_NAME + " = ?", name);

        if (cursor != null) {
            try {
                // If several genres share the name, the last row read wins.
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
            } finally {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Update a mapping from an old audio-genre pair to a new audio-genre
     * pair using the old pair as queries.
     *
     * @param aNewMapping new mapping.
     * @param aOldMapping old mapping.
     * @return boolean indicating if update operation is successful / not
     */
    public boolean updateGenreMapping(Pair<Integer, Integer> aNewMapping, Pair<Integer, Integer> aOldMapping) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        String where = C_AUDIO_ID + " = ? AND " + C_GENRE_ID + " = ?";

        ContentValues values = new ContentValues();
        values.put(C_AUDIO_ID, aNewMapping.first);
        values.put(C_GENRE_ID, aNewMapping.second);

        // If the new pair already exists, the UNIQUE constraint leaves the old row as it was.
        return db.update(T_GENRES_MAPPING, values, where,
                new String[]{aOldMapping.first + "", aOldMapping.second + ""}) > 0;
    }

    /**
     * Updates all songs with the old genreID with the new genreID.
     *
     * @param oldGenreId id of the old genre.
     * @param newGenreId id of the new genre.
     * @return boolean indicating if update operation is successful /
     * not.
     */
    public boolean replaceGenreId(int oldGenreId, int newGenreId) {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();

        ContentValues values = new ContentValues();
        values.put(C_GENRE_ID, newGenreId);

        String where = C_GENRE_ID + " = ?";

        // A song already mapped to both genres keeps its old-genre row, because the updated pair
        // would duplicate an existing one.
        return db.update(T_GENRES_MAPPING, values,
                where, oldGenreId + "") > 0;
    }

    /**
     * Get the table contents in the qualified form: table.column
     *
     * @param table  The table name
     * @param column The column of the table
     * @return the full qualified form of the column
     */
    private static String qualify(String table, String column) {
        return table + "." + column;
    }

    /**
     * Get the album art rows that have a modified album art
     * @return an observable for the album arts with a modified album art
     */
    public Observable<List<AlbumArt>> getAlbumArtsWithModified() {
        BriteDatabase db = DataManager.getInstance().getProviderDatabase();
        // Only modified_album_art is checked. Paths stored through saveAlbums or
        // updateAlbumArtRows go to album_art and are not included.
        String query = "SELECT * FROM " + T_ALBUM_ART + " WHERE " + C_MOD_ALBUM_ART +
                " IS NOT NULL";

        return CursorMapper.mapToList(db.createQuery(T_ALBUM_ART,
                query,
                new String[]{}),
                cursor -> AlbumArt.fromCursor(cursor));
    }
}
