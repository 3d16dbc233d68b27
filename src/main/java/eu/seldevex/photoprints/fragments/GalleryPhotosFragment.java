package eu.seldevex.photoprints.fragments;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.GalleryRecyclerAdapter;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.services.local.GetPhotoAlbumsService;

import java.util.ArrayList;

/**
 * Lists the device's photo albums in a vertical RecyclerView, or shows the error container with
 * the "no photos" text when the loaded list is empty.
 */
public class GalleryPhotosFragment extends Fragment
{
    public static final String TAG = GalleryPhotosFragment.class.getSimpleName();

    private ShareActivity mActivity;

    private LinearLayout mContainerError;
    private TextView mLblNoPhotos;
    private ProgressBar mProgress;
    private RecyclerView mRecyclerViewAlbums;

    private ArrayList<Media> mListMedia = new ArrayList<>();

    /**
     * Static so that refreshGrid can reach it without an instance. It is replaced each time an
     * initial load, or a later one while none is attached, returns at least one item.
     */
    @SuppressLint("StaticFieldLeak")
    public static GalleryRecyclerAdapter mAdapter;

    /**
     * The activity is kept in this field, not in the arguments Bundle; an instance the framework
     * recreates from saved state takes it in onCreateView.
     */
    public static GalleryPhotosFragment newInstance(ShareActivity activity)
    {
        GalleryPhotosFragment fragment = new GalleryPhotosFragment();
        fragment.mActivity = activity;
        return fragment;
    }

    /**
     * Needs mAdapter to be set, which means an initial load with at least one item has already
     * finished.
     */
    public static ArrayList<String> refreshGrid(String bucketName)
    {
        return mAdapter.getAlbumPhotos(bucketName);
    }

    public void refreshAlbums()
    {
        getAlbums(false);
    }

    /**
     * The initial load shows the spinner and builds a new adapter in the callback. Later loads
     * reuse the existing adapter once one is attached.
     */
    private void getAlbums(boolean initial)
    {
        if (initial)
            mProgress.setVisibility(View.VISIBLE);

        (new GetPhotoAlbumsService(mActivity, this, initial)).execute();
    }


    /**
     * Called back by GetPhotoAlbumsService. The list is refilled in place rather than reassigned,
     * because the adapter holds this same list object and notifyDataSetChanged relies on that.
     */
    public void onGetPhotoAlbums(boolean initial, ArrayList<Media> listMedia)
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
                LinearLayoutManager manager = new LinearLayoutManager(getContext());
                mRecyclerViewAlbums.setLayoutManager(manager);
                mRecyclerViewAlbums.setAdapter(mAdapter);
            }
            else
            {
                // Set by the load that attached the adapter.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            mRecyclerViewAlbums.setVisibility(View.GONE);
            mContainerError.setVisibility(View.VISIBLE);
            mLblNoPhotos.setText(R.string.no_photos);
        }
    }

    private boolean mPause;

    @Override
    public void onResume()
    {
        super.onResume();

        // mPause is set only in onPause, so the first resume after creation does not start a
        // second load beside the one from onCreateView.
        if (mPause)
        {
            mPause = false;

            refreshAlbums();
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

        mLblNoPhotos = (TextView) view.findViewById(R.id.lbl_none);
        mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);

        mRecyclerViewAlbums = (RecyclerView) view.findViewById(R.id.recycler_view_albums);
        mContainerError = (LinearLayout) view.findViewById(R.id.container_error);

        // Loads only on a fresh creation. After a restore from saved state, no load is started
        // here.
        if (savedInstanceState == null)
            getAlbums(true);

        return view;
    }
}
