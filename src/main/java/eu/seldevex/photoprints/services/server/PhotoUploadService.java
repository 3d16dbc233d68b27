package eu.seldevex.photoprints.services.server;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.PrintListener;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one photo's bytes to the print server's queue for its print size. A 2xx answer reaches the
 * listener as onPrintSuccess, anything else as onError. A cancelled upload reports nothing.
 */
public class PhotoUploadService extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = PhotoUploadService.class.getSimpleName();

    private PrintListener mPrintListener;

    // The queue number on the server, 1-based across both printers
    private int mPrintSize;

    private File mFile;

    private String mFilename;

    public PhotoUploadService(PrintListener printListener, int printSize, File file, String filename) {

        mPrintListener = printListener;

        mPrintSize = printSize;

        mFile = file;

        mFilename = filename;

    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;

        InputStream inputStream = null;

        boolean success;

        try {

            // A missing file throws here, before anything is sent.
            inputStream = new FileInputStream(mFile);

            URL url = new URL(NetworkUtil.getServerAddress() + "/upload?queue=" + mPrintSize
                    + "&name=" + URLEncoder.encode(mFilename, "UTF-8"));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(mFile.length());

            // The body is the file as it is on disk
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
            mPrintListener.onPrintSuccess();
        else
            mPrintListener.onError();

    }

}
