/*
 * Turns a list of Dropbox file paths into Media items for images and mp4 videos on a background
 * thread. For each path it fetches metadata and takes the extension from the lower-cased path. For
 * accepted types it requests a temporary link, which becomes both the path and the data of the
 * Media. A failure on any path aborts the whole run: the exception is kept and sent to onError,
 * otherwise the collected list goes to onComplete.
 */
package eu.seldevex.photoprints.services.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetMetadataBuilder;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.Metadata;

import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public class GetDropboxMediaService extends AsyncTask<Void, Void, ArrayList<Media>> {

    public interface Callback {
        void onComplete(ArrayList<Media> listMedia);
        void onError(Exception e);
    }

    public final static String TAG = GetDropboxMediaService.class.getSimpleName();

    private final Callback mCallback;
    private final DbxClientV2 mClient;
    private ArrayList<String> mListFilePaths = new ArrayList<>();
    private ArrayList<Metadata> mListMetadata = new ArrayList<>();
    private ArrayList<GetTemporaryLinkResult> mListTempLinks = new ArrayList<>();
    private Exception mException;

    public GetDropboxMediaService(DbxClientV2 client, Callback callback, ArrayList<String> listFilePaths) {
        mClient = client;
        mCallback = callback;
        mListFilePaths = listFilePaths;
    }

    @Override
    protected ArrayList<Media> doInBackground(Void... params) {
        try {
            ArrayList<Media> listMedia = new ArrayList<>();
            for (String filePath : mListFilePaths) {
                GetMetadataBuilder builder = mClient.files()
                        .getMetadataBuilder(filePath);

                Metadata metadata = builder.withIncludeMediaInfo(true)
                        .start();

                // Splits the lower-cased path on dots and takes the last piece, e.g.
                // "/trip/beach.photo.jpg" gives "jpg"; a path without a dot yields the whole path,
                // which matches none of the accepted extensions.
                String[] filenameArray = metadata.getPathLower().split("\\.");
                String extension = filenameArray[filenameArray.length-1];

                // Only these four extensions produce a Media; other files are skipped without
                // error, so the result can be shorter than the input list.
                if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg") || extension.equals("mp4")) {
                    GetTemporaryLinkResult tempLink = mClient.files()
                            .getTemporaryLink(filePath);

                    Media media = new Media();
                    media.setPath(tempLink.getLink());

                    if (extension.equals("mp4")) {
                        media.setVideo(true);
                    }

                    media.setData(tempLink.getLink());

                    listMedia.add(media);
                }

            }
            return listMedia;
        } catch (Exception e) {
            mException = e;
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Media> listMedia) {
        super.onPostExecute(listMedia);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(listMedia);
        }
    }
}
