/*
 * Creates and versions the SQLite file downloads.db, which holds one downloads table keyed by an
 * autoincrement _id. The table has text columns for title, data, timestamp and path, and
 * DownloadsOperations reads and writes it through the package-visible column names.
 */
package eu.seldevex.photoprints.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadsDatabase extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    public static final String TAG = DownloadsDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "downloads.db";
    private static final int DATABASE_VERSION = 1;

    static final String ID = "_id";
    static final String TABLE_NAME = "downloads";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_TIME_STAMP = "timeStamp";
    static final String COLUMN_DATA = "data";
    static final String COLUMN_PATH = "path";

    /**
     * Every payload column is TEXT, so timestamps are stored as strings and nothing forces a
     * column to be filled.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TITLE + " TEXT," +
                    COLUMN_DATA + " TEXT," +
                    COLUMN_TIME_STAMP + " TEXT," +
                    COLUMN_PATH + " TEXT" +
                    ");";

    public DownloadsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows and then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(TABLE_CREATE);
    }
}
