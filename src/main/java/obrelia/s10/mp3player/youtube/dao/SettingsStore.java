/*
 * Keeps settings as text, one row per key, in YoutubeApi's database, and the database helper
 * creates the table. save upserts a key. getString reads a single row. getLong parses what
 * getString returns. YoutubeApi reads the chart server address through getString.
 */
package obrelia.s10.mp3player.youtube.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import com.squareup.sqlbrite2.BriteDatabase;

/**
 * Key/value settings of the online part, kept as text in the "settings" table, one row per key.
 */
public class SettingsStore {

    private static final String TABLE_SETTINGS = "settings";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    SettingsStore() {
    }

    public void createTable(SQLiteDatabase db) {
        // key is the primary key, which lets save overwrite with REPLACE instead of adding a
        // second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " ("
                + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT);");
    }

    /** Stores pair.second under pair.first, replacing an earlier value. */
    public boolean save(Pair<String, String> pair) {
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, pair.first);
        values.put(COLUMN_VALUE, pair.second);
        // An existing row for pair.first is replaced. The result is false only when insert reports
        // -1.
        return db.insert(TABLE_SETTINGS, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** The stored text, or defValue when the key has no row. */
    public String getString(String key, String defValue) {
        BriteDatabase db = YoutubeApi.getInstance().getDatabase();
        Cursor cursor = db.query("SELECT " + COLUMN_VALUE + " FROM " + TABLE_SETTINGS
                + " WHERE " + COLUMN_KEY + " = ?", key);
        try {
            // A row whose value is NULL counts as missing and yields defValue, the same as no row.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defValue;
        } finally {
            cursor.close();
        }
    }

    /** The stored value read as a number, or defValue when missing or not a number. */
    public long getLong(String key, long defValue) {
        // A null default tells a missing key apart from stored text.
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42, while "4x" or text beyond
            // the long range gives defValue.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
