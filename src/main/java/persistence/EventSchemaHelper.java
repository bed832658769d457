/*
 * Opens the SQLite event database and creates its single events table the first time the database
 * is used. The caller picks the file name and version; LibraryTest opens it at SCHEMA_VERSION and
 * writes a row.
 */
package persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event database: one table of events, each a backend name and its payload.
 */
public final class EventSchemaHelper extends SQLiteOpenHelper {
    public static final int SCHEMA_VERSION = 1;

    public EventSchemaHelper(Context context, Integer version, String databaseName) {
        super(context, databaseName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, payload BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no rows: the table is dropped and recreated empty, with no migration of
        // stored events.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
