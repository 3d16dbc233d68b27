/*
 * Holds string keys for a Dropbox login entry, per-service database ids and a kiosk id; despite
 * sharing a name with Android's preferences type, the class only defines constants.
 */
package eu.seldevex.photoprints.preferences;

public class SharedPreferences {

    public static final String DROPBOX_LOGIN = "Login";
    public static final String DROP_BOX_DATABASE_ID = "Dropbox Id";
    public static final String TUMBLR_DATABASE_ID = "Tumblr Id";
    public static final String PINTEREST_DATABASE_ID = "Pinterest Id";
    public static final String GOOGLE_DRIVE_DATABASE_ID = "Google Drive Id";
    public static final String FLICKR_DATABASE_ID = "Flickr Id";
    public static final String FACEBOOK_DATABASE_ID = "Facebook Id";
    public static final String INSTAGRAM_DATABASE_ID = "Instagram Id";
    public static final String KIOSK_ID = "Kiosk Id";

    /**
     * Resolves to the simple class name, following the same TAG pattern as the service classes.
     */
    public static final String TAG = SharedPreferences.class.getSimpleName();
}
