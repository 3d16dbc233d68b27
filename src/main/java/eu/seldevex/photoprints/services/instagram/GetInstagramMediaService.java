package eu.seldevex.photoprints.services.instagram;

import android.content.Context;
import android.os.AsyncTask;

import eu.seldevex.photoprints.listeners.SuccessListener;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the user's recent Instagram media and hands the raw JSON answer to onSuccess; onError
 * on any failure (no network, an expired token, an error status).
 */
public class GetInstagramMediaService extends AsyncTask<Void, Integer, String> {
    public static final String TAG = GetInstagramMediaService.class.getSimpleName();
    private SuccessListener mListener;
    private Authentication mInstagram;
    private boolean mCheckOnly;

    /**
     * checkOnly: the request only checks that the account still answers (before the selected
     * items go to the basket), so it asks for a single item; false fetches the recent media for
     * the grid. The context is not needed for the request.
     */
    public GetInstagramMediaService(SuccessListener listener, Context context, Authentication instagram, boolean checkOnly) {
        mListener = listener;
        mInstagram = instagram;
        mCheckOnly = checkOnly;
    }

    protected String doInBackground(Void... args) {
        String response = null;
        try {
            String getMediaUrl = "https://api.instagram.com/v1/users/self/media/recent/?access_token="
                    + mInstagram.getAccessToken();
            if (mCheckOnly) {
                getMediaUrl += "&count=1";
            }
            URL url = new URL(getMediaUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // An error status makes getInputStream throw, so only a successful answer is read.
            response = NetworkUtil.convertStreamToString(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) {
            mListener.onSuccess(response);
        } else {
            mListener.onError();
        }
    }
}
