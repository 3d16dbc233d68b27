package eu.seldevex.photoprints.factory;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds a single shared instance of DbxClientV2
 */
public class DropboxClientFactory {

    public static final String TAG = DropboxClientFactory.class.getSimpleName();

    private static DbxClientV2 mClient;

    /**
     * When a client already exists, accessToken is ignored. Call setClientNull first to switch
     * tokens.
     */
    public static void init(String accessToken) {

        // Only creates the client if none exists yet
        if (mClient == null) {

            // Setting up DbxRequestConfig
            DbxRequestConfig dbxRequestConfig = DbxRequestConfig.newBuilder("PhotoPrints")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            // Creating a new client for the current user
            mClient = new DbxClientV2(dbxRequestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {

        // Throws until init has run, and again after setClientNull.
        if (mClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }

        return mClient;
    }

    // Resets the client so the next init creates a new one
    public static void setClientNull() {

        mClient = null;
    }
}
