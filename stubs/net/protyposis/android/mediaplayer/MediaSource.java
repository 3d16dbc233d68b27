// Stands in for MediaSource of the MediaPlayer-Extended library (net.protyposis.android.mediaplayer),
// which no Maven repository serves: here a source is just the Uri of the video.
package net.protyposis.android.mediaplayer;

import android.net.Uri;

/**
 * The video a VideoView plays. It is built by VideoUtil.uriToMediaSourceAsync.
 */
public class MediaSource {

    private final Uri mUri;

    public MediaSource(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
