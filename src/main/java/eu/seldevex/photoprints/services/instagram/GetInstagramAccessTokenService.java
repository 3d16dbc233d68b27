/*
 * Trades an Instagram OAuth authorization code for an access token on a background thread, then
 * stores the account and reports it to the fragment. onPreExecute shows the fragment's progress on
 * the UI thread. doInBackground posts the code, parses the JSON reply and builds an
 * Authentication, returning null on any I/O or JSON failure. onPostExecute writes the account to
 * the database through SocialMediaOperations only when the result is non-null, and hands the
 * result, null included, to the fragment.
 */
package eu.seldevex.photoprints.services.instagram;

import android.os.AsyncTask;

import eu.seldevex.photoprints.databases.SocialMediaOperations;
import eu.seldevex.photoprints.fragments.InstagramFragment;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.utils.NetworkUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetInstagramAccessTokenService extends AsyncTask<String, Integer, Authentication> {
    public static final String TAG = GetInstagramAccessTokenService.class.getSimpleName();
    /**
     * Supplies progress and result callbacks and the Context for the database; it is held for the
     * task's whole lifetime.
     */
    private InstagramFragment mInstagramFragment;


    public GetInstagramAccessTokenService(InstagramFragment instagramFragment) {
        mInstagramFragment = instagramFragment;
    }

    @Override
    protected void onPreExecute() {
        mInstagramFragment.showProgress();
    }

    /**
     * The authorization code must be passed as the first execute argument.
     */
    protected Authentication doInBackground(String... args) {
        Authentication ret = null;
        String authToken = args[0];
        HttpURLConnection conn = null;
        try {
            // The code goes both into the query string and, below, into the form body of the same
            // POST.
            String getAccessTokenUrl = "https://api.instagram.com/oauth/access_token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&redirect_uri=http://redirect.example/en-us/&grant_type=authorization_code&code="
                    + authToken;
            URL url = new URL(getAccessTokenUrl);
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream, or no request body can be written.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write("client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=authorization_code&redirect_uri=http://redirect.example/en-us/&code="
                    + authToken);
            // Closing the writer flushes the form body so the server has the full request before
            // the response is read.
            wr.close();
            // HttpURLConnection throws IOException here when the server answers with an error
            // status, so a rejected code ends in the catch with a null result.
            String response = NetworkUtil.convertStreamToString(conn.getInputStream());
            JSONTokener tokener = new JSONTokener(response);
            JSONObject finalResult = (JSONObject) tokener.nextValue();
            String accessToken = finalResult.getString("access_token");
            // Account fields sit in a nested "user" object; a missing key throws JSONException and
            // leaves ret null.
            JSONObject data = finalResult.getJSONObject("user");
            String userId = data.getString("id");
            String userName = data.getString("username");
            String profilePicture = data.getString("profile_picture");
            ret = new Authentication();
            // Both the original authorization code and the new access token are kept on the
            // result.
            ret.setOauthToken(authToken);
            ret.setAccessToken(accessToken);
            ret.setUserId(userId);
            ret.setUserName(userName);
            ret.setProfilePicture(profilePicture);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the exchange succeeded, so the connection is released on both
            // paths.
            if (conn != null)
                conn.disconnect();
        }

        return ret;
    }


    @Override
    protected void onPostExecute(Authentication ret) {
        // Only successful results are stored; open and close bracket the single insert.
        if (ret != null) {
            SocialMediaOperations operations = new SocialMediaOperations(mInstagramFragment.getContext());
            operations.open();
            operations.insertInstagramAccount(ret);
            operations.close();
        }
        // Called on every path, so the fragment must treat null as a failed login.
        mInstagramFragment.onComplete(ret);
    }
}
