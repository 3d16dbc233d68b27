/*
 * Lists the entries under the Dropbox root of the given client, recursively and off the UI thread,
 * and reports the result to a Callback. Any exception is kept in mException so that onPostExecute
 * routes to onError instead of onComplete.
 */
package eu.seldevex.photoprints.services.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderResult;

public class GetDropboxFilesService extends AsyncTask<Void, Void, ListFolderResult> {

    public interface Callback{
        void onComplete(ListFolderResult result);
        void onError(Exception e);
    }

    public final static String TAG = GetDropboxFilesService.class.getSimpleName();

    private final Callback mCallback;
    private final DbxClientV2 mClient;
    private Exception mException;

    public GetDropboxFilesService(DbxClientV2 client, Callback callback) {
        mClient = client;
        mCallback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(Void... params) {
        try {
            // An empty path names the root folder in the Dropbox API, and withRecursive(true)
            // takes in nested folders; only the single ListFolderResult that start() returns is
            // delivered, and its cursor is not followed here.
            ListFolderBuilder builder = mClient.files()
                    .listFolderBuilder("");
            return builder.withRecursive(true)
                    .start();
        } catch (Exception e) {
            mException = e;
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListFolderResult listFolderResult) {
        super.onPostExecute(listFolderResult);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(listFolderResult);
        }
    }
}
