/*
 * Starts the Instagram login by building the authorization URL, showing it in an OAuthDialog and
 * passing the returned code on to GetInstagramAccessTokenService. doInBackground only builds the
 * fixed URL. onPostExecute creates a listener and opens the dialog only when the fragment is
 * selected. When the dialog completes, the login view is hidden and oAuthCallBack splits the reply
 * to start the token exchange. Dialog errors go to the fragment's onLoginError together with the
 * progress dialog.
 */
package eu.seldevex.photoprints.services.instagram;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.dialogs.OAuthDialog;
import eu.seldevex.photoprints.fragments.InstagramFragment;

public class OAuthInstagramService extends AsyncTask<Void, Integer, String> {
    public static final String TAG = OAuthInstagramService.class.getSimpleName();
    /**
     * Not shown or dismissed here; it is only passed to onLoginError.
     */
    private ProgressDialog mProgressDialog;
    private InstagramFragment mInstagramFragment;
    /**
     * Holding the activity in an AsyncTask triggers the static-field-leak lint warning, which is
     * suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private ShareActivity mContext;

    public OAuthInstagramService(ShareActivity context, ProgressDialog progressDialog, InstagramFragment instagramFragment) {
        mInstagramFragment = instagramFragment;
        mProgressDialog = progressDialog;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Requests a code response for touch display with the likes, comments and relationships
     * scopes.
     */
    protected String doInBackground(Void... arg0) {
        String response;
        try {
            response = "https://api.instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&"
                    + "redirect_uri=http://redirect.example/en-us/&response_type=code&display=touch"
                    + "&scope=likes+comments+relationships";
        } catch (Exception e) {
            mInstagramFragment.onLoginError(mProgressDialog);
            response = "Error: " + e.getMessage();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {

        // on success hide the login and exchange the returned code, on error report a login error
        OAuthDialog.OAuthDialogListener listener = new OAuthDialog.OAuthDialogListener() {
            @Override
            public void onComplete(String response) {
                mInstagramFragment.hideLogin();
                oAuthCallBack(response);
            }

            @Override
            public void onError(String error) {
                mInstagramFragment.onLoginError(mProgressDialog);

            }
        };

        // If the fragment is not selected, the URL is discarded and no login starts.
        if (mInstagramFragment.isSelected()) {
            Toast.makeText(mContext, R.string.ig_init, Toast.LENGTH_SHORT).show();
            OAuthDialog dialog = new OAuthDialog(mInstagramFragment.getActivity(), response,
                    listener);
            dialog.show();
        }
    }

    /**
     * Only a reply containing exactly one '=' is used; for example "code=abc" splits to
     * ["code","abc"] and "abc" becomes the code, while any other form starts nothing.
     */
    public void oAuthCallBack(String response) {
        String[] result = response.split("=");
        if (result != null && result.length == 2) {
            String authToken = result[1];
            // A new task is created for each login because an AsyncTask instance can run only
            // once.
            new GetInstagramAccessTokenService(mInstagramFragment).execute(authToken);
        }
    }

}
