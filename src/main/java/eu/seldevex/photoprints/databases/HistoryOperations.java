/*
 * Maps History objects to and from rows of the history table through a HistoryDatabase helper.
 * open() must be called first, because it alone sets the database handle used by insert, query and
 * delete, and close() closes the helper's database. An insert writes seven History fields,
 * getAllHistory rebuilds one History per row, and deleteHistoryItem removes the row whose _id
 * matches.
 */
package eu.seldevex.photoprints.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.seldevex.photoprints.models.History;

import java.util.ArrayList;

public class HistoryOperations {

    @SuppressWarnings("unused")
    public static final String TAG = HistoryOperations.class.getSimpleName();

    /**
     * Projection for getAllHistory; values are fetched by column name, so the order of this array
     * is free.
     */
    private static final String[] allColumns = {
            HistoryDatabase.ID, HistoryDatabase.COLUMN_TIME_STAMP, HistoryDatabase
            .COLUMN_IMAGE_LIST, HistoryDatabase.COLUMN_PRINT_SIZE, HistoryDatabase
            .COLUMN_PRINT_SIZE_TEXT, HistoryDatabase.COLUMN_PRINTER_NAME_TEXT, HistoryDatabase.
            COLUMN_FINISH_TYPE, HistoryDatabase.COLUMN_PRINT_QUANTITY};

    /**
     * Null until open() runs.
     */
    private SQLiteDatabase mDatabase;
    private SQLiteOpenHelper mHelper;

    public HistoryOperations(Context context) {
        mHelper = new HistoryDatabase(context);
    }

    public void open() {
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
    }

    public void insertHistory(History history) {
        ContentValues values = new ContentValues();
        values.put(HistoryDatabase.COLUMN_TIME_STAMP, history.getTimeStamp());
        // The image paths go in as one value and come back as one string in getAllHistory.
        values.put(HistoryDatabase.COLUMN_IMAGE_LIST, history.getImagePaths());
        values.put(HistoryDatabase.COLUMN_PRINT_SIZE, history.getPrintSize());
        values.put(HistoryDatabase.COLUMN_PRINT_SIZE_TEXT, history.getPrintSizeText());
        values.put(HistoryDatabase.COLUMN_PRINTER_NAME_TEXT, history.getPrinterNameText());
        values.put(HistoryDatabase.COLUMN_FINISH_TYPE, history.getFinishType());
        values.put(HistoryDatabase.COLUMN_PRINT_QUANTITY, history.getPrintQuantity());
        mDatabase.insert(HistoryDatabase.TABLE_NAME, null, values);
    }

    public ArrayList<History> getAllHistory() {
        // No filter or ordering, so all rows are returned in SQLite's own order; an empty table
        // gives an empty list.
        Cursor cursor = mDatabase.query(HistoryDatabase.TABLE_NAME, allColumns, null, null, null,
                null, null);
        ArrayList<History> histories = new ArrayList<>();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                History history = new History();

                // Unlike downloads, the history id is kept as a long rather than converted to a
                // string.
                history.setId(cursor.getLong(cursor.getColumnIndex(HistoryDatabase.ID)));
                history.setTimeStamp(cursor.getString(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_TIME_STAMP)));
                history.setPrintSizeText(cursor.getString(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_PRINT_SIZE_TEXT)));
                history.setPrinterNameText(cursor.getString(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_PRINTER_NAME_TEXT)));
                history.setImagePaths(cursor.getString(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_IMAGE_LIST)));
                // Print size, finish type and quantity are read back as ints, matching their
                // INTEGER columns.
                history.setPrintSize(cursor.getInt(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_PRINT_SIZE)));
                history.setFinishType(cursor.getInt(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_FINISH_TYPE)));
                history.setPrintQuantity(cursor.getInt(cursor.getColumnIndex(HistoryDatabase
                        .COLUMN_PRINT_QUANTITY)));

                histories.add(history);
            }
        }
        // The cursor is closed before returning, so the returned objects hold copies of the
        // values, not a live cursor.
        cursor.close();
        return histories;
    }

    public void deleteHistoryItem(String id) {
        // The string id is bound as a selection argument and compared against the INTEGER key;
        // when no row matches, nothing is deleted.
        mDatabase.delete(HistoryDatabase.TABLE_NAME, HistoryDatabase.ID + "=?",
                new String[]{String.valueOf(id)});
    }
}
