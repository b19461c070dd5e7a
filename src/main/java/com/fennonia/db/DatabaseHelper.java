/*
 * Keeps one app-wide SQLiteOpenHelper whose Places table is built by running a bundled SQL asset,
 * and wraps raw queries, updates and table queries. onCreate and onUpgrade leave the schema alone,
 * so createDatabase must run before anything reads Places. Every wrapper opens the database for
 * writing, so whichever is called first creates the database file.
 */
package com.fennonia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The places database, one instance for the app. It is made from the shipped script
 * assets/places.sql the first time createDatabase runs.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "one_day_outing.db";
    private static final String DATA_SCRIPT = "places.sql";
    private static final String TABLE_PLACES = "Places";

    /**
     * Shared by every caller of getDatabaseHelper; AppTest clears it by reflection under this
     * exact name, so renaming it breaks the tests.
     */
    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        // Version 1 with no cursor factory; a higher version would call onUpgrade, which changes
        // nothing.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        if (sInstance == null) {
            // Synchronized so two threads cannot each build an instance; the application context
            // is kept so the singleton holds no activity.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Makes the Places table from the shipped data, when it isn't there yet. */
    public void createDatabase(Context context) throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        // Counts sqlite_master rows of type table named Places; any count above zero means the
        // script already ran, so a second call returns here.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?",
                new String[] { TABLE_PLACES }) > 0) {
            return;
        }
        InputStream is = context.getAssets().open(DATA_SCRIPT);
        try {
            // Splits the script where a semicolon is followed by whitespace reaching a newline, so
            // each token is one statement without its terminator.
            Scanner statements = new Scanner(is, "UTF-8").useDelimiter(";\\s*\n");
            // All statements share one transaction: if execSQL throws, setTransactionSuccessful is
            // skipped and endTransaction rolls everything back, so the Places check stays false
            // and the next call runs the script again.
            db.beginTransaction();
            try {
                while (statements.hasNext()) {
                    db.execSQL(statements.next());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            is.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come from the shipped data, in createDatabase.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor executeRawQuery(String sql, String[] args) {
        return getWritableDatabase().rawQuery(sql, args);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return getWritableDatabase().update(table, values, where, args);
    }

    /** Queries the given table, Places when table is null. */
    public Cursor getPlaceList(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        return getWritableDatabase().query(table == null ? TABLE_PLACES : table, columns,
                selection, selectionArgs, groupBy, having, orderBy);
    }
}
