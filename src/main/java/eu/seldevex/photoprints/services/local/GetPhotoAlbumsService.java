package eu.seldevex.photoprints.services.local;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.fragments.GalleryPhotosFragment;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

/**
 * Lists image albums for the gallery: one Media per named bucket that holds at least one JPEG or
 * PNG. The result goes to the fragment on the UI thread.
 */
public class GetPhotoAlbumsService extends AsyncTask<String, String, ArrayList<Media>> {

    public static final String TAG = GetPhotoAlbumsService.class.getSimpleName();

    /**
     * The task keeps the activity for its whole run because both queries use its content resolver.
     */
    @SuppressLint("StaticFieldLeak")
    private ShareActivity mContext;

    public GalleryPhotosFragment mFragment;

    private boolean mInitial;

    public GetPhotoAlbumsService(ShareActivity context, GalleryPhotosFragment fragment, boolean initial) {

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
     * Returns the paths of JPEG and PNG images whose bucket display name equals bucket, newest
     * taken first. Returns an empty list when nothing matches.
     */
    public ArrayList<String> getAlbumPhotos (final String bucket) {

        // Used to store photos from albums
        ArrayList<String> listImages = new ArrayList<>();

        Cursor cursorImages = null;

        try {

            // Set the order by criteria
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN;

            // Set the selection arguments
            final String searchParams = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";

            // Make the query.
            cursorImages = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, searchParams, new String[]{bucket}, orderBy + " DESC");

            // Proceed only if the album has any entries
            if(cursorImages.moveToFirst()) {

                // Retrieve image location
                final int dataColumn = cursorImages.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                // Retrieve list of album photos.
                do {

                    final String data = cursorImages.getString(dataColumn);

                    // This is a case-insensitive substring test, so a path matches when ".jpg",
                    // ".jpeg" or ".png" appears anywhere in it, not only at the end.
                    if (data.toLowerCase().contains(".jpg") || data.toLowerCase().contains(".jpeg") || data.toLowerCase().contains(".png")) {

                        listImages.add(data);

                    }

                } while (cursorImages.moveToNext());

            }

        } catch (Exception e) {

            // A thrown exception, such as a row with a null path, ends the scan, and the paths
            // gathered so far are returned.
            e.printStackTrace();

        } finally {

            if (cursorImages != null)
                cursorImages.close();

        }

        // Return photos list
        return listImages;

    }

    /**
     * The provider wraps the selection in parentheses, so it reads WHERE (1) GROUP BY 1,(2). That
     * groups rows by bucket id and display name. MAX(datetaken) DESC puts the album with the
     * newest photo first.
     */
    @Override
    protected ArrayList<Media> doInBackground(String... strings) {

        // Set projection
        final String[] PROJECTION_BUCKET = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

        // Set groupby; the selection closes early so the rows are grouped by bucket
        final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";

        // Set order by
        final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

        // Set media
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Query the albums
        final Cursor cursorImage = mContext.getContentResolver().query(images, PROJECTION_BUCKET, BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);

        // Proceed only if the cursor has any rows
        if (cursorImage.moveToFirst()) {

            // Retrieve name, date, image and album id
            final int bucketColumn = cursorImage.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            final int dateColumn = cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            final int dataColumn = cursorImage.getColumnIndex(MediaStore.Images.Media.DATA);

            final int bucketIdColumn = cursorImage.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);

            do {

                // Retrieve name, date, image and album id
                final String bucketName = cursorImage.getString(bucketColumn);
                final String date = cursorImage.getString(dateColumn);
                cursorImage.getString(dataColumn);
                final int id = cursorImage.getInt(bucketIdColumn);

                // Skip unnamed and empty albums.
                if (bucketName != null && bucketName.length() > 0 && getAlbumPhotos(bucketName).size() != 0) {

                    // Define an object
                    Media media = new Media();

                    // Set the file's details
                    media.setBucketId(id);
                    media.setBucketName(bucketName);
                    media.setCreatedTime(date);
                    // The album query sorts by DATE_TAKEN DESC, so index 0 is the newest matching
                    // photo and becomes the album cover.
                    media.setData(getAlbumPhotos(bucketName).get(0));
                    // The count covers only files that passed the JPEG/PNG filter, not every image
                    // in the bucket.
                    media.setCount(getAlbumPhotos(bucketName).size());

                    // Put the file in a list
                    mListMedia.add(media);

                }

            } while (cursorImage.moveToNext());

        }

        cursorImage.close();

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
        mFragment.onGetPhotoAlbums(mInitial, media);

    }

}
