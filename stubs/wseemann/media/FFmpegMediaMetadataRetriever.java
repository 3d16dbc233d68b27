// Stands in for wseemann.media.FFmpegMediaMetadataRetriever (FFmpegMediaMetadataRetriever 1.0.14):
// the served build loads, in a static block, a native library made for Android devices, which
// this JVM cannot load. This one hands on to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a video's duration and rotation and its frames.
 */
public class FFmpegMediaMetadataRetriever {

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    /**
     * A file path or a network URL (such as http://host/video.mp4).
     */
    public void setDataSource(String path) {
        if (Uri.parse(path).getScheme() == null) {
            mRetriever.setDataSource(path);
        } else {
            // The platform takes a URL only together with request headers.
            mRetriever.setDataSource(path, new HashMap<String, String>());
        }
    }

    public void setDataSource(Context context, Uri uri) {
        mRetriever.setDataSource(context, uri);
    }

    /**
     * Knows the keys "duration" (milliseconds) and "rotate" (degrees), as text; null for any
     * other key or a value the video lacks.
     */
    public String extractMetadata(String key) {
        switch (key) {
            case "duration":
                return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            case "rotate":
                return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            default:
                return null;
        }
    }

    /**
     * timeUs in microseconds; option is one of the MediaMetadataRetriever.OPTION_ values, which
     * the original shares.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return mRetriever.getFrameAtTime(timeUs, option);
    }

    /**
     * Frees the decoder and the data source; the retriever is not used again.
     */
    public void release() {
        try {
            mRetriever.release();
        } catch (IOException e) {
            // Declared by the platform's release only; this one throws none
        }
    }
}
