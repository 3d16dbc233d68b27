package eu.seldevex.photoprints.services.server;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.TransferListener;

import java.io.File;

/**
 * Posts one photo's bytes to a kiosk under the photo's file name. A 2xx answer reaches the listener
 * as onSuccess, anything else as onFail. A cancelled transfer reports nothing.
 */
public class TransferService extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = TransferService.class.getSimpleName();

    private String mFilePath;

    // The kiosk's http address as saved under "Kiosk Id", e.g. http://192.168.43.20
    private String mUrl;

    private TransferListener mTransferListener;

    public TransferService(String filePath, String url, TransferListener transferListener) {

        mFilePath = filePath;

        mUrl = url;

        mTransferListener = transferListener;

    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        File file = new File(mFilePath);

        // An empty kiosk address (none chosen yet) makes a malformed URL and fails.
        return PhotoUploadService.post(file, mUrl + "/transfer?name=", file.getName());

    }

    @Override
    protected void onPostExecute(Boolean success) {

        super.onPostExecute(success);

        if (success)
            mTransferListener.onSuccess();
        else
            mTransferListener.onFail();

    }

}
