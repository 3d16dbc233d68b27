/*
 * Callback for a Flickr load, carrying the loaded media and user, or reporting failure.
 */
package eu.seldevex.photoprints.listeners;

import com.googlecode.flickrjandroid.people.User;

import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public interface FlickrListener {
    void onSuccess(ArrayList<Media> images, User user);
    void onError();
}
