/*
 * Creates and versions history.db, which holds one history table keyed by an autoincrement _id.
 * The timestamp, image list and two display strings are stored as TEXT, while print size, finish
 * type and quantity are stored as INTEGER. HistoryOperations uses the package-visible column
 * names.
 */
package eu.seldevex.photoprints.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDatabase extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    public static final String TAG = HistoryDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 1;

    static final String ID = "_id";
    static final String TABLE_NAME = "history";
    static final String COLUMN_TIME_STAMP = "timeStamp";
    /**
     * The whole image list sits in one TEXT column, so the caller must pack several paths into a
     * single string.
     */
    static final String COLUMN_IMAGE_LIST = "imageList";
    static final String COLUMN_PRINT_SIZE_TEXT = "printSizeText";
    /**
     * The constant's value is printNameText, which is the column's actual name in SQL.
     */
    static final String COLUMN_PRINTER_NAME_TEXT = "printNameText";
    static final String COLUMN_PRINT_SIZE = "printSize";
    static final String COLUMN_FINISH_TYPE = "finishType";
    static final String COLUMN_PRINT_QUANTITY = "printQuantity";

    /**
     * The three trailing INTEGER columns are read back with getInt, while the other columns are
     * read as strings.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TIME_STAMP + " TEXT," +
                    COLUMN_IMAGE_LIST + " TEXT," +
                    COLUMN_PRINT_SIZE_TEXT + " TEXT," +
                    COLUMN_PRINTER_NAME_TEXT + " TEXT," +
                    COLUMN_PRINT_SIZE + " INTEGER," +
                    COLUMN_FINISH_TYPE + " INTEGER," +
                    COLUMN_PRINT_QUANTITY + " INTEGER" +
                    ");";

    public HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        sqLiteDatabase.execSQL(TABLE_CREATE);
    }
}
