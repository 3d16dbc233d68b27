/*
 * Creates and versions socialMedia.db, a single socialMedia table keyed by an autoincrement _id.
 * Each row holds a user id, an OAuth token, an access token and an OAuth token secret, all stored
 * as TEXT.
 */
package eu.seldevex.photoprints.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SocialMediaDatabase extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    public static final String TAG = SocialMediaDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "socialMedia.db";
    private static final int DATABASE_VERSION = 1;

    static final String ID = "_id";
    static final String TABLE_NAME = "socialMedia";
    static final String COLUMN_USER_ID = "userId";
    static final String COLUMN_OAUTH_TOKEN = "oAuthToken";
    static final String COLUMN_ACCESS_TOKEN = "accessToken";
    static final String COLUMN_OAUTH_TOKEN_SECRET = "oAuthTokenSecret";

    /**
     * None of the columns carries a UNIQUE or NOT NULL constraint, so repeated or empty userId
     * values are accepted as separate rows.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_USER_ID + " TEXT," +
                    COLUMN_OAUTH_TOKEN + " TEXT," +
                    COLUMN_ACCESS_TOKEN + " TEXT," +
                    COLUMN_OAUTH_TOKEN_SECRET + " TEXT" +
                    ");";

    public SocialMediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Any version change drops the table together with every stored token and recreates it
        // empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        sqLiteDatabase.execSQL(TABLE_CREATE);
    }
}
