/*
 * Builds Media entries for the public items of the authenticated Flickr user off the UI thread. It
 * requests one page of the user's photos, then fetches the available sizes for each public item
 * and keeps the source URL of the small image or the site mp4. A caught error nulls the list,
 * which onPostExecute turns into onError; otherwise the list goes to onSuccess.
 */
package eu.seldevex.photoprints.services.flickr;

import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.Size;

import eu.seldevex.photoprints.listeners.FlickrListener;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.utils.FlickrUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class GetFlickrPhotosService extends AsyncTask<String, String, ArrayList<Media>>
{
    public final static String TAG = GetFlickrPhotosService.class.getSimpleName();

    private FlickrListener mListener;
    /**
     * Filled during the loop and returned as the task result; it starts empty for each instance,
     * and AsyncTask allows only one execute per instance.
     */
    private ArrayList<Media> mListMedia = new ArrayList<>();
    private Authentication mAuthentication;

    public GetFlickrPhotosService(FlickrListener listener, Authentication auth) {
        mListener = listener;
        mAuthentication = auth;
    }

    @Override
    protected ArrayList<Media> doInBackground(String... params)
    {
        Flickr flickr = FlickrUtil.getInstance().getFlickrAuth(
                mAuthentication.getOauthToken(),
                mAuthentication.getTokenSecret());

        try
        {
            Set<String> extras = new HashSet<>();
            extras.add("url_sq");
            extras.add("url_o");
            extras.add("views");
            // Arguments are user id, extra fields, 1000 per page and page 1, so at most the first
            // 1000 photos are considered.
            PhotoList photos = flickr.getPeopleInterface().getPhotos(mAuthentication.getUserId(), extras, 1000, 1);

            for (Photo photo : photos )
            {
                if(photo.isPublicFlag())
                {
                    ArrayList<Size> listSizes = (ArrayList<Size>) flickr.getPhotosInterface().getSizes(photo.getId());
                    Media media = new Media();

                    // Sizes are scanned in list order and each match overwrites the path, so if
                    // both SMALL and SITE_MP4 appear, the later one decides whether the Media is a
                    // video. If neither appears, a Media without a path is still added.
                    for(int i = 0 ; i < listSizes.size() ; i++)
                    {
                        Size size = listSizes.get(i);

                        if(size.getLabel() == Size.SMALL)
                        {
                            media.setVideo(false);
                            media.setPath(size.getSource());
                        }
                        else if(size.getLabel() == Size.SITE_MP4)
                        {
                            media.setVideo(true);
                            media.setPath(size.getSource());
                        }
                    }
                    mListMedia.add(media);
                }
            }
        }
        catch (IOException | JSONException | FlickrException e) {
            mListMedia = null;
            e.printStackTrace();
        }
        return mListMedia;
    }

    @Override
    protected void onPostExecute(final ArrayList<Media> listMedia)
    {
        if(listMedia != null)
            mListener.onSuccess(listMedia, null);
        else
            mListener.onError();
    }
}
