/*
 * Fetches the JSON text from a fixed URL on a background thread and hands the raw string to a
 * SuccessListener. An empty string marks failure: a null stream, an empty body and an IOException
 * all produce it. onPostExecute then calls onError for an empty string and otherwise onSuccess
 * with the text, without parsing it. The execute parameters are ignored.
 */
package eu.seldevex.photoprints.services.internet;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.SuccessListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetLocationService extends AsyncTask<String, String, String> {
    public static final String TAG = GetLocationService.class.getSimpleName();
    private SuccessListener mSuccessListener;

    public GetLocationService(SuccessListener successListener) {
        mSuccessListener = successListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... jsonParams) {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String jsonStr;

        try {
            URL url = new URL("http://ip-api.com/json");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder buffer = new StringBuilder();

            if (inputStream == null) {
                jsonStr = "";
            } else {
                // Uses the platform default charset to decode the response.
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine removes line terminators, so a newline is appended to keep the
                    // body's line structure.
                    buffer.append(line).append("\n");
                }

                // An empty body is reported as failure, the same as an error.
                if (buffer.length() == 0) {
                    jsonStr = "";
                } else {
                    jsonStr = buffer.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A connection or read failure is reduced to the empty failure marker.
            jsonStr = "";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // The reader is closed after disconnecting; a failure while closing is only printed
            // and does not change the result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonStr;
    }

    @Override
    protected void onPostExecute(String jsonStr) {
        super.onPostExecute(jsonStr);

        // Empty means failure; any non-empty text is passed on unchecked.
        if (jsonStr.equals("")) {
            mSuccessListener.onError();
        } else {
            mSuccessListener.onSuccess(jsonStr);
        }

    }
}
