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

        return post(mFile, NetworkUtil.getServerAddress() + "/upload?queue=" + mPrintSize + "&name=", mFilename);

    }

    /**
     * Posts the file's bytes to address plus the URL-encoded name; true for a 2xx answer. A missing
     * file or a malformed address fails before anything is sent. TransferService posts this way too.
     */
    static boolean post(File file, String address, String name) {

        HttpURLConnection urlConnection = null;

        InputStream inputStream = null;

        boolean success;

        try {

            inputStream = new FileInputStream(file);

            URL url = new URL(address + URLEncoder.encode(name, "UTF-8"));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(file.length());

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
