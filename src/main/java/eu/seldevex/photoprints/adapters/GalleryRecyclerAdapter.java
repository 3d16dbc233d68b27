/*
 * Shows one row per media album in a RecyclerView. Each row gets a Glide-loaded thumbnail, the
 * album's bucket name and a singular or plural count label. The constructor used decides photo or
 * video mode, because only the video constructor sets mVideosFragment, and both the click and
 * count logic test that field for null. Tapping a row queries MediaStore for the files in that
 * bucket, newest first. It then starts GalleryActivity for a result with those paths and the
 * bucket name, plus either a remaining basket limit for photos or the fragment's order and basket
 * list for videos.
 */
package eu.seldevex.photoprints.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.GalleryActivity;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.fragments.GalleryPhotosFragment;
import eu.seldevex.photoprints.fragments.GalleryVideosFragment;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.util.ArrayList;

public class GalleryRecyclerAdapter extends RecyclerView.Adapter<GalleryRecyclerAdapter.ViewHolder>
{
    public static final String TAG = GalleryRecyclerAdapter.class.getSimpleName();

    private ShareActivity mActivity;
    private GalleryPhotosFragment mImagesFragment;
    private GalleryVideosFragment mVideosFragment;
    private Bitmap mBitmap;
    private View mView;
    private Context mContext;
    private int mLayoutResource;
    /**
     * One Media per row. The constructors keep the caller's list reference, and getItemCount reads
     * its size directly.
     */
    private ArrayList<Media> mListMedia;

    private ArrayList<Media> mListBasket;
    private Order mOrder;

    /**
     * Both fragment fields stay null here, so this adapter runs in photo mode.
     */
    public GalleryRecyclerAdapter(ShareActivity activity, Context context, ArrayList<Media> listMedia)
    {
        this.mActivity  = activity;
        this.mContext   = context;
        this.mListMedia   = listMedia;
    }

    /**
     * mVideosFragment stays null, so clicks query images and counts use photo labels.
     */
    public GalleryRecyclerAdapter(GalleryPhotosFragment fragment, ShareActivity activity, Context context, ArrayList<Media> listMedia)
    {
        this.mImagesFragment  = fragment;
        this.mActivity  = activity;
        this.mContext   = context;
        this.mListMedia   = listMedia;
    }

    /**
     * Setting mVideosFragment switches clicks to video queries and counts to video labels. Its
     * order and basket list are read at click time.
     */
    public GalleryRecyclerAdapter(GalleryVideosFragment fragment, ShareActivity activity, Context context, ArrayList<Media> listMedia)
    {
        this.mVideosFragment    = fragment;
        this.mActivity          = activity;
        this.mContext           = context;
        this.mListMedia         = listMedia;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself.
        mView           = LayoutInflater.from(context).inflate(R.layout.item_gallery_album, parent, false);

        return new ViewHolder(mView);
    }

    /**
     * Returns DATA paths of external images in the named bucket, ordered by DATE_TAKEN descending.
     * Any exception is printed and swallowed, so the caller gets an empty or partial list, never
     * null.
     */
    public ArrayList<String> getAlbumPhotos(String bucketName)
    {
        ArrayList<String> listImages = new ArrayList<String>();
        Cursor cursor = null;

        try
        {
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN;
            // The bucket name is bound to the "?" placeholder, so names containing quotes need no
            // escaping.
            String searchParams  = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +" = ?";

            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, //Which columns to return
                    searchParams,       // Only files of this album
                    new String[]{bucketName},           // selection args
                    orderBy +" DESC");     // Ordering

            // An empty result makes moveToFirst false and the list stays empty. A null cursor
            // throws here and lands in the catch.
            if (cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                do
                {
                    String path = cursor.getString(columnIndex);
                    // The match is a lowercase substring test, not a suffix test.
                    // "/DCIM/IMG_1.JPG" is kept, "clip.gif" is skipped.
                    if (path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg") || path.toLowerCase().contains(".png"))
                        listImages.add(path);
                }
                while (cursor.moveToNext());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after success or an exception, so the cursor is closed either way.
            if (cursor != null)
                cursor.close();
        }

        return listImages;
    }


    /**
     * Same query as getAlbumPhotos but against the video table, keeping only paths containing
     * ".mp4".
     */
    public ArrayList<String> getAlbumVideos(String bucketName)
    {
        ArrayList<String> listVideos    = new ArrayList<String>();
        Cursor cursor = null;

        try
        {
            final String orderBy = MediaStore.Video.Media.DATE_TAKEN;
            String searchParams  = MediaStore.Video.Media.BUCKET_DISPLAY_NAME +" = ?";

            cursor = mContext.getContentResolver ().query (MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, //Which columns to return
                    searchParams,       // Only files of this album
                    new String[]{bucketName},           // selection args
                    orderBy +" DESC");     // Ordering

            if (cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                do
                {
                    String path = cursor.getString(columnIndex);

                    if (path.toLowerCase().contains(".mp4"))
                        listVideos.add(path);
                }
                while (cursor.moveToNext());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return listVideos;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Final so the listener built below refers to this row's album. Each bind replaces the
        // row's previous listener.
        final Media media   = mListMedia.get(position);

        LinearLayout container  = holder.container;
        ImageView thumbnail = holder.thumbnail;

        TextView lblName    = holder.lblName;
        TextView lblCount   = holder.lblCount;

        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A null video fragment means photo mode.
                if (mVideosFragment == null)
                {
                    // MediaStore is queried up to three times per click: here twice and once more
                    // for the extra. An empty album starts nothing.
                    if (getAlbumPhotos(media.getBucketName()) != null && getAlbumPhotos(media.getBucketName()).size() != 0)
                    {
                        Intent intent = new Intent(mContext, GalleryActivity.class);
                        // Remaining basket room. If BASKET_LIMIT were 10 and the basket held 3
                        // items, "Limit" would be 7.
                        intent.putExtra("Limit", ShareActivity.BASKET_LIMIT - mActivity.getBasketList().size());
                        intent.putStringArrayListExtra("Images", getAlbumPhotos(media.getBucketName()));
                        intent.putExtra("Bucket Name", media.getBucketName());
                        // The result goes to the activity's onActivityResult with CODE_SELECTION,
                        // not to this adapter.
                        mActivity.startActivityForResult(intent, ShareActivity.CODE_SELECTION);
                    }
                }
                else
                {
                    if (getAlbumVideos(media.getBucketName()) != null && getAlbumVideos(media.getBucketName()).size() != 0)
                    {
                        Intent intent   = new Intent(mContext, GalleryActivity.class);

                        intent.putStringArrayListExtra("Images", getAlbumVideos(media.getBucketName()));
                        intent.putExtra("Order", mVideosFragment.getOrder());

                        Bundle bundle = new Bundle();
                        // The basket list travels as a Serializable under "Basket List" in an
                        // extra Bundle merged into the intent.
                        bundle.putSerializable("Basket List", mVideosFragment.getBasketList());

                        intent.putExtras(bundle);

                        // "Is Video" marks this launch as the video path for the receiving
                        // activity.
                        intent.putExtra("Is Video", true);
                        intent.putExtra("Bucket Name", media.getBucketName());
                        mActivity.startActivityForResult(intent, ShareActivity.CODE_SELECTION);
                    }
                }
            }
        });

        // Glide loads the thumbnail asynchronously from the album's media path.
        if (thumbnail != null)
            Glide.with(mContext).load(media.getData()).into(thumbnail);

        if (lblName != null)
            lblName.setText(media.getBucketName());

        if (lblCount != null)
        {
            // Images
            if (mVideosFragment == null)
            {
                // Only a count of exactly 1 uses the singular string. A count of 1 gives "1 " plus
                // photo_lower, while 0 or 5 use photos_lower.
                if (media.getCount() == 1)
                    lblCount.setText(media.getCount() +" " + mContext.getResources().getString(R.string.photo_lower));
                else
                    lblCount.setText(media.getCount() +" " + mContext.getResources().getString(R.string.photos_lower));
            }
            //Videos
            else
            {
                // Same singular/plural choice with the video strings.
                if (media.getCount() == 1)
                    lblCount.setText(media.getCount() +" "+ mContext.getString(R.string.video_lower));
                else
                    lblCount.setText(media.getCount() +" "+ mContext.getString(R.string.videos_lower));
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // One row per entry in mListMedia.
        return mListMedia.size ();
    }

    /**
     * Looks up the row's views once per inflation so binding does not repeat findViewById.
     * thumbnail and both labels are null-checked in onBindViewHolder, but container is used
     * unchecked.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout container;
        public ImageView thumbnail;
        public TextView lblName, lblCount;

        public ViewHolder(View v)
        {
            super(v);

            container   = (LinearLayout) v.findViewById(R.id.container_album_item);
            thumbnail   = (ImageView) v.findViewById(R.id.thumbnail);
            lblName     = (TextView) v.findViewById(R.id.lbl_title);
            lblCount    = (TextView) v.findViewById(R.id.lbl_count);
        }
    }
}
