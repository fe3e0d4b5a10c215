/*
 * Keeps one decaying play score per song in its own song_play_count.db, opened lazily by
 * StoreHelper on first use. A score is stored with the time it was last set, and decay is applied
 * only when it is read or bumped. readScores is the shared read path for trimming and for queries:
 * it loads every row, decays it to now and sorts in memory. Trimming happens only when
 * trimFavoriteArtists is called.
 */
package obrelia.mp3player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQLite store of play counts behind the Top tracks list. Each play adds 1 to the song's score,
 * and a score halves every HALF_LIFE_WEEKS weeks without plays, so often and lately played songs
 * come first. Fed by the music service, read through PlayStatsProvider (MediaStoreUris.TopTracks).
 */
public class FavoriteStore {

    public static final String TABLE_NAME = "song_play_count";
    public static final String SONG_ID = "songid";
    public static final String PLAY_COUNT = "playcount";
    /* score as of SCORE_TIME */
    public static final String SCORE = "score";
    public static final String SCORE_TIME = "scoretime";
    /* column name of the current score in queryTopTracks */
    public static final String PLAY_COUNT_SCORE = "playcountscore";

    private static final String DATABASE_NAME = "song_play_count.db";
    private static final int VERSION = 1;

    /**
     * For example, a score of 1 is 0.5 after 4 weeks without plays and 0.25 after 8.
     */
    private static final double HALF_LIFE_WEEKS = 4;
    /**
     * One week is 604,800,000 ms.
     */
    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;
    /* Scores that decayed below this no longer count as played */
    private static final double MIN_SCORE = 0.05;
    /**
     * This cap is applied only by trimFavoriteArtists; bumps can push the table past it.
     */
    private static final int MAX_ITEMS_IN_DB = 1000;

    private static FavoriteStore sInstance;

    private StoreHelper helper;

    private FavoriteStore() {
    }

    public static synchronized FavoriteStore getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteStore();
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
     * Elapsed time is clamped at 0, so a clock set back never raises a score. Example: score 3,
     * set 8 weeks ago, gives 8 / 4 = 2 half-lives, so 3 × 0.25 = 0.75.
     */
    private static double decayed(double score, long scoreTime, long now) {
        double weeks = Math.max(0, now - scoreTime) / (double) WEEK_MILLIS;
        return score * Math.pow(0.5, weeks / HALF_LIFE_WEEKS);
    }

    /**
     * Counts one play of the song, now.
     */
    public void bumpSongCount(Context context, long songId) {
        SQLiteDatabase db = getDatabase(context);
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // A song with no row starts at 0, so its first play stores playcount 1 and score 1.
            int playCount = 0;
            double score = 0;
            Cursor cursor = db.query(TABLE_NAME, new String[]{PLAY_COUNT, SCORE, SCORE_TIME},
                    SONG_ID + " = ?", new String[]{String.valueOf(songId)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    playCount = cursor.getInt(0);
                    // The old score is decayed to now before the +1, which keeps it correct when
                    // SCORE_TIME is reset to now. Example: score 2 set 4 weeks ago becomes 1, then
                    // 2 after this play.
                    score = decayed(cursor.getDouble(1), cursor.getLong(2), now);
                }
            } finally {
                cursor.close();
            }
            ContentValues values = new ContentValues(4);
            values.put(SONG_ID, songId);
            values.put(PLAY_COUNT, playCount + 1);
            values.put(SCORE, score + 1);
            values.put(SCORE_TIME, now);
            // songid is the primary key, so REPLACE overwrites the song's one row. Read and write
            // share a transaction, so no bump lands between them.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeItem(Context context, long songId) {
        getDatabase(context).delete(TABLE_NAME, SONG_ID + " = ?", new String[]{String.valueOf(songId)});
    }

    /**
     * Drops the songs whose score has faded away, and the lowest ones beyond MAX_ITEMS_IN_DB.
     */
    public void trimFavoriteArtists(Context context) {
        SQLiteDatabase db = getDatabase(context);
        // Scores are decayed to the moment of this read, before the delete transaction starts.
        List<Scored> scores = readScores(db);
        db.beginTransaction();
        try {
            for (int i = 0; i < scores.size(); i++) {
                Scored scored = scores.get(i);
                // The list is sorted highest first, so an index of 1000 or more is outside the top
                // 1000. One play decays below MIN_SCORE after about 17.3 weeks (4 × log2 20).
                if (i >= MAX_ITEMS_IN_DB || scored.score < MIN_SCORE) {
                    db.delete(TABLE_NAME, SONG_ID + " = ?", new String[]{String.valueOf(scored.songId)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Columns songid and playcountscore (the score as of now), highest first. A limit of 0 or
     * less returns every song still counting as played.
     */
    public Cursor queryTopTracks(Context context, int limit) {
        List<Scored> scores = readScores(getDatabase(context));
        MatrixCursor cursor = new MatrixCursor(new String[]{SONG_ID, PLAY_COUNT_SCORE});
        for (Scored scored : scores) {
            // Breaking out, rather than skipping, is enough because the list is sorted: once one
            // score is below MIN_SCORE, so is every one after it. The limit counts rows already
            // added.
            if (scored.score < MIN_SCORE || (limit > 0 && cursor.getCount() >= limit)) {
                break;
            }
            // The score is narrowed to float for the cursor column.
            cursor.addRow(new Object[]{scored.songId, (float) scored.score});
        }
        return cursor;
    }

    /* Every row with its score as of now, highest first */
    private List<Scored> readScores(SQLiteDatabase db) {
        long now = System.currentTimeMillis();
        List<Scored> scores = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, new String[]{SONG_ID, SCORE, SCORE_TIME},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                scores.add(new Scored(cursor.getLong(0), decayed(cursor.getDouble(1), cursor.getLong(2), now)));
            }
        } finally {
            cursor.close();
        }
        // Arguments are swapped in the comparison to sort highest first.
        Collections.sort(scores, (lhs, rhs) -> Double.compare(rhs.score, lhs.score));
        return scores;
    }

    /**
     * Holds one song's decayed score at read time; it is never written back.
     */
    private static class Scored {
        final long songId;
        final double score;

        Scored(long songId, double score) {
            this.songId = songId;
            this.score = score;
        }
    }

    private static class StoreHelper extends SQLiteOpenHelper {

        StoreHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // songid is the primary key, giving the one row per song that the REPLACE in
            // bumpSongCount relies on.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + SONG_ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + PLAY_COUNT + " INTEGER NOT NULL, "
                    + SCORE + " REAL NOT NULL, "
                    + SCORE_TIME + " INTEGER NOT NULL);");
        }

        /**
         * Empty: VERSION is still 1, so there is nothing to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
