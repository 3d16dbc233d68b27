/*
 * Lists the device's video albums in a vertical RecyclerView and provides a Picasso handler that
 * turns "video" URIs into thumbnails. onCreateView starts the first load through
 * GetVideoAlbumsService. The service reports back through onGetVideoAlbums, which switches between
 * the list and an error panel and either builds a new adapter or refreshes the attached one. After
 * the fragment has been paused, the next onResume starts a non-initial load. The adapter sits in a
 * static field so that refreshGrid can ask it for one album's videos without an instance.
 */
package eu.seldevex.photoprints.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.GalleryRecyclerAdapter;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;
import eu.seldevex.photoprints.services.local.GetVideoAlbumsService;

import java.io.IOException;
import java.util.ArrayList;

public class GalleryVideosFragment extends Fragment
{
    public static final String TAG = GalleryVideosFragment.class.getSimpleName();

    private ShareActivity mActivity;
    private Order mOrder;
    private ArrayList<Media> mListBasket;

    private LinearLayout mContainerError;
    private TextView mLblNoVideos;
    private ProgressBar mProgress;
    private RecyclerView mRecyclerViewAlbums;

    /**
     * Picasso request handler that makes a thumbnail from a local video file; as an inner class it
     * can only be built through a GalleryVideosFragment instance.
     */
    public class VideoRequestHandler extends RequestHandler
    {
        public String SCHEME_VIDEO = "video";

        @Override
        public boolean canHandleRequest(Request data)
        {
            // Only URIs whose scheme is exactly "video" are accepted; equals is called on the
            // constant, so a URI with no scheme (null) is simply refused.
            String scheme = data.uri.getScheme();
            return (SCHEME_VIDEO.equals(scheme));
        }

        @Override
        public Result load(Request data, int arg1) throws IOException
        {
            // The URI path is used as a file path: for "video:/storage/clip.mp4" the scheme is
            // "video" and the path passed here is "/storage/clip.mp4".
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            return new Result(bm, Picasso.LoadedFrom.DISK);
        }
    }

    /**
     * onGetVideoAlbums clears and refills this list instead of replacing it, so the list object
     * given to each adapter built here stays the fragment's current list.
     */
    private ArrayList<Media> mListMedia = new ArrayList<>();

    /**
     * Set in onCreateView when there is no saved state, and replaced by each load that builds an
     * adapter; refreshGrid needs it to be set before it is called.
     */
    @SuppressLint("StaticFieldLeak")
    public static GalleryRecyclerAdapter mAdapter;

    /**
     * The activity is kept only in a field; an instance recreated from saved state takes it in
     * onCreateView.
     */
    public static GalleryVideosFragment newInstance(ShareActivity activity, Order order, ArrayList<Media> listBasket)
    {
        GalleryVideosFragment fragment = new GalleryVideosFragment();
        fragment.mActivity = activity;
        fragment.mOrder = order;
        fragment.mListBasket = listBasket;
        return fragment;
    }

    public static ArrayList<String> refreshGrid(String bucketName)
    {
        return mAdapter.getAlbumVideos(bucketName);
    }

    public void refreshAlbums()
    {
        getAlbums(false);
    }

    /**
     * Only the initial load shows the spinner, while a refresh keeps the current list on screen.
     * The flag goes through the service and comes back in onGetVideoAlbums.
     */
    private void getAlbums(boolean initial)
    {
        if (initial)
            mProgress.setVisibility(View.VISIBLE);

        (new GetVideoAlbumsService(mActivity, this, initial)).execute();
    }

    /**
     * Both getters read the host activity's current values, not the order and basket stored by
     * newInstance.
     */
    public Order getOrder()
    {
        return mActivity.getOrder();
    }

    public ArrayList<Media> getBasketList()
    {
        return mActivity.getBasketList();
    }

    public void onGetVideoAlbums(boolean initial, ArrayList<Media> listMedia)
    {
        mListMedia.clear();
        mListMedia.addAll(listMedia);

        mProgress.setVisibility(View.GONE);

        if (mListMedia.size() != 0)
        {
            mRecyclerViewAlbums.setVisibility(View.VISIBLE);
            mContainerError.setVisibility(View.GONE);

            // A refresh builds one too when no adapter is attached yet, as after an empty
            // initial load
            if (initial || mRecyclerViewAlbums.getAdapter() == null)
            {
                mAdapter = new GalleryRecyclerAdapter(this, mActivity, getContext(), mListMedia);
                mRecyclerViewAlbums.setLayoutManager(new LinearLayoutManager(getContext()));
                mRecyclerViewAlbums.setAdapter(mAdapter);
            }
            else
            {
                // A refresh with an adapter already attached only notifies that adapter and does
                // not build a new one.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            // On an empty result the adapter is left unchanged, so if one is already attached, a
            // later non-empty refresh only notifies it.
            mRecyclerViewAlbums.setVisibility(View.GONE);
            mContainerError.setVisibility(View.VISIBLE);
            mLblNoVideos.setText(R.string.no_videos);
        }
    }

    private boolean mPause;

    @Override
    public void onResume()
    {
        super.onResume();

        // Only onPause sets the flag, so the first resume after creation does not reload;
        // onCreateView has already started that load.
        if (mPause)
        {
            refreshAlbums();

            mPause = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mPause = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        mActivity = (ShareActivity) getActivity();

        mLblNoVideos = (TextView) view.findViewById(R.id.lbl_none);

        mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        mRecyclerViewAlbums = (RecyclerView) view.findViewById(R.id.recycler_view_albums);
        // A layout manager is set here so the RecyclerView can lay out before results arrive. A
        // non-empty result that builds the adapter sets a new one.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mRecyclerViewAlbums.setLayoutManager(manager);
        mContainerError = (LinearLayout) view.findViewById(R.id.container_error);

        if (savedInstanceState == null)
        {
            getAlbums(true);
            // This adapter wraps the list while it is still empty and is not attached to the
            // RecyclerView; a non-empty initial result builds and attaches another one.
            mAdapter = new GalleryRecyclerAdapter(this, mActivity, getContext(), mListMedia);
        }

        return view;
    }
}
