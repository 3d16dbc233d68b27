/*
 * Loads the Flickr profile of the user named in the given Authentication on a background thread,
 * using a client that FlickrUtil signs with its OAuth token and secret. Errors from the call are
 * printed and leave the result null. onPostExecute maps null to onError and any user to onSuccess,
 * passing null as the media list.
 */
package eu.seldevex.photoprints.services.flickr;

import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.people.User;

import eu.seldevex.photoprints.listeners.FlickrListener;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.utils.FlickrUtil;

import java.io.IOException;

import org.json.JSONException;

public class GetFlickrAccountService extends AsyncTask<String, String, User>
{
    public final static String TAG = GetFlickrAccountService.class.getSimpleName();

    private FlickrListener mListener;
    private Authentication mAuthentication;

    public GetFlickrAccountService(FlickrListener listener, Authentication auth) {
        mListener = listener;
        mAuthentication = auth;
    }

    @Override
    protected User doInBackground(String... params)
    {
        Log.d(TAG, mAuthentication.getUserId());
        Flickr flickr = FlickrUtil.getInstance().getFlickrAuth(
                mAuthentication.getOauthToken(),
                mAuthentication.getTokenSecret());
        User user = null;

        try {
            user = flickr.getPeopleInterface().getInfo(mAuthentication.getUserId());
        } catch (IOException | JSONException | FlickrException e) {
            e.printStackTrace();
        }

        return user;
    }

    @Override
    protected void onPostExecute(User user)
    {
        // The null check is the only error signal, since the caught exceptions are not passed on
        // to the listener.
        if(user != null)
            mListener.onSuccess(null, user);
        else
            mListener.onError();
    }
}
