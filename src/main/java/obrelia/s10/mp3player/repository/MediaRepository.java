/*
 * Runs a SongQuery against the content resolver and reports any runtime failure as a null cursor.
 */
package obrelia.s10.mp3player.repository;

import android.content.Context;
import android.database.Cursor;

import obrelia.s10.mp3player.model.SongQuery;

/**
 * Runs a {@link SongQuery} on the content resolver.
 */
public class MediaRepository {

    private MediaRepository() {
    }

    /**
     * The caller closes the cursor. Null when the provider is missing or the query fails.
     */
    public static Cursor query(Context context, SongQuery query) {
        try {
            // The five SongQuery fields go to the resolver unchanged; query itself can also return
            // null.
            return context.getContentResolver().query(query.uri, query.projection, query.selection,
                    query.selectionArgs, query.sortOrder);
        } catch (RuntimeException e) {
            // The failure is only printed, and the caller just sees null.
            e.printStackTrace();
            return null;
        }
    }
}
