/*
 * Stores and reads the login credentials of Tumblr, Google Drive, Dropbox, Flickr and Instagram in
 * the "socialMedia" SQLite table, one row per saved login. The table row id of each service's
 * login is kept in the private "Prefs" shared preferences under keys such as "Tumblr Id", and that
 * key is the only link between a service and its row. Insert methods add a row and record its id,
 * get methods read the id and query that row, and remove methods drop the key and delete the row.
 * open() must be called before any of these, because they all use the database it opens.
 */
package eu.seldevex.photoprints.databases;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.seldevex.photoprints.models.Authentication;

/**
 * Class that stores the logins in the DB
 * */
public class SocialMediaOperations {
    /** Log cat*/
    public static final String TAG = SocialMediaOperations.class.getSimpleName();

    /**
     * Null until open() runs, so any insert, get or remove called before open() fails on this
     * field.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Holds one "<service> Id" int per saved login and the Dropbox "Login" flag; a value of 0 (the
     * getInt default) means no login is saved for that service.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Replaced by a fresh editor at the start of each insert, logout and remove call, so it never
     * carries edits from one call into the next.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    //Columns of the socialMedia table
    private static final String[] allColumns = { "_id",
            "userId", "oAuthToken",
            "oAuthTokenSecret", "accessToken" };

    /**
     * Name of the preferences file; it must match in every call so ids written by the insert
     * methods are found by the get and remove methods.
     */
    private String mPrefs = "Prefs";

    private SQLiteOpenHelper mHelper;

    //Define the constructor
    public SocialMediaOperations(Context context) {
        this.mContext = context;
        mHelper = new SocialMediaDatabase(context);
        // Loaded here so the get and remove methods work even if no insert method has run in this
        // instance.
        mSharedPreferences = context.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
    }

    /**
     * Open the database in writable mode
     * */
    public void open() {
        // Must run before any other method that reads or writes the table.
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * Close the DB
     * */
    public void close() {
        // Closes the database opened by the helper; call open() again before further use.
        mHelper.close();
    }

    /**
     * Insert and get the Tumblr account
     * */
    public void insertTumblrAccount(Authentication authentication) {
       // Saves only the access token and token secret; the userId and oAuthToken columns stay
       // empty for this row.
       long insertId;

        ContentValues values = new ContentValues();

        values.put("accessToken", authentication.getAccessToken());
        values.put("oAuthTokenSecret", authentication.getTokenSecret());

        mSharedPreferences = mContext.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        insertId = mDatabase.insert("socialMedia", null, values);

        // Overwrites any earlier Tumblr id, so a second insert leaves the older row in the table
        // but no longer reachable. A failed insert stores -1, which is non-zero, so
        // getTumblrAccount then queries _id=-1, finds no row and returns null.
        mEditor.putInt("Tumblr Id", (int) insertId);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get call right after sees the new id.
        mEditor.apply();
    }

    /**
     * Returns the saved Tumblr login with only access token and token secret filled, or null when
     * no id is stored or no row has that id.
     */
    public Authentication getTumblrAccount() {
        long id;

        Authentication authentication = null;

        // Zero is the default for a missing key, so this skips the query when no Tumblr login has
        // been saved.
        if (mSharedPreferences.getInt("Tumblr Id", 0) != 0) {
            id = mSharedPreferences.getInt("Tumblr Id", 0);

            // The id is a number read from preferences, so it is placed straight into the clause;
            // for id 7 the clause is "_id=7".
            String whereClause = "_id" + "=" + String.valueOf(id);

            Cursor cursor = mDatabase.query("socialMedia", allColumns, whereClause, null, null, null, null);

             // Built before the row check but handed back only when the query found a row.
             Authentication storedAuthentication = new Authentication();

                if (cursor.getCount() > 0) {
                    // If several rows matched, the values of the last one would remain.
                    while (cursor.moveToNext()) {

                        storedAuthentication.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));
                        storedAuthentication.setTokenSecret(cursor.getString(cursor.getColumnIndex("oAuthTokenSecret")));

                    }
                    cursor.close();
                    authentication = storedAuthentication;
            }
        }
        return authentication;
    }

    /**
     * Insert and get the Google Drive account
     * */
    public void insertGoogleDriveAccount(Authentication authentication) {
        long insertId;

        ContentValues values = new ContentValues();

        values.put("accessToken", authentication.getAccessToken());
        // Google Drive rows keep the user id instead of a token secret.
        values.put("userId", authentication.getUserId());

        mSharedPreferences = mContext.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        insertId = mDatabase.insert("socialMedia", null, values);

        mEditor.putInt("Google Drive Id", (int) insertId);

        mEditor.apply();
    }

    /**
     * Returns the saved Google Drive login with access token and user id, or null when no id or no
     * matching row exists.
     */
    public Authentication getGoogleDriveAccount() {
        long id;

        Authentication authentication = null;

        if (mSharedPreferences.getInt("Google Drive Id", 0) != 0) {
            id = mSharedPreferences.getInt("Google Drive Id", 0);

            String whereClause = "_id" + "=" + String.valueOf(id);

            Cursor cursor = mDatabase.query("socialMedia", allColumns, whereClause, null, null, null, null);

            Authentication storedAuthentication = new Authentication();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    storedAuthentication.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));
                    storedAuthentication.setUserId(cursor.getString(cursor.getColumnIndex("userId")));

                }
                cursor.close();
                authentication = storedAuthentication;
            }
        }
        return authentication;
    }

    /**
     * Insert and get the Dropbox account
     * */
    public void insertDropboxAccount(Authentication authentication) {
        long insertId;

        ContentValues values = new ContentValues();

        // Dropbox rows keep only the access token.
        values.put("accessToken", authentication.getAccessToken());

        mSharedPreferences = mContext.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        insertId = mDatabase.insert("socialMedia", null, values);

        mEditor.putInt("Dropbox Id", (int) insertId);
        // Marks Dropbox as logged in; replicateDropboxLogout clears this flag.
        mEditor.putBoolean("Login", true);

        mEditor.apply();
    }

    /**
     * Clears only the "Login" flag; the Dropbox id and its row stay, so getDropboxAccount still
     * returns the stored token afterwards.
     */
    public void replicateDropboxLogout() {
        mSharedPreferences = mContext.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("Login", false);
        mEditor.apply();
    }

    /**
     * Ignores the "Login" flag and returns the stored access token whenever the Dropbox id and row
     * exist, otherwise null.
     */
    public Authentication getDropboxAccount() {
        long id;

        Authentication authentication = null;

        if (mSharedPreferences.getInt("Dropbox Id", 0) != 0) {
            id = mSharedPreferences.getInt("Dropbox Id", 0);

            String whereClause = "_id" + "=" + String.valueOf(id);

            Cursor cursor = mDatabase.query("socialMedia", allColumns, whereClause, null, null, null, null);

            Authentication storedAuthentication = new Authentication();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    storedAuthentication.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));
                }
                cursor.close();
                authentication = storedAuthentication;
            }
        }
        return authentication;
    }

    /**
     * Insert and get Flickr Account
     * */
    public Authentication insertFlickrAccount(Authentication authentication) {
        long id;

        ContentValues values = new ContentValues();
        // Flickr rows keep the OAuth token, token secret and user id, with no access token.
        values.put("oAuthToken", authentication.getOauthToken());
        values.put("oAuthTokenSecret", authentication.getTokenSecret());
        values.put("userId", authentication.getUserId());

        mSharedPreferences = mContext.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        id = mDatabase.insert("socialMedia", null, values);

        mEditor.putInt("Flickr Id", (int) id);
        mEditor.apply();

        // Returns the same object it was given, without the new row id.
        return authentication;
    }

    /**
     * Returns the saved Flickr login with user id, OAuth token and token secret, or null when no
     * id or no matching row exists.
     */
    public Authentication getFlickrAccount() {
        long id;

        Authentication authentication = null;

        if (mSharedPreferences.getInt("Flickr Id", 0) != 0) {
            id = mSharedPreferences.getInt("Flickr Id", 0);

            String whereClause = "_id" + "=" + String.valueOf(id);

            Cursor cursor = mDatabase.query("socialMedia", allColumns, whereClause, null, null, null, null);

            Authentication storedAuthentication = new Authentication();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    storedAuthentication.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    storedAuthentication.setOauthToken(cursor.getString(cursor.getColumnIndex("oAuthToken")));
                    storedAuthentication.setTokenSecret(cursor.getString(cursor.getColumnIndex("oAuthTokenSecret")));

                }
                cursor.close();
                authentication = storedAuthentication;
            }
        }
        return authentication;
    }

    /**
     * Insert and get InstagramAccount
     * */
    public Authentication insertInstagramAccount(Authentication authentication) {
        long insertId;

        ContentValues values = new ContentValues();

        values.put("userId", authentication.getUserId());
        values.put("oAuthToken", authentication.getOauthToken());
        values.put("accessToken", authentication.getAccessToken());

        // The row is written before the editor is fetched; the id is stored only after the insert
        // returns.
        insertId = mDatabase.insert("socialMedia", null, values);

        mSharedPreferences = mContext.getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("Instagram Id", (int) insertId);
        mEditor.apply();

        // Returns the object it was given, unchanged.
        return authentication;
    }

    /**
     * Returns the saved Instagram login with user id, OAuth token and access token, or null when
     * no id or no matching row exists.
     */
    public Authentication getInstagramAccount() {
        long id;

        Authentication authentication = null;

        if (mSharedPreferences.getInt("Instagram Id", 0) != 0) {
            id = mSharedPreferences.getInt("Instagram Id", 0);

            String whereClause = "_id" + "=" + String.valueOf(id);

            Cursor cursor = mDatabase.query("socialMedia", allColumns, whereClause, null, null, null, null);

            Authentication storedAuthentication = new Authentication();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    storedAuthentication.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    storedAuthentication.setOauthToken(cursor.getString(cursor.getColumnIndex("oAuthToken")));
                    storedAuthentication.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));

                }
                cursor.close();
                authentication = storedAuthentication;
            }
        }
        return authentication;
    }

    /**
     * Delete the Google Drive account
     * */
    public void removeGoogleDriveAccount() {
        // Does nothing when no Google Drive id is stored.
        int backup;
        mEditor = mSharedPreferences.edit();

        if (mSharedPreferences.getInt("Google Drive Id", 0) != 0) {
            backup = mSharedPreferences.getInt("Google Drive Id", 0);

            // The removal stays pending in the editor until apply(), so the getInt below still
            // reads the stored id; backup is only the default used if the key were missing.
            mEditor.remove("Google Drive Id");

            mDatabase.delete("socialMedia", "_id"
                    + "=" + mSharedPreferences.getInt("Google Drive Id", backup), null);

            // Commits the key removal only after the row delete, so the id is still in preferences
            // while the delete runs.
            mEditor.apply();
        }
    }

    /**
     * Delete the Dropbox account
     * */
    public void removeDropboxAccount() {
        // Deletes the Dropbox row and id but does not change the "Login" flag.
        int backup;
        mEditor = mSharedPreferences.edit();

        if (mSharedPreferences.getInt("Dropbox Id", 0) != 0) {
            backup = mSharedPreferences.getInt("Dropbox Id", 0);

            mEditor.remove("Dropbox Id");

            mDatabase.delete("socialMedia", "_id"
                    + "=" + mSharedPreferences.getInt("Dropbox Id", backup), null);

            mEditor.apply();
        }
    }

    /**
     * Delete Flickr Account
     * */
    public void removeFlickrAccount() {
        // Deletes the Flickr row and its stored id, or does nothing when no id is saved.
        int backup;
        mEditor = mSharedPreferences.edit();

        if (mSharedPreferences.getInt("Flickr Id", 0) != 0) {
            backup = mSharedPreferences.getInt("Flickr Id", 0);

            mEditor.remove("Flickr Id");

            mDatabase.delete("socialMedia", "_id"
                    + "=" + mSharedPreferences.getInt("Flickr Id", backup), null);

            mEditor.apply();
        }
    }

    /**
     * Delete InstagramAccount
     * */
    public void removeInstagramAccount() {
        // Deletes the Instagram row and its stored id, or does nothing when no id is saved.
        int backup;
        mEditor = mSharedPreferences.edit();

        if (mSharedPreferences.getInt("Instagram Id", 0) != 0) {
            backup = mSharedPreferences.getInt("Instagram Id", 0);

            mEditor.remove("Instagram Id");

            mDatabase.delete("socialMedia", "_id"
                    + "=" + mSharedPreferences.getInt("Instagram Id", backup), null);

            mEditor.apply();
        }
    }

    /**
     * Delete the Tumblr account
     * */
    public void removeTumblrAccount() {
        // Deletes the Tumblr row and its stored id, or does nothing when no id is saved.
        int backup;
        mEditor = mSharedPreferences.edit();

        if (mSharedPreferences.getInt("Tumblr Id", 0) != 0) {
            backup = mSharedPreferences.getInt("Tumblr Id", 0);

            mEditor.remove("Tumblr Id");

            mDatabase.delete("socialMedia", "_id"
                    + "=" + mSharedPreferences.getInt("Tumblr Id", backup), null);

            mEditor.apply();
        }
    }
}
