/*
 * Stores and reads YouTube track metadata in a videos table keyed by video id, through the
 * database that YoutubeApi provides. createTable must have run on that database before insert,
 * insertAll or queryByIds is used. Writes replace any existing row with the same id, and reads
 * rebuild Tracker objects from the stored columns.
 */
package obrelia.s10.mp3player.youtube.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite2.BriteDatabase;

import obrelia.s10.mp3player.youtube.model.Tracker;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {

    private static final String TABLE_VIDEOS = "videos";
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_ARTIST = "artist";
    private static final String COLUMN_DURATION = "duration";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static final class InstanceHolder {
        private static final VideoDao INSTANCE = new VideoDao();
    }

    protected static VideoDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private VideoDao() {}

    public void createTable(SQLiteDatabase db) {
        StringBuilder VIDEO_TABLE = new StringBuilder();
        // Builds CREATE TABLE IF NOT EXISTS videos (video_id TEXT PRIMARY KEY, title TEXT, artist
        // TEXT,duration INTEGER); so running it on an existing table changes nothing.
        VIDEO_TABLE.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_VIDEOS).append(" (")
            .append(COLUMN_VIDEO_ID).append(" TEXT PRIMARY KEY, ")
            .append(COLUMN_TITLE).append(" TEXT, ")
            .append(COLUMN_ARTIST).append(" TEXT,")
            .append(COLUMN_DURATION).append(" INTEGER")
            .append("); ");
        db.execSQL(VIDEO_TABLE.toString());
    }

    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do when update databases
    }

    public void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }

    public boolean insert(Tracker video) {
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIDEO_ID, video.getId());
        values.put(COLUMN_TITLE, video.getTitle());
        values.put(COLUMN_ARTIST, video.getArtist());
        values.put(COLUMN_DURATION, video.getDuration());
        // CONFLICT_REPLACE overwrites any row with the same video_id. The result is true when the
        // returned row id is positive, and insert returns -1 on failure.
        return db.insert(TABLE_VIDEOS, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    public boolean insertAll(List<Tracker> videos) {
        boolean isSuccess = false;
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        // All rows go in one transaction, so either every insert is kept or, if any of them
        // throws, none are.
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (Tracker video: videos) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_VIDEO_ID, video.getId());
                values.put(COLUMN_TITLE, video.getTitle());
                values.put(COLUMN_ARTIST, video.getArtist());
                values.put(COLUMN_DURATION, video.getDuration());
                db.insert(TABLE_VIDEOS, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only when every insert has finished. Any exception skips this, so end()
            // rolls back and false is returned. An empty list commits nothing and returns true.
            transaction.markSuccessful();
            isSuccess = true;
        } catch (Throwable ex) {
        } finally {
            transaction.end();
        }
        return isSuccess;
    }

    public List<Tracker> queryByIds(List<String> videoIds) {
        List<Tracker> videos = new ArrayList<>();
        // A null or empty list returns an empty result without touching the database.
        if (videoIds != null && !videoIds.isEmpty()) {
            BriteDatabase db = YoutubeApi.getInstance().getDatabase();
            StringBuilder query = new StringBuilder();
            query.append("SELECT * ").append(" FROM ")
                .append(TABLE_VIDEOS).append(" WHERE ")
                .append(COLUMN_VIDEO_ID).append(" IN (");
            // single quotes are doubled so an id cannot end the SQL string literal
            if (videoIds.size() > 1) {
                // For ids a and b the loop yields IN ('a','b', and the trailing comma is deleted
                // below.
                for (String id : videoIds) {
                    query.append("'").append(String.valueOf(id).replace("'", "''")).append("'").append(",");
                }
                query.deleteCharAt(query.length() - 1);
            } else {
                // A single id skips the loop; a null id becomes the text null here and in the
                // loop.
                query.append("'").append(String.valueOf(videoIds.get(0)).replace("'", "''")).append("'");
            }
            query.append(")");
            Cursor cursor = db.query(query.toString());
            if (cursor != null) {
                // Rows come back in database order, not the order of videoIds, and an id listed
                // twice still yields one row.
                while (cursor.moveToNext()) {
                    Tracker tracker = new Tracker();
                    tracker.setId(cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_ID)));
                    tracker.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                    tracker.setArtist(cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST)));
                    tracker.setDuration(cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)));
                    videos.add(tracker);
                }
                cursor.close();
            }
        }
        return videos;
    }
}
