/*
 * Fetches the current Dropbox account for the given client on a background thread and delivers it
 * to a Callback on the UI thread. doInBackground stores any DbxException in mException and returns
 * null. onPostExecute then checks that field, not the result, to choose between onError and
 * onComplete.
 */
package eu.seldevex.photoprints.services.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class GetDropboxAccountService extends AsyncTask<Void, Void, FullAccount> {

    public interface Callback {
        void onComplete(FullAccount result);
        void onError(Exception e);
    }

    private final Callback mCallback;
    private final DbxClientV2 mClient;
    /**
     * Written on the worker thread and read afterwards on the UI thread; a non-null value means
     * the request failed.
     */
    private Exception mException;

    public final static String TAG = GetDropboxAccountService.class.getSimpleName();

    public GetDropboxAccountService(DbxClientV2 client, Callback callback) {
        mClient = client;
        mCallback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mClient.users()
                    .getCurrentAccount();
        } catch (DbxException e) {
            mException = e;
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(FullAccount fullAccount) {
        super.onPostExecute(fullAccount);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(fullAccount);
        }
    }
}
