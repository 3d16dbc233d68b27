/*
 * Runs the first half of the Flickr OAuth login. On a background thread it gets a request token
 * and builds a read-permission authorization URL. On the UI thread it shows that URL in an
 * OAuthDialog if the Flickr fragment is selected. When the dialog completes, oAuthCallback parses
 * the token and verifier and starts GetFlickrTokenService with them and the saved token secret.
 */
package eu.seldevex.photoprints.services.flickr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.dialogs.OAuthDialog;
import eu.seldevex.photoprints.fragments.FlickrFragment;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.utils.FlickrUtil;

import java.net.URL;

public class OAuthFlickrService extends AsyncTask<String, String, String>
{
    public final static String TAG = OAuthFlickrService.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private FlickrFragment mFlickrFragment;
    /**
     * Saved in doInBackground because the later token exchange in oAuthCallback needs it, and the
     * request token object itself is not kept.
     */
    private String mOAuthTokenSecret;

    public OAuthFlickrService(Context context, FlickrFragment flickrFragment)
    {
        mContext = context;
        mFlickrFragment = flickrFragment;
    }

    @Override
    protected String doInBackground(String... params)
    {
        try {
            Flickr flickr = FlickrUtil.getInstance().getFlickr();

            OAuthToken oAuthToken = flickr.getOAuthInterface().getRequestToken("dnplogincallback://oauth.flickr");
            mOAuthTokenSecret = oAuthToken.getOauthTokenSecret();
            URL url = flickr.getOAuthInterface().buildAuthenticationUrl(Permission.READ, oAuthToken);

            if (!url.toString().contains("https"))
            {
                String[] urlParse = url.toString().split("://");
                return urlParse[0] + "s://" + urlParse[1];
            }

            return url.toString();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // doInBackground runs off the UI thread, so the error callback is posted to the
            // activity's UI thread; the returned "Error: " string then makes onPostExecute show
            // nothing.
            mFlickrFragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mFlickrFragment.onLoginError();
                }
            });
            return "Error: " + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String response)
    {
        // A null response or one starting with "Error" skips the dialog, and the dialog opens only
        // while the fragment reports itself selected.
        if (response != null && !response.startsWith("Error"))
        {
            OAuthDialog.OAuthDialogListener listener = new OAuthDialog.OAuthDialogListener()
            {
                @Override
                public void onComplete(String response)
                {
                    oAuthCallback(response);
                }

                @Override
                public void onError(String error)
                {
                    mFlickrFragment.onLoginError();
                }
            };
            if (mFlickrFragment.isSelected())
            {
                Toast.makeText(mContext, R.string.flickr_init, Toast.LENGTH_SHORT).show();
                OAuthDialog dlg = new OAuthDialog(mFlickrFragment.getActivity(), response, listener);
                dlg.show();
            }
        }
    }

    public void oAuthCallback(String response)
    {
        // Expects exactly two "&"-separated key=value pairs, token first and verifier second, e.g.
        // "oauth_token=abc&oauth_verifier=xyz" gives "abc" and "xyz"; any other count is ignored
        // without calling onLoginError.
        String[] data = response.split("&");

        if (data != null && data.length == 2)
        {
            String oauthToken = data[0].substring(data[0].indexOf("=") + 1);
            String oauthVerifier = data[1].substring(data[1].indexOf("=") + 1);

            mFlickrFragment.hideLogin();

            Authentication authentication = new Authentication();
            authentication.setOauthToken(oauthToken);
            authentication.setTokenSecret(mOAuthTokenSecret);
            authentication.setAccessToken(oauthVerifier);

            new GetFlickrTokenService(mFlickrFragment, true, authentication).execute();
        }
    }
}
