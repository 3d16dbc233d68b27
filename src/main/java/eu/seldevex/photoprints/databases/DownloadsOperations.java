/*
 * Stores, lists and deletes rows of the downloads table as Media objects through a
 * DownloadsDatabase helper. open() must run before any other call, because the database handle is
 * set only there, and close() closes the helper's database. Inserts copy four Media fields into
 * one row, reads rebuild a Media from every row, and deletes match on _id.
 */
package eu.seldevex.photoprints.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public class DownloadsOperations {

    public static final String TAG = DownloadsOperations.class.getSimpleName();

    /**
     * Projection for getAllDownloads; each value is looked up by column name, so the order here
     * does not matter.
     */
    private static final String[] allColumns = {
            DownloadsDatabase.ID, DownloadsDatabase.COLUMN_TIME_STAMP, DownloadsDatabase
            .COLUMN_TITLE, DownloadsDatabase.COLUMN_PATH, DownloadsDatabase.COLUMN_DATA};

    private SQLiteOpenHelper mHelper;
    /**
     * Null until open() is called, so insert, query and delete all depend on open() having run.
     */
    private SQLiteDatabase mDatabase;

    public DownloadsOperations(Context context) {
        mHelper = new DownloadsDatabase(context);
    }

    public void open() {
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
    }

    public void insertDownload(Media media) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DownloadsDatabase.COLUMN_TITLE, media.getTitle());
        // The media's created time is what fills the timeStamp column.
        contentValues.put(DownloadsDatabase.COLUMN_TIME_STAMP, media.getCreatedTime());
        contentValues.put(DownloadsDatabase.COLUMN_PATH, media.getPath());
        contentValues.put(DownloadsDatabase.COLUMN_DATA, media.getData());
        mDatabase.insert(DownloadsDatabase.TABLE_NAME, null, contentValues);
    }

    public ArrayList<Media> getAllDownloads() {
        // No selection or ordering is given, so every row comes back in the order SQLite chooses.
        Cursor cursor = mDatabase.query(DownloadsDatabase.TABLE_NAME, allColumns, null, null,
                null, null, null);
        ArrayList<Media> listDownloads = new ArrayList<>();

        // An empty table skips the loop and yields an empty list; the cursor is closed in either
        // case.
        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (cursor.moveToNext()) {
                Media download = new Media();
                // The INTEGER key is read as a long and turned into a string because Media keeps
                // its id as a String; for example, 12 becomes "12".
                download.setId(String.valueOf(cursor
                        .getLong(cursor.getColumnIndex(DownloadsDatabase.ID))));
                download.setCreatedTime(cursor.getString(cursor.getColumnIndex(DownloadsDatabase
                        .COLUMN_TIME_STAMP)));
                download.setPath(cursor.getString(cursor.getColumnIndex(DownloadsDatabase
                        .COLUMN_PATH)));
                download.setTitle(cursor.getString(cursor.getColumnIndex(DownloadsDatabase
                        .COLUMN_TITLE)));
                download.setData(cursor.getString(cursor.getColumnIndex(DownloadsDatabase
                        .COLUMN_DATA)));

                listDownloads.add(download);
            }
        }
        cursor.close();
        return listDownloads;
    }

    public void deleteDownloadItem(String id) {
        // The id is bound as a selection argument; an id that matches no row deletes nothing.
        mDatabase.delete(DownloadsDatabase.TABLE_NAME, DownloadsDatabase.ID + "=?",
                new String[]{String.valueOf(id)});
    }
}
