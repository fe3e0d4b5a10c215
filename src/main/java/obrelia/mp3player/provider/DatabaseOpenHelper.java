/*
 * Creates and versions library.db. On first creation it makes incexc and then hands the rest of
 * the schema to MusicDatabase. Upgrades and downgrades go wholly to MusicDatabase.
 */
package obrelia.mp3player.provider;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library database: the folder include/exclude list (incexc) and the music library tables
 * that MusicDatabase defines.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String NAME = "library.db";
    /**
     * Raising this runs onUpgrade, which only MusicDatabase handles; incexc gets no upgrade step
     * here.
     */
    private static final int VERSION = 1;

    /**
     * type 1 marks an excluded folder or file. A path is stored once per type.
     */
    private static final String CREATE_INCEXC = "CREATE TABLE IF NOT EXISTS incexc ("
            + "_id INTEGER PRIMARY KEY, "
            + "data TEXT NOT NULL, "
            + "type INTEGER NOT NULL, "
            + "UNIQUE (data, type) ON CONFLICT IGNORE)";

    private static DatabaseOpenHelper instance;

    public DatabaseOpenHelper(Context context) {
        // Keeps only the application context, so a helper held in the static instance never holds
        // on to an activity.
        super(context.getApplicationContext(), NAME, null, VERSION);
        // DataManager opens this file through two helpers; WAL lets one read while the other
        // writes.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Synchronized, so racing first calls still build one instance; the context of any later call
     * is ignored.
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DataManager opens the file through two helpers; on the first start the second one may
        // find the version still 0 after the first has created everything.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'view' AND name = 'album_info'") > 0) {
            return;
        }
        db.execSQL(CREATE_INCEXC);
        // SQLiteOpenHelper runs onCreate inside one transaction, so a failure in either step
        // leaves neither table set behind.
        MusicDatabase.getInstance().onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MusicDatabase.getInstance().onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MusicDatabase.getInstance().onDowngrade(db, oldVersion, newVersion);
    }
}
