/*
 * Writes and reads the history table through YoutubeApi's shared BriteDatabase. createTable is run
 * by the database helper's onCreate, so the table exists before add or getTrackers touch it. add
 * upserts one row per video id, stamped with the current time. getTrackers maps the rows back into
 * Tracker objects, newest first.
 */
package obrelia.s10.mp3player.youtube.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite2.BriteDatabase;

import obrelia.s10.mp3player.youtube.model.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The YouTube history: one row per video in the "history" table, with the time it was last
 * played. Playing a video again moves it to the top.
 */
public class HistoryDao {

    private static final String TABLE_HISTORY = "history";
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_ARTIST = "artist";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_PLAYED_AT = "played_at";

    HistoryDao() {
    }

    /**
     * video_id is the primary key, so each video has at most one row; the REPLACE conflict mode in
     * add depends on this.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " ("
                + COLUMN_VIDEO_ID + " TEXT PRIMARY KEY, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_ARTIST + " TEXT, "
                + COLUMN_DURATION + " INTEGER, "
                + COLUMN_PLAYED_AT + " INTEGER);");
    }

    /** Records the track as just played. False for a null track or when the write fails. */
    public boolean add(Tracker track) {
        // A track without an id cannot be keyed, so nothing is written.
        if (track == null || track.getId() == null) {
            return false;
        }
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIDEO_ID, track.getId());
        values.put(COLUMN_TITLE, track.getTitle());
        values.put(COLUMN_ARTIST, track.getArtist());
        values.put(COLUMN_DURATION, track.getDuration());
        values.put(COLUMN_PLAYED_AT, System.currentTimeMillis());
        // REPLACE removes the row with the same id and inserts the new one, so a replayed video
        // gets a fresh played_at and sorts first. insert gives -1 when the write fails.
        return db.insert(TABLE_HISTORY, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Most recently played first; a limit below 0 returns every row. */
    public List<Tracker> getTrackers(int limit) {
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        String sql = "SELECT * FROM " + TABLE_HISTORY + " ORDER BY " + COLUMN_PLAYED_AT + " DESC";
        // The limit is bound as a parameter: 20 returns the 20 newest rows, 0 returns none, and -1
        // skips the LIMIT clause entirely.
        Cursor cursor = limit >= 0
                ? db.query(sql + " LIMIT ?", String.valueOf(limit))
                : db.query(sql);
        // An empty table gives an empty list, never null.
        List<Tracker> trackers = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Tracker tracker = new Tracker();
                tracker.setId(cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_ID)));
                tracker.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                tracker.setArtist(cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST)));
                tracker.setDuration(cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)));
                trackers.add(tracker);
            }
        } finally {
            // Closed in finally so the cursor is released even when mapping a row throws.
            cursor.close();
        }
        return trackers;
    }
}
