/*
 * Exchanges a Flickr request token, its secret and the verifier for an access token on a
 * background thread, then hands the result to FlickrFragment. The login UI is hidden in
 * onPreExecute before the request starts. onOAuthDone receives the OAuth response, the original
 * Authentication and the mInitial flag.
 */
package eu.seldevex.photoprints.services.flickr;

import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;

import eu.seldevex.photoprints.fragments.FlickrFragment;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.utils.FlickrUtil;

import java.io.IOException;

public class GetFlickrTokenService extends AsyncTask<String, String, OAuth>
{
    public final static String TAG = GetFlickrTokenService.class.getSimpleName();

    private FlickrFragment mFlickrFragment;
    /**
     * Passed straight through to onOAuthDone; OAuthFlickrService sets it to true after a fresh
     * login.
     */
    private boolean mInitial = false;
    private Authentication mAuthentication;

    public GetFlickrTokenService(FlickrFragment fragment, boolean initial, Authentication auth) {
        mFlickrFragment = fragment;
        mInitial = initial;
        mAuthentication = auth;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mFlickrFragment.hideLogin();
    }

    @Override
    protected OAuth doInBackground(String... params) {
        Flickr flickr = FlickrUtil.getInstance().getFlickr();
        OAuthInterface oAuthInterface = flickr.getOAuthInterface();
        OAuth access = null;
        try {
            // The verifier is carried in the accessToken field of Authentication, hence
            // getAccessToken as the third argument; on FlickrException or IOException access stays
            // null, and onOAuthDone receives null.
            access = oAuthInterface.getAccessToken(
                    mAuthentication.getOauthToken(),
                    mAuthentication.getTokenSecret(),
                    mAuthentication.getAccessToken());
        } catch (FlickrException | IOException e) {
            e.printStackTrace();
        }
        return access;
    }

    @Override
    protected void onPostExecute(final OAuth response) {
        mFlickrFragment.onOAuthDone(response, mAuthentication, mInitial);
    }
}
