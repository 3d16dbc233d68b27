package eu.seldevex.photoprints.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import net.protyposis.android.mediaplayer.MediaSource;

import java.io.File;
import java.io.IOException;

public class VideoUtil {
    public static final String TAG = VideoUtil.class.getSimpleName();

    public interface MediaSourceAsyncCallbackHandler {
        void onMediaSourceLoaded(MediaSource mediaSource);
        void onException(Exception e);
    }

    /**
     * Builds the MediaSource on a background thread and answers on the main thread; it must be
     * called from the main thread. A uri without a scheme is a file path. A local video (file or
     * content) must open for reading, or onException gets the error; a network URL is taken as
     * it is.
     */
    public static void uriToMediaSourceAsync(Context context, Uri uri, MediaSourceAsyncCallbackHandler callbackHandler) {
        new MediaSourceTask(context, callbackHandler).execute(uri);
    }

    private static class MediaSourceTask extends AsyncTask<Uri, Void, MediaSource> {
        /**
         * Kept only until the task ends, for its content resolver.
         */
        @SuppressLint("StaticFieldLeak")
        private Context mContext;
        private MediaSourceAsyncCallbackHandler mCallbackHandler;
        private Exception mException;

        MediaSourceTask(Context context, MediaSourceAsyncCallbackHandler callbackHandler) {
            mContext = context;
            mCallbackHandler = callbackHandler;
        }

        @Override
        protected MediaSource doInBackground(Uri... params) {
            Uri uri = params[0];
            if (uri.getScheme() == null) {
                uri = Uri.fromFile(new File(uri.getPath()));
            }
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                    || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try {
                    mContext.getContentResolver().openInputStream(uri).close();
                } catch (IOException e) {
                    mException = e;
                    return null;
                }
            }
            return new MediaSource(uri);
        }

        @Override
        protected void onPostExecute(MediaSource mediaSource) {
            if (mException != null) {
                mCallbackHandler.onException(mException);
            } else {
                mCallbackHandler.onMediaSourceLoaded(mediaSource);
            }
        }
    }
}
