/*
 * Downloads one of the server's job list text files on a background thread and hands its lines to
 * a PrintJobsListener. The id given to the constructor picks which file is fetched. doInBackground
 * stores each line in mData, and onPostExecute passes that same list to the listener on the UI
 * thread.
 */
package eu.seldevex.photoprints.services.server;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.PrintJobsListener;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GetJobsService extends AsyncTask<String, Void, Void> {

    public static final String TAG = GetJobsService.class.getSimpleName();

    private PrintJobsListener mJobsListener;

    private String mId;

    /**
     * Filled by doInBackground and read in onPostExecute. On a read error it holds only the lines
     * read before the failure, possibly none, and the listener is still called with it.
     */
    private ArrayList<String> mData = new ArrayList<>();

    public GetJobsService(PrintJobsListener jobsListener, String id) {

        mJobsListener = jobsListener;

        mId = id;

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;

        BufferedReader reader = null;

        try {

            URL url;

            // mId must not be null, because a switch on a null String throws NullPointerException,
            // which the IOException handler does not catch. Any id other than the three below
            // requests the bare server address.
            switch (mId) {

                case "Completed":
                    url = new URL(NetworkUtil.getServerAddress() + "/html/recent.txt");
                    break;

                case "Pending":
                    url = new URL(NetworkUtil.getServerAddress() + "/html/pending.txt");
                    break;

                case "Failed":
                    url = new URL(NetworkUtil.getServerAddress() + "/html/recentfail.txt");
                    break;

                default:
                    url = new URL(NetworkUtil.getServerAddress());
                    break;

            }

            // Create the request to the printer, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Read the input stream line by line
            InputStream inputStream = urlConnection.getInputStream();

            if (inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Line breaks are dropped, so a body "a\nb" gives the two entries "a" and "b".
                while ((line = reader.readLine()) != null)
                    mData.add(line);
            }

        } catch (IOException e) {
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

        return null;

    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);

        mJobsListener.onResponse(mData);

    }

}
