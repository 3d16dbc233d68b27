/*
 * Builds Flickr API clients through one instance that is created on the first getInstance call and
 * then reused. getFlickr makes a new client with the built-in key, secret and REST transport on
 * every call. getFlickrAuth reuses getFlickr and puts an OAuth token and secret into the context
 * returned by RequestContext.getRequestContext(), so the credentials travel with that context
 * rather than with the returned client.
 */
package eu.seldevex.photoprints.utils;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import javax.xml.parsers.ParserConfigurationException;

public class FlickrUtil {
    public static final String TAG = FlickrUtil.class.getSimpleName();
    private static FlickrUtil instance = null;

    private FlickrUtil() {
    }

    public static FlickrUtil getInstance() {
        if (instance == null) {
            instance = new FlickrUtil();
        }
        return instance;
    }

    public Flickr getFlickr() {
        Flickr flickr = null;
        try {
            flickr = new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_SHARED_SECRET", new REST());
        } catch (ParserConfigurationException e) {
            // If the parser setup fails, the trace is printed and null is returned, and
            // getFlickrAuth passes that null on.
            e.printStackTrace();
        }
        return flickr;
    }

    public Flickr getFlickrAuth(String token, String secret) {
        Flickr f = getFlickr();
        RequestContext requestContext = RequestContext.getRequestContext();
        OAuth auth = new OAuth();
        auth.setToken(new OAuthToken(token, secret));
        requestContext.setOAuth(auth);
        return f;
    }
}
