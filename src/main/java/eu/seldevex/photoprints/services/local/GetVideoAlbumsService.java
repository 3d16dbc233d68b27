package eu.seldevex.photoprints.services.local;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.fragments.GalleryVideosFragment;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

/**
 * Lists video albums for the gallery: one Media per named bucket that holds at least one MP4. The
 * result goes to the fragment on the UI thread.
 */
public class GetVideoAlbumsService extends AsyncTask<String, String, ArrayList<Media>> {

    public static final String TAG = GetVideoAlbumsService.class.getSimpleName();

    /**
     * The task keeps the activity for its whole run because both queries use its content resolver.
     */
    @SuppressLint("StaticFieldLeak")
    private ShareActivity mContext;

    public GalleryVideosFragment mFragment;

    private boolean mInitial;

    public GetVideoAlbumsService(ShareActivity context, GalleryVideosFragment fragment, boolean initial) {

        mContext = context;
        mFragment = fragment;
        mInitial = initial;

    }

    public ArrayList<Media> mListMedia;

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // This runs on the UI thread before doInBackground, so the background loop always has a
        // list to add to.
        mListMedia = new ArrayList<Media>();

    }

    /**
     * Returns the paths of MP4 videos whose bucket display name equals bucket, newest taken first.
     * Returns an empty list when nothing matches.
     */
    public ArrayList<String> getAlbumVideos (final String bucket) {

        // Used to store videos from albums
        ArrayList<String> listVideos = new ArrayList<>();

        Cursor cursor = null;

        try {

            // Set the order by criteria
            final String orderBy = MediaStore.Video.Media.DATE_TAKEN;

            // Set the selection arguments
            final String searchParams = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";

            // Make the query.
            cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, searchParams, new String[]{bucket}, orderBy + " DESC");

            // Proceed only if the album has any entries
            if(cursor.moveToFirst()) {

                // Retrieve video location
                final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                // Retrieve list of album videos.
                do {

                    final String data = cursor.getString(dataColumn);

                    // This is a case-insensitive substring test, so ".mp4" anywhere in the path
                    // counts, not only at the end.
                    if (data.toLowerCase().contains(".mp4")) {

                        listVideos.add(data);

                    }

                } while (cursor.moveToNext());

            }

        } catch (Exception e) {

            // A thrown exception, such as a row with a null path, ends the scan, and the paths
            // gathered so far are returned.
            e.printStackTrace();

        } finally {

            if (cursor != null)
                cursor.close();

        }

        // Return videos list
        return listVideos;

    }

    /**
     * The provider wraps the selection in parentheses, so it reads WHERE (1) GROUP BY 1,(2),
     * grouping rows by bucket id and display name. MAX(datetaken) DESC lists the album with the
     * newest video first.
     */
    @Override
    protected ArrayList<Media> doInBackground(String... strings) {

        // Set projection
        final String[] PROJECTION_BUCKET = {MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};

        // Set groupby; the selection closes early so the rows are grouped by bucket
        final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";

        // Set order by
        final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

        // Set media
        final Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Query the albums
        final Cursor cursorVideo = mContext.getContentResolver().query(videos, PROJECTION_BUCKET, BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);

        // Proceed only if the cursor has any rows
        if (cursorVideo.moveToFirst()) {

            // Retrieve name, date, video and album id
            final int bucketColumn = cursorVideo.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            final int dateColumn = cursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            final int dataColumn = cursorVideo.getColumnIndex(MediaStore.Video.Media.DATA);

            final int bucketIdColumn = cursorVideo.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);

            do {

                // Retrieve name, date, video and album id
                final String bucketName = cursorVideo.getString(bucketColumn);
                final String date = cursorVideo.getString(dateColumn);
                cursorVideo.getString(dataColumn);
                final int id = cursorVideo.getInt(bucketIdColumn);

                // Skip unnamed and empty albums.
                if (bucketName != null && bucketName.length() > 0 && getAlbumVideos(bucketName).size() != 0) {

                    // Define an object
                    Media media = new Media();

                    // Set the file's details
                    media.setBucketId(id);
                    media.setBucketName(bucketName);
                    media.setCreatedTime(date);
                    // Index 0 is the newest matching video because of the DATE_TAKEN DESC order.
                    media.setData(getAlbumVideos(bucketName).get(0));
                    // The count includes only MP4 files, not every video in the bucket.
                    media.setCount(getAlbumVideos(bucketName).size());

                    // Put the file in a list
                    mListMedia.add(media);

                }

            } while (cursorVideo.moveToNext());

        }

        cursorVideo.close();

        // Returns a list with all the albums
        return mListMedia;

    }

    /**
     * This runs on the UI thread. mInitial is passed back unchanged from the constructor.
     */
    @Override
    protected void onPostExecute(ArrayList<Media> media) {

        super.onPostExecute(media);

        // call the fragment to retrieve the result
        mFragment.onGetVideoAlbums(mInitial, media);

    }

}
