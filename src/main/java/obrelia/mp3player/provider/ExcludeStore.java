/*
 * Reads and writes the exclude rows of incexc through DataManager's BriteDatabase. The single
 * instance is created lazily by a holder class. Inserts ignore a path already stored with the same
 * type, because of the table's UNIQUE (data, type) rule and CONFLICT_IGNORE. Deletes match on path
 * and type together.
 */
package obrelia.mp3player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite2.BriteDatabase;

import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.repository.DataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The excluded folders and files (incexc rows of type 1). Writes go through DataManager's media
 * database, so its exclude list is queried again after each change.
 */
public class ExcludeStore {

    /**
     * Matches the type value that marks an excluded entry in incexc.
     */
    public static final int TYPE_EXCLUDE = 1;

    private static final String TABLE = "incexc";

    /**
     * The JVM initialises the holder on the first getInstance call, which builds INSTANCE lazily
     * and only once across threads.
     */
    private static final class InstanceHolder {
        private static final ExcludeStore INSTANCE = new ExcludeStore();
    }

    private ExcludeStore() {
    }

    public static ExcludeStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Looked up on each call rather than cached.
     */
    private BriteDatabase database() {
        return DataManager.getInstance().getMediaDatabase();
    }

    public void add(Context context, InclExclItem item) {
        ContentValues values = new ContentValues();
        values.put("data", item.path);
        // Stores item.type as given, so getItems returns the row only when that type is
        // TYPE_EXCLUDE.
        values.put("type", item.type);
        // Adding a path already stored with the same type changes nothing.
        database().insert(TABLE, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Un-hides the path: its exclude row is deleted.
     */
    public void removeExclude(Context context, String path) {
        // Only the type-1 row for this path goes; a row with the same path and another type stays.
        database().delete(TABLE, "data = ? AND type = ?", path, String.valueOf(TYPE_EXCLUDE));
    }

    public List<InclExclItem> getItems(Context context) {
        List<InclExclItem> items = new ArrayList<>();
        Cursor cursor = database().query("SELECT * FROM " + TABLE + " WHERE type = ?",
                String.valueOf(TYPE_EXCLUDE));
        // A null cursor yields an empty list. Otherwise the cursor is closed even if building an
        // item throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    items.add(new InclExclItem(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Excludes the paths in newExcludes and drops the exclude rows in removedItems, in one
     * transaction.
     */
    public void updateItems(Context context, List<String> newExcludes, List<InclExclItem> removedItems) {
        BriteDatabase db = database();
        // All inserts and deletes share one transaction, so watchers of incexc see the whole
        // change at once when it ends.
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (String path : newExcludes) {
                ContentValues values = new ContentValues();
                values.put("data", path);
                values.put("type", TYPE_EXCLUDE);
                db.insert(TABLE, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            for (InclExclItem item : removedItems) {
                // Each removed item is matched with its own type, not forced to TYPE_EXCLUDE.
                db.delete(TABLE, "data = ? AND type = ?", item.path, String.valueOf(item.type));
            }
            // If any insert or delete throws, this is skipped and end() rolls every change back.
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }
}
