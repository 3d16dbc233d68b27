package eu.seldevex.photoprints.services.server;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.TransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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

        HttpURLConnection urlConnection = null;

        InputStream inputStream = null;

        boolean success;

        try {

            File file = new File(mFilePath);

            // A missing file throws here, before anything is sent.
            inputStream = new FileInputStream(file);

            // An empty kiosk address (none chosen yet) makes a malformed URL and fails here.
            URL url = new URL(mUrl + "/transfer?name=" + URLEncoder.encode(file.getName(), "UTF-8"));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(file.length());

            OutputStream outputStream = urlConnection.getOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, len);
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();
            success = responseCode >= 200 && responseCode < 300;

        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {

            if (urlConnection != null)
                urlConnection.disconnect();

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return success;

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
