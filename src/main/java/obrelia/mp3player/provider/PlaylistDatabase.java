/*
 * Stores playlists and their entries in a SQLite database. An open helper creates or upgrades two
 * tables, playlist and playlist_music, and seeds two built-in playlists. Static helpers read and
 * change those tables through the shared BriteDatabase that DataManager returns. Each entry points
 * at its playlist by playlist_id, holds a path or track id in _data and a position in _order. List
 * queries come back as Observables built with CursorMapper, while id lookups and membership checks
 * query synchronously. Reordering parks one row at _order -1, shifts the rows between, then gives
 * the parked row its target order.
 */
package obrelia.mp3player.provider;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.annimon.stream.function.Predicate;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.squareup.sqlbrite2.BriteDatabase;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.CursorMapper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.youtube.model.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Open helper for music_player.db at schema version 2; Android calls onCreate for a new file and
 * onUpgrade when a file at an older version is opened.
 */
public class PlaylistDatabase extends SQLiteOpenHelper {
    private static DatabaseOpenHelper sharedInstance;
    private final String storeName = "PlaylistStore";

    /**
     * Passes a null CursorFactory, so the default cursor type is used for queries made through
     * this helper.
     */
    public PlaylistDatabase(Context context) {
        super(context, "music_player.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the seed rows, since both inserts need the playlist table to
        // exist.
        createPlaylistTable(db);
        createPlaylistMusicTable(db);
        // The first seeded row takes the column defaults, _order 0 and type 0; the second is given
        // type 1 and _order 1, so both sort ahead of user playlists, which get orders above 10.
        insertFavourite(db);
        insertOnlineFavourite(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 file has no type column, so it is added before the online favourite row,
        // whose insert names that column; a file already at version 2 is left unchanged here.
        if (oldVersion < 2) {
            addTypeColumn(db);
            insertOnlineFavouriteOnUpgrade(db);
        }
    }

    /**
     * Rows that already exist get type 0 from the column default.
     */
    private void addTypeColumn(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("playlist");
        sb.append(" ADD COLUMN ");
        sb.append("type");
        sb.append(" INTEGER DEFAULT 0");
        db.execSQL(sb.toString());
    }

    /**
     * The name is a fixed literal, and getFavouritePlaylistId later finds this row by the text of
     * a string resource, so it finds it only when that text equals this literal.
     */
    private void insertFavourite(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(" INTO ");
        sb.append("playlist");
        sb.append("(");
        sb.append("name");
        sb.append(",");
        sb.append("add_time");
        sb.append(")");
        sb.append(" VALUES(");
        sb.append("'My Favourite'");
        sb.append(",");
        // add_time is the current wall-clock time in milliseconds, written into the statement as a
        // number literal rather than bound.
        sb.append(System.currentTimeMillis());
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * getOnlineFavouritePlaylistId searches by this exact name; because name is UNIQUE NOT NULL,
     * running this insert again on the same database fails on the constraint.
     */
    private void insertOnlineFavourite(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(" INTO ");
        sb.append("playlist");
        sb.append("(");
        sb.append("name");
        sb.append(",");
        sb.append("add_time");
        sb.append(",");
        sb.append("type");
        sb.append(",");
        sb.append("_order");
        sb.append(")");
        sb.append(" VALUES(");
        sb.append("'My Favourite Online'");
        sb.append(",");
        sb.append(System.currentTimeMillis());
        sb.append(",");
        sb.append(1);
        sb.append(",");
        sb.append(1);
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Same statement as insertOnlineFavourite, run from onUpgrade only after addTypeColumn has
     * added the type column it names.
     */
    private void insertOnlineFavouriteOnUpgrade(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(" INTO ");
        sb.append("playlist");
        sb.append("(");
        sb.append("name");
        sb.append(",");
        sb.append("add_time");
        sb.append(",");
        sb.append("type");
        sb.append(",");
        sb.append("_order");
        sb.append(")");
        sb.append(" VALUES(");
        sb.append("'My Favourite Online'");
        sb.append(",");
        sb.append(System.currentTimeMillis());
        sb.append(",");
        sb.append(1);
        sb.append(",");
        sb.append(1);
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * name is UNIQUE, so inserting or renaming to a name already in use is rejected by the
     * constraint. _order defaults to 0, add_time must be given, and modify_time is stamped later
     * by the track and rename helpers.
     */
    private void createPlaylistTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("playlist");
        sb.append(" (");
        sb.append("_id");
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("name");
        sb.append(" TEXT UNIQUE NOT NULL, ");
        sb.append("_order");
        sb.append(" INTEGER DEFAULT 0, ");
        sb.append("add_time");
        sb.append(" LONG NOT NULL, ");
        sb.append("modify_time");
        sb.append(" LONG, ");
        sb.append("type");
        sb.append(" INTEGER DEFAULT 0");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Each row links one _data value to one playlist with a position. ON DELETE CASCADE removes a
     * playlist's rows with it when SQLite foreign key enforcement is on. There is no unique
     * constraint on playlist_id and _data, so addTracksToPlaylist filters out duplicates itself.
     */
    private void createPlaylistMusicTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("playlist_music");
        sb.append(" (");
        sb.append("_id");
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("playlist_id");
        sb.append(" INTEGER NOT NULL, ");
        sb.append("_data");
        sb.append(" TEXT NOT NULL,");
        sb.append("_order");
        sb.append(" INTEGER NOT NULL,");
        sb.append(" FOREIGN KEY(");
        sb.append("playlist_id");
        sb.append(") REFERENCES ");
        sb.append("playlist");
        sb.append("(");
        sb.append("_id");
        sb.append(")");
        sb.append(" ON DELETE CASCADE ON UPDATE CASCADE)");
        db.execSQL(sb.toString());
    }

    /**
     * Counts the entries of all playlists in one grouped query, then copies each count into the
     * matching Playlist object in place, on the caller's thread. A playlist with no entries has no
     * group row, so its songCount keeps whatever value it already had rather than being set to 0.
     */
    public static void fillPlaylistCounts(List<Playlist> playlists) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("COUNT(*) AS item_count");
        sql.append(",");
        sql.append("playlist_id");
        sql.append(" FROM ");
        sql.append("playlist_music");
        sql.append(" GROUP BY ");
        sql.append("playlist_id");
        Cursor playlistsCursor = DataManager.getInstance().getFileDatabase().query(sql.toString(), new String[0]);
        Map<Long, Integer> playlistCounts = new HashMap<>();
        if (playlistsCursor != null) {
            while (playlistsCursor.moveToNext()) {
                // Each group row holds one playlist_id with its entry count, read by the aliases
                // given in the query.
                playlistCounts.put(Long.valueOf(playlistsCursor.getLong(playlistsCursor.getColumnIndex("playlist_id"))), Integer.valueOf(playlistsCursor.getInt(playlistsCursor.getColumnIndex("item_count"))));
            }
            playlistsCursor.close();
        }
        for (Playlist playlist : playlists) {
            if (playlistCounts.containsKey(Long.valueOf(playlist.playlistId))) {
                playlist.songCount = ((Integer) playlistCounts.get(Long.valueOf(playlist.playlistId))).intValue();
            }
        }
    }

    /**
     * Reads the path and order pairs of one playlist, then for each emission asks DataManager for
     * the songs its filter accepts, keeping only songs whose path appears among the pairs. The
     * query has no ORDER BY, so the list follows whatever order getFilteredSongs yields; playOrder
     * is set on each match so the caller can sort by it. Because createQuery observes
     * playlist_music, the list is emitted again when that table changes.
     */
    public static Observable<List<Song>> loadPlaylistTracks(Playlist playlist) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("_data");
        builder.append(",");
        builder.append("_order");
        builder.append(" FROM ");
        builder.append("playlist_music");
        builder.append(" WHERE ");
        builder.append("playlist_id");
        builder.append(" = ?");
        return CursorMapper.mapToList(DataManager.getInstance().getFileDatabase().createQuery("playlist_music", builder.toString(), new String[]{playlist.playlistId + ""}),
                cursor -> Pair.create(cursor.getString(cursor.getColumnIndexOrThrow("_data")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("_order"))))
                .flatMap(entries -> DataManager.getInstance().getFilteredSongs(song -> com.annimon.stream.Stream.of(entries).anyMatch((Predicate<Pair>) pair -> {
                    // A song is in the playlist when its path is listed; it then takes the stored order
                    boolean matches = ((String) pair.first).equals(song.path);
                    // playOrder is written on the Song passed to the filter, so the stored order
                    // travels with that object into the emitted list.
                    if (matches) {
                        song.playOrder = (Long) pair.second;
                    }
                    return matches;
                })))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Maps each entry of the given playlist to a Tracker that holds _data as its id and _order as
     * its order, sorted by _order ascending. Entries are not matched against any song library
     * here, unlike loadPlaylistTracks.
     */
    public static Observable<List<Tracker>> loadPlaylistYoutubeTracks(int id) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("_data");
        builder.append(",");
        builder.append("_order");
        builder.append(" FROM ");
        builder.append("playlist_music");
        builder.append(" WHERE ");
        builder.append("playlist_id");
        builder.append(" = ?");
        builder.append(" ORDER BY ");
        builder.append("_order");
        return CursorMapper.mapToList(DataManager.getInstance().getFileDatabase().createQuery("playlist_music", builder.toString(), new String[]{id + ""}), cursor -> {
            String trackId = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            int order = cursor.getInt(cursor.getColumnIndexOrThrow("_order"));
            Tracker tracker = new Tracker();
            tracker.setId(trackId);
            tracker.setOrder(order);
            return tracker;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits a list with at most one path: the entry with the lowest _order, or an empty list when
     * the playlist has no entries. It is emitted again whenever playlist_music changes.
     */
    public static Observable<List<String>> loadFirstTrackPath(Playlist playlist) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("_data");
        builder.append(",");
        builder.append("_order");
        builder.append(" FROM ");
        builder.append("playlist_music");
        builder.append(" WHERE ");
        builder.append("playlist_id");
        builder.append(" = ?");
        builder.append(" ORDER BY ");
        builder.append("_order");
        builder.append(" ASC LIMIT 1");
        return CursorMapper.mapToList(DataManager.getInstance().getFileDatabase().createQuery("playlist_music", builder.toString(), new String[]{playlist.playlistId + ""}),
                cursor -> cursor.getString(cursor.getColumnIndexOrThrow("_data"))).subscribeOn(Schedulers.io());
    }

    /**
     * Sorts by _order ascending and then _id descending, so rows sharing an order show the newest
     * id first. Each row becomes a Playlist through its cursor constructor. No subscribeOn is
     * applied, so the query runs on whatever scheduler the subscriber uses.
     */
    public static Observable<List<Playlist>> loadAllPlaylists() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("_id");
        builder.append(",");
        builder.append("name");
        builder.append(",");
        builder.append("_order");
        builder.append(",");
        builder.append("type");
        builder.append(" FROM ");
        builder.append("playlist");
        builder.append(" ORDER BY ");
        builder.append("_order");
        builder.append(", ");
        builder.append("_id");
        builder.append(" DESC");
        return CursorMapper.mapToList(DataManager.getInstance().getFileDatabase().createQuery("playlist", builder.toString(), new String[0]), Playlist::new);
    }

    /**
     * from and to are zero-based positions in the playlist sorted by _order, not _order values;
     * each is turned into its _order with LIMIT offset, 1. Returns false without touching the
     * database when they are equal, and true once the transaction ends. Example: orders 1,2,3,4
     * with from 0 and to 2 give fromOrder 1 and toOrder 3; the first row is parked, orders 2 and 3
     * become 1 and 2, and the parked row takes 3.
     */
    public static boolean moveTrackInPlaylist(Playlist playlist, int from, int to) {
        if (from == to) {
            return false;
        }
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("_order");
            builder.append(" FROM ");
            builder.append("playlist_music");
            builder.append(" WHERE ");
            builder.append("playlist_id");
            builder.append(" = ?");
            builder.append(" ORDER BY ");
            builder.append("_order");
            builder.append(" LIMIT ?, 1");
            // An offset past the last entry yields an empty cursor; moveToFirst then returns false
            // and getInt throws, so the finally block ends the transaction without marking it
            // successful and nothing is changed.
            Cursor cursor = db.query(builder.toString(), new String[]{playlist.playlistId + "", from + ""});
            cursor.moveToFirst();
            int fromOrder = cursor.getInt(0);
            cursor.close();
            Cursor cursor2 = db.query(builder.toString(), new String[]{playlist.playlistId + "", to + ""});
            cursor2.moveToFirst();
            int toOrder = cursor2.getInt(0);
            cursor2.close();
            // builder is reused as a WHERE clause that matches one _order within this playlist; it
            // serves both to park the row and to restore it.
            builder = new StringBuilder();
            builder.append("_order");
            builder.append(" = ?");
            builder.append(" AND ");
            builder.append("playlist_id");
            builder.append(" = ?");
            // Park the moved row at -1 while the rows in between are shifted
            ContentValues values = new ContentValues();
            values.put("_order", Integer.valueOf(-1));
            // -1 is below every order addTracksToPlaylist assigns, which start at 1, so the parked
            // row falls outside both shift ranges and can be found again afterwards.
            db.update("playlist_music", values, builder.toString(), new String[]{fromOrder + "", playlist.playlistId + ""});
            // Moving down: rows after fromOrder up to and including toOrder step back by one,
            // closing the gap left by the parked row and freeing toOrder.
            if (from < to) {
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE ");
                sql.append("playlist_music");
                sql.append(" SET ");
                sql.append("_order");
                sql.append("=");
                sql.append("_order");
                sql.append("-1");
                sql.append(" WHERE ");
                sql.append("_order");
                sql.append(" > ?");
                sql.append(" AND ");
                sql.append("_order");
                sql.append(" <= ?");
                sql.append(" AND ");
                sql.append("playlist_id");
                sql.append(" = ?");
                db.execute(sql.toString(), new Object[]{fromOrder + "", toOrder + "", playlist.playlistId + ""});
            } else {
                // Moving up: rows from toOrder up to just before fromOrder step forward by one.
                // Example: orders 1,2,3,4 with from 3 and to 1 give fromOrder 4 and toOrder 2;
                // orders 2 and 3 become 3 and 4, and the parked row takes 2.
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE ");
                sql.append("playlist_music");
                sql.append(" SET ");
                sql.append("_order");
                sql.append("=");
                sql.append("_order");
                sql.append("+1");
                sql.append(" WHERE ");
                sql.append("_order");
                sql.append(" >= ?");
                sql.append(" AND ");
                sql.append("_order");
                sql.append(" < ?");
                sql.append(" AND ");
                sql.append("playlist_id");
                sql.append(" = ?");
                db.execute(sql.toString(), new Object[]{toOrder + "", fromOrder + "", playlist.playlistId + ""});
            }
            values = new ContentValues();
            values.put("_order", Integer.valueOf(toOrder));
            // The parked row is found by its -1 order and given toOrder, which the shift above
            // left free.
            db.update("playlist_music", values, builder.toString(), new String[]{"-1", playlist.playlistId + ""});
            transaction.markSuccessful();
        } finally {
            // This runs in finally, so it is reached whether or not a step above threw.
            // transaction.markSuccessful() is reached only when every step completed.
            transaction.end();
        }
        return true;
    }

    /**
     * Uses the same park, shift and restore steps as moveTrackInPlaylist on the playlist table,
     * but positions count only playlists with _order above 10, so the seeded built-ins are neither
     * counted nor moved. Example: user orders 11,12,13 with from 0 and to 2 give fromOrder 11 and
     * toOrder 13; orders 12 and 13 become 11 and 12, and the moved playlist takes 13.
     */
    public static boolean movePlaylist(int from, int to) {
        if (from == to) {
            return false;
        }
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("_order");
            builder.append(" FROM ");
            builder.append("playlist");
            builder.append(" WHERE ");
            builder.append("_order");
            builder.append(" > ");
            // The threshold is written into the SQL text rather than bound, and matches the one
            // insertPlaylist uses when it picks new orders.
            builder.append(10);
            builder.append(" ORDER BY ");
            builder.append("_order");
            builder.append(" LIMIT ?, 1");
            Cursor cursor = db.query(builder.toString(), new String[]{from + ""});
            cursor.moveToFirst();
            int fromOrder = cursor.getInt(0);
            cursor.close();
            Cursor cursor2 = db.query(builder.toString(), new String[]{to + ""});
            cursor2.moveToFirst();
            int toOrder = cursor2.getInt(0);
            cursor2.close();
            builder = new StringBuilder();
            builder.append("_order");
            builder.append(" = ?");
            // Park the moved playlist at -1 while the ones in between are shifted
            ContentValues values = new ContentValues();
            values.put("_order", Integer.valueOf(-1));
            // Only the _order value picks the row here, so this step relies on user playlists
            // having distinct orders; insertPlaylist gives each new one the current maximum plus
            // one.
            db.update("playlist", values, builder.toString(), new String[]{fromOrder + ""});
            if (from < to) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("UPDATE ");
                stringBuilder.append("playlist");
                stringBuilder.append(" SET ");
                stringBuilder.append("_order");
                stringBuilder.append("=");
                stringBuilder.append("_order");
                stringBuilder.append("-1");
                stringBuilder.append(" WHERE ");
                stringBuilder.append("_order");
                stringBuilder.append(" > ?");
                stringBuilder.append(" AND ");
                stringBuilder.append("_order");
                stringBuilder.append(" <= ?");
                db.execute(stringBuilder.toString(), new Object[]{fromOrder + "", toOrder + ""});
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("UPDATE ");
                stringBuilder.append("playlist");
                stringBuilder.append(" SET ");
                stringBuilder.append("_order");
                stringBuilder.append("=");
                stringBuilder.append("_order");
                stringBuilder.append("+1");
                stringBuilder.append(" WHERE ");
                stringBuilder.append("_order");
                stringBuilder.append(" >= ?");
                stringBuilder.append(" AND ");
                stringBuilder.append("_order");
                stringBuilder.append(" < ?");
                db.execute(stringBuilder.toString(), new Object[]{toOrder + "", fromOrder + ""});
            }
            values = new ContentValues();
            values.put("_order", Integer.valueOf(toOrder));
            // The parked playlist is found by its -1 order and given toOrder.
            db.update("playlist", values, builder.toString(), new String[]{"-1"});
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Gives the new playlist the order after the highest user order, so it sorts last among user
     * playlists in loadAllPlaylists, and returns the row id from db.insert. Example: with user
     * orders 11 and 14 present, the maximum is 14 and the new row gets 15.
     */
    public static long insertPlaylist(String name, int type) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT MAX(");
        builder.append("_order");
        builder.append(")");
        builder.append(" FROM ");
        builder.append("playlist");
        builder.append(" WHERE ");
        builder.append("_order");
        builder.append(" > ");
        builder.append(10);
        int startingOrder = 10;
        Cursor cursor = db.query(builder.toString(), new String[0]);
        if (cursor != null) {
            // MAX returns one row even when no playlist matches, so this branch also runs on a
            // playlist table with no user rows; the floor below then lifts any result under 10 to
            // 10, and the first user playlist gets 11.
            if (cursor.getCount() <= 0 || !cursor.moveToNext()) {
                startingOrder = 10;
            } else {
                startingOrder = cursor.getInt(0);
            }
            cursor.close();
            if (startingOrder < 10) {
                startingOrder = 10;
            }
        }
        // User playlists are ordered after the built-in ones, which stay at 10 or below
        startingOrder++;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("add_time", Long.valueOf(System.currentTimeMillis()));
        values.put("_order", Integer.valueOf(startingOrder));
        values.put("type", Integer.valueOf(type));
        // type is stored exactly as the caller passes it; the seeded online favourite uses 1.
        return db.insert("playlist", values);
    }

    /**
     * Inside one transaction, appends the given paths after the playlist's highest current order
     * and skips any path already in it. When at least one path is new, it returns the number
     * inserted. Example: a playlist holding a at order 1 and b at order 2, given tracks b, c and
     * d, inserts c at 3 and d at 4 and returns 2.
     */
    public static int addTracksToPlaylist(long playlistId, List<String> tracks) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        int resultCount = tracks.size();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("_order");
            builder.append(",");
            builder.append("_data");
            builder.append(" FROM ");
            builder.append("playlist_music");
            builder.append(" WHERE ");
            builder.append("playlist_id");
            builder.append(" = ?");
            Cursor cursor = db.query(builder.toString(), new String[]{playlistId + ""});
            List<String> existingPaths = new ArrayList();
            // startOrder ends as the highest existing order, or 0 for an empty playlist, so the
            // first new entry gets order 1.
            int startOrder = 0;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int order = cursor.getInt(0);
                    existingPaths.add(cursor.getString(1));
                    if (order > startOrder) {
                        startOrder = order;
                    }
                }
                cursor.close();
            }
            // Only tracks not yet in the playlist are added
            List<String> filteredTracks = com.annimon.stream.Stream.of(tracks).filter((Predicate<String>) track ->
                    com.annimon.stream.Stream.of(existingPaths).noneMatch((Predicate<String>) existingPath -> track.equals(existingPath))).toList();
            // Each insert takes the next order, so new entries are numbered without gaps after the
            // old maximum, in the order the tracks were given.
            for (String addedPath : filteredTracks) {
                ContentValues values = new ContentValues();
                values.put("playlist_id", Long.valueOf(playlistId));
                values.put("_data", addedPath);
                startOrder++;
                values.put("_order", Integer.valueOf(startOrder));
                db.insert("playlist_music", values);
            }
            // modify_time is stamped only when at least one row was actually inserted.
            if (filteredTracks.size() > 0) {
                resultCount = filteredTracks.size();
                ContentValues values = new ContentValues();
                values.put("modify_time", Long.valueOf(System.currentTimeMillis()));
                db.update("playlist", values, "_id" + " = ?", new String[]{playlistId + ""});
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return resultCount;
    }

    /**
     * Deletes one playlist by _id and reports whether a row was removed; its entries go with it
     * through the cascade when foreign keys are enforced.
     */
    public static boolean deletePlaylist(Playlist playlist) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        return db.delete("playlist", new StringBuilder().append("_id").append(" = ?").toString(), new StringBuilder().append(playlist.playlistId).append("").toString()) > 0;
    }

    /**
     * Deletes each id in turn inside one transaction and returns true whether or not any id
     * matched.
     */
    public static boolean deletePlaylists(List<Long> playlistIds) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            StringBuilder whereClauseBuilder = new StringBuilder();
            whereClauseBuilder.append("_id");
            whereClauseBuilder.append(" = ?");
            for (Long playlistId : playlistIds) {
                db.delete("playlist", whereClauseBuilder.toString(), playlistId + "");
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Returns the number of rows updated, 0 when the id is absent; the new name must not clash
     * with another playlist's name, since that column is UNIQUE.
     */
    public static int renamePlaylist(Playlist playlist, String name) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("modify_time", Long.valueOf(System.currentTimeMillis()));
        return db.update("playlist", values, "_id" + " = ?", new String[]{playlist.playlistId + ""});
    }

    /**
     * Deletes every entry with that path in the playlist and stamps modify_time only when
     * something was removed, returning true either way. The remaining entries keep their orders,
     * so a gap is left where the removed track was.
     */
    public static boolean removeTrackFromPlaylist(String track, long playlistId) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("playlist_id");
            deleteSql.append(" = ?");
            deleteSql.append(" AND ");
            deleteSql.append("_data");
            deleteSql.append(" = ?");
            if (db.delete("playlist_music", deleteSql.toString(), new StringBuilder().append(playlistId).append("").toString(), track) > 0) {
                ContentValues values = new ContentValues();
                values.put("modify_time", Long.valueOf(System.currentTimeMillis()));
                db.update("playlist", values, new StringBuilder().append("_id").append(" = ?").toString(), new String[]{playlistId + ""});
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Removes each path from every playlist, not just one. When any path matched, modify_time is
     * stamped on the favourite playlist, which is found by name.
     */
    public static boolean removeTracksFromPlaylists(Context context, List<String> tracks) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("_data");
            deleteSql.append(" = ?");
            int affectedRows = 0;
            for (String track : tracks) {
                if (db.delete("playlist_music", deleteSql.toString(), track) > 0) {
                    affectedRows++;
                }
            }
            if (affectedRows > 0) {
                ContentValues values = new ContentValues();
                values.put("modify_time", Long.valueOf(System.currentTimeMillis()));
                db.update("playlist", values, new StringBuilder().append("_id").append(" = ?").toString(), new String[]{getFavouritePlaylistId(context) + ""});
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Returns the _id of the playlist with that exact name, or -1 when none matches or the query
     * throws; the exception is printed, not rethrown. Since name is UNIQUE, at most one row can
     * match.
     */
    public static long findPlaylistIdByName(String playlistName) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append("playlist");
        sb.append(" WHERE ");
        sb.append("name");
        sb.append(" = ?");
        long playlistId = -1;
        Cursor cursor = null;
        try {
            cursor = db.query(sb.toString(), new String[]{playlistName});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlistId;
    }

    public static long getFavouritePlaylistId(Context context) {
        return findPlaylistIdByName(context.getString(R.string.my_favourite_title));
    }

    public static long getOnlineFavouritePlaylistId(Context context) {
        // Searches by the same literal that insertOnlineFavourite writes.
        return findPlaylistIdByName("My Favourite Online");
    }

    /**
     * True only when filename is an entry of the online favourite playlist; false for a null
     * filename, a missing playlist, no matching entry or a failed query.
     */
    public static boolean isInOnlineFavourite(Context context, String filename) {
        if (filename == null) {
            return false;
        }
        long playlistId = getOnlineFavouritePlaylistId(context);
        if (playlistId == -1) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append("playlist_music");
        sb.append(" WHERE ");
        sb.append("_data");
        sb.append(" = ? AND ");
        sb.append("playlist_id");
        sb.append(" = ?");
        boolean success = false;
        Cursor cursor = null;
        try {
            cursor = DataManager.getInstance().getFileDatabase().query(sb.toString(), new String[]{filename, playlistId + ""});
            if (cursor != null && cursor.getCount() > 0) {
                success = true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Same check as isInOnlineFavourite, made against the favourite playlist found through the
     * string resource.
     */
    public static boolean isInFavourite(Context context, String filename) {
        if (filename == null) {
            return false;
        }
        long playlistId = getFavouritePlaylistId(context);
        if (playlistId == -1) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append("playlist_music");
        sb.append(" WHERE ");
        sb.append("_data");
        sb.append(" = ? AND ");
        sb.append("playlist_id");
        sb.append(" = ?");
        boolean success = false;
        Cursor cursor = null;
        try {
            cursor = DataManager.getInstance().getFileDatabase().query(sb.toString(), new String[]{filename, playlistId + ""});
            if (cursor != null && cursor.getCount() > 0) {
                success = true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Returns true once the transaction ends; modify_time is stamped only when at least one entry
     * was deleted. When the favourite is not found, id is -1, so no entry matches and nothing
     * changes.
     */
    public static boolean touchFavourite(Context context) {
        BriteDatabase db = DataManager.getInstance().getFileDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            long id = getFavouritePlaylistId(context);
            // Empties the favourite playlist and records the change time
            if (db.delete("playlist_music", new StringBuilder().append("playlist_id").append(" = ?").toString(), new StringBuilder().append(id).append("").toString()) > 0) {
                ContentValues values = new ContentValues();
                values.put("modify_time", Long.valueOf(System.currentTimeMillis()));
                db.update("playlist", values, "_id" + " = ?", new String[]{id + ""});
            }
            transaction.markSuccessful();
            // The return inside try still runs the finally, so the transaction is ended after
            // being marked successful.
            return true;
        } finally {
            transaction.end();
        }
    }
}
