/*
 * Drains a content resolver query into a list, passing each row through the mapper.
 */
package obrelia.s10.mp3player.repository;

import android.content.Context;
import android.database.Cursor;

import io.reactivex.functions.Function;

import obrelia.s10.mp3player.model.SongQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every row of a content resolver query into a list, on the calling thread.
 */
public class QueryHelper {

    private QueryHelper() {
    }

    /**
     * An unavailable query gives an empty list. The cursor is always closed.
     */
    public static <T> List<T> queryList(Context context, Function<Cursor, T> mapper, SongQuery query) throws Exception {
        // The list is created first so that the no-cursor case can return it empty.
        List<T> rows = new ArrayList<>();
        Cursor cursor = MediaRepository.query(context, query);
        if (cursor == null) {
            return rows;
        }
        try {
            // A new cursor starts before the first row, so moveToNext visits every row, beginning
            // with the first.
            while (cursor.moveToNext()) {
                // If the mapper throws, the exception leaves the method after the finally block
                // has closed the cursor; the rows read so far are discarded.
                rows.add(mapper.apply(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
