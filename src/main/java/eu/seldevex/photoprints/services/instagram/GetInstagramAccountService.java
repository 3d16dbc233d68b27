/*
 * Fetches the Instagram profile for an access token that is already known and reports it to the
 * fragment. The flow matches the token exchange: progress is shown on the UI thread, a GET request
 * is sent and its JSON is parsed in the background, and the result goes back on the UI thread.
 * Unlike the exchange, nothing is written to the database and the OAuth token field stays unset.
 */
package eu.seldevex.photoprints.services.instagram;

import android.os.AsyncTask;

import eu.seldevex.photoprints.fragments.InstagramFragment;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetInstagramAccountService extends AsyncTask<String, Integer, Authentication> {
    public static final String TAG = GetInstagramAccountService.class.getSimpleName();
    private InstagramFragment mInstagramFragment;

    public GetInstagramAccountService(InstagramFragment instagramFragment) {
        mInstagramFragment = instagramFragment;
    }

    @Override
    protected void onPreExecute() {
        mInstagramFragment.showProgress();
    }

    protected Authentication doInBackground(String... args) {
        Authentication ret = null;
        // The access token is the first execute argument and is sent as a query parameter.
        String accessToken = args[0];
        try {
            String getAccountUrl = "https://api.instagram.com/v1/users/self/?access_token=" + accessToken;
            URL url = new URL(getAccountUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            String response = NetworkUtil.convertStreamToString(conn.getInputStream());
            JSONTokener tokener = new JSONTokener(response);
            JSONObject finalResult = (JSONObject) tokener.nextValue();
            // Profile fields are nested under "data"; a missing key throws JSONException, so the
            // result stays null.
            JSONObject data = finalResult.getJSONObject("data");
            String userId = data.getString("id");
            String userName = data.getString("username");
            String profilePicture = data.getString("profile_picture");
            ret = new Authentication();
            ret.setAccessToken(accessToken);
            ret.setUserId(userId);
            ret.setUserName(userName);
            ret.setProfilePicture(profilePicture);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // Null means the request or the parsing failed; the exception is only printed.
        return ret;
    }

    @Override
    protected void onPostExecute(Authentication ret) {
        // The fragment receives null as well as successful results.
        mInstagramFragment.onComplete(ret);
    }
}
