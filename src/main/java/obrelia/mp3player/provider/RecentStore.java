/*
 * Keeps the latest play time of each recently played song in its own recent_history.db, opened
 * lazily by StoreHelper on first use. addSongId deletes the song's old row, inserts a fresh one
 * and trims, all in one transaction. After any add the table holds at most MAX_ITEMS_IN_DB rows.
 * Reads come back newest first with an optional limit.
 */
package obrelia.mp3player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the songs played lately: one row per song with the time it last started
 * playing. Fed by the music service, read through PlayStatsProvider (MediaStoreUris.RecentlyPlayed).
 */
public class RecentStore {

    /* Older plays beyond this count are dropped */
    public static final int MAX_ITEMS_IN_DB = 100;

    public static final String TABLE_NAME = "recent_history";
    public static final String SONG_ID = "songid";
    public static final String TIME_PLAYED = "timeplayed";

    private static final String DATABASE_NAME = "recent_history.db";
    private static final int VERSION = 1;

    private static RecentStore sInstance;

    private StoreHelper helper;

    private RecentStore() {
    }

    public static synchronized RecentStore getInstance() {
        if (sInstance == null) {
            sInstance = new RecentStore();
        }
        return sInstance;
    }

    /**
     * Synchronized, so racing first calls still create one helper, built from the application
     * context.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (helper == null) {
            helper = new StoreHelper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Records that the song started playing now. A song keeps one row, at its latest play.
     */
    public void addSongId(Context context, long songId) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            // songid is the primary key, so the old row must go first; a plain insert for a song
            // already stored would fail instead of moving it to now.
            db.delete(TABLE_NAME, SONG_ID + " = ?", new String[]{String.valueOf(songId)});
            ContentValues values = new ContentValues(2);
            values.put(SONG_ID, songId);
            values.put(TIME_PLAYED, System.currentTimeMillis());
            db.insert(TABLE_NAME, null, values);
            // Trimming in the same transaction keeps the table within the cap after every add. For
            // example, the 101st distinct song pushes out the one played longest ago.
            trim(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeItem(Context context, long songId) {
        getDatabase(context).delete(TABLE_NAME, SONG_ID + " = ?", new String[]{String.valueOf(songId)});
    }

    /**
     * Keeps only the MAX_ITEMS_IN_DB latest plays.
     */
    public void trimRecentAlbums(Context context) {
        trim(getDatabase(context));
    }

    private void trim(SQLiteDatabase db) {
        // The subquery keeps the MAX_ITEMS_IN_DB newest song ids, and every other row is deleted.
        // The limit is passed as a bound argument.
        db.delete(TABLE_NAME, SONG_ID + " NOT IN (SELECT " + SONG_ID + " FROM " + TABLE_NAME
                + " ORDER BY " + TIME_PLAYED + " DESC LIMIT ?)", new String[]{String.valueOf(MAX_ITEMS_IN_DB)});
    }

    /**
     * Columns songid and timeplayed, latest play first. A limit of 0 or less returns every row.
     */
    public Cursor queryRecentIds(Context context, int limit) {
        // A positive limit becomes the SQL LIMIT; null lets every row through, newest first.
        return getDatabase(context).query(TABLE_NAME, new String[]{SONG_ID, TIME_PLAYED}, null, null,
                null, null, TIME_PLAYED + " DESC", limit > 0 ? String.valueOf(limit) : null);
    }

    private static class StoreHelper extends SQLiteOpenHelper {

        StoreHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // songid as primary key gives each song its single row, which addSongId's
            // delete-then-insert keeps.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + SONG_ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + TIME_PLAYED + " INTEGER NOT NULL);");
        }

        /**
         * Empty: VERSION is still 1, so there is nothing to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
