/*
 * Checks internet reachability by running a single system ping to the address from NetworkUtil in
 * the background. The outcome is passed to the SuccessListener on the UI thread.
 */
package eu.seldevex.photoprints.services.internet;

import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.SuccessListener;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.IOException;

public class CheckInternetService extends AsyncTask<Boolean, Void, Boolean> {
    public static final String TAG = CheckInternetService.class.getSimpleName();
    private SuccessListener mListener;

    public CheckInternetService(SuccessListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {

        boolean networkAvailable;

        Runtime runtime = Runtime.getRuntime();
        try {
            // "-c 1" sends a single echo request; ping exits with 0 only when a reply arrives.
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + NetworkUtil.getPingAddress());
            // Blocks the background thread until ping finishes.
            int exitValue = ipProcess.waitFor();
            networkAvailable = exitValue == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            networkAvailable = false;
        }

        return networkAvailable;
    }

    @Override
    protected void onPostExecute(Boolean isInternetAvailable) {
        super.onPostExecute(isInternetAvailable);
        if (isInternetAvailable) {
            // Only the outcome matters, so an empty payload is passed.
            mListener.onSuccess("");
        } else {
            mListener.onError();
        }
    }
}
