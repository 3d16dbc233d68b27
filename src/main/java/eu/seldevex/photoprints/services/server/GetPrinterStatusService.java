/*
 * Fetches the printer status file from the server on a background thread and reports it to a
 * PrintServiceListener. The constructor flag chooses between the JSON and the text file.
 * doInBackground returns the body as one string, or an empty string on any failure. onPostExecute
 * then turns an empty result into onError and anything else into onGetPrinterStatus.
 */
package eu.seldevex.photoprints.services.server;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.PrintServiceListener;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetPrinterStatusService extends AsyncTask<String, String, String> {

    public static final String TAG = GetPrinterStatusService.class.getSimpleName();

    private PrintServiceListener mNetworkListener;

    // Selects the JSON status file instead of the text one
    private boolean mVersionSufficient;

    public GetPrinterStatusService(PrintServiceListener listener, boolean versionSufficient) {

        mNetworkListener = listener;

        mVersionSufficient = versionSufficient;

    }

    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;

        BufferedReader reader = null;

        String response;

        try {

            URL url;

            if (mVersionSufficient)
                url = new URL(NetworkUtil.getServerAddress() + "/html/printer_status.json");
            else
                url = new URL(NetworkUtil.getServerAddress() + "/html/printer_status.txt");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            StringBuilder buffer = new StringBuilder();

            // Returning here still runs the finally block, so the connection is disconnected.
            if (inputStream == null) {
                return "";
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" appended, so a body "ok" becomes "ok\n". A body of one blank
                // line becomes "\n", which has length 1 and counts as a success.
                buffer.append(line).append("\n");
            }

            if (buffer.length() == 0) {
                return "";
            }

            response = buffer.toString();

        } catch (IOException e) {
            // The empty string is the error signal that onPostExecute checks. A real empty body
            // gives the same result.
            response = "";
            e.printStackTrace();
        } finally {

            if (urlConnection != null)
                urlConnection.disconnect();

            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return response;

    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        // An empty string stands for a missing stream, an empty body and an IOException alike.
        if (result.equals(""))
            mNetworkListener.onError();
        else
            mNetworkListener.onGetPrinterStatus(result);

    }

}
