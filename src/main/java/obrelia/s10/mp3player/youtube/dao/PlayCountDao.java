/*
 * Counts plays per video in the play_counts table of YoutubeApi's database, and the database
 * helper creates that table. add first inserts a row for the video only when none exists, then
 * increments the count. Both steps run in one transaction, so the first play of a video ends at 1
 * and each later play adds one.
 */
package obrelia.s10.mp3player.youtube.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite2.BriteDatabase;

import obrelia.s10.mp3player.youtube.model.Tracker;

/**
 * How many times each video was played, one row per video in the "play_counts" table.
 */
public class PlayCountDao {

    private static final String TABLE_PLAY_COUNTS = "play_counts";
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_COUNT = "play_count";

    PlayCountDao() {
    }

    public void createTable(SQLiteDatabase db) {
        // NOT NULL DEFAULT 0 keeps the count usable in the arithmetic update below.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAY_COUNTS + " ("
                + COLUMN_VIDEO_ID + " TEXT PRIMARY KEY, "
                + COLUMN_COUNT + " INTEGER NOT NULL DEFAULT 0);");
    }

    /** Adds one play for the track's video. False for a null track or when the write fails. */
    public boolean add(Tracker track) {
        if (track == null || track.getId() == null) {
            return false;
        }
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            ContentValues first = new ContentValues();
            first.put(COLUMN_VIDEO_ID, track.getId());
            first.put(COLUMN_COUNT, 0);
            // IGNORE leaves an existing row alone, so this only seeds 0 for a new id. A new id is
            // inserted at 0 and updated to 1; a count of 4 skips the insert and becomes 5.
            db.insert(TABLE_PLAY_COUNTS, first, SQLiteDatabase.CONFLICT_IGNORE);
            db.execute("UPDATE " + TABLE_PLAY_COUNTS + " SET " + COLUMN_COUNT + " = " + COLUMN_COUNT
                    + " + 1 WHERE " + COLUMN_VIDEO_ID + " = ?", track.getId());
            // Without this mark, end() rolls back both statements.
            transaction.markSuccessful();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            transaction.end();
        }
    }
}
