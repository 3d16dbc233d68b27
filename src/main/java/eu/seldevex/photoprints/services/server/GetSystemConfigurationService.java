/*
 * Downloads the server's wps.json file on a background thread and passes its text to a
 * PrintServiceListener. doInBackground collects the body line by line into one string. It returns
 * an empty string when there is no stream, no content or an IOException. onPostExecute then calls
 * onError for an empty result and onGetSystemConfiguration for anything else.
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

public class GetSystemConfigurationService extends AsyncTask<String, String, String> {

    public static final String TAG = GetSystemConfigurationService.class.getSimpleName();

    private PrintServiceListener mNetworkListener;

    public GetSystemConfigurationService(PrintServiceListener listener) {

        mNetworkListener = listener;

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;

        BufferedReader reader = null;

        String response;

        try {

            URL url = new URL(NetworkUtil.getServerAddress() + "/html/wps.json");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            StringBuilder buffer = new StringBuilder();

            // Early returns still pass through the finally block, which disconnects and closes the
            // reader.
            if (inputStream == null) {
                return "";
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // A "\n" is added after every line, so the string always ends with a newline. For
                // example, a body of "{}" arrives as "{}\n".
                buffer.append(line).append("\n");
            }

            if (buffer.length() == 0) {
                return "";
            }

            response = buffer.toString();

        } catch (IOException e) {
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

        // Because errors are encoded as an empty string, an empty body and a failed request both
        // reach onError.
        if (result.equals(""))
            mNetworkListener.onError();
        else
            mNetworkListener.onGetSystemConfiguration(result);

    }

}
