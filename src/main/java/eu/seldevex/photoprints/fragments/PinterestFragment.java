/*
 * Shows a grid of Media items under an account-info header, with a spinner, a no-images label, an
 * error label and a floating add-to-basket button that scales in and out. refreshData sets the
 * mRefresh flag and switches to the loading state. loadImages ends that state by attaching a new
 * grid adapter over mListMedia, and onFail ends it by emptying the list and showing the error with
 * a default avatar. Both show a "Refreshed" toast once per refresh, and only while ShareActivity
 * marks this fragment as selected. Methods that touch views need onCreateView to have run first,
 * because that is where the view fields are found.
 */
package eu.seldevex.photoprints.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.PinterestGridAdapter;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public class PinterestFragment extends Fragment
{
    public static final String TAG = PinterestFragment.class.getSimpleName();

    /**
     * Milliseconds, used for both the scale animations and the translation animation of the
     * add-to-basket button.
     */
    private static final int FAB_ANIMATION_DURATION = 200;

    private ShareActivity mShareActivity;

    private ArrayList<Media> mListMedia = new ArrayList<>();
    private ArrayList<String> mListImagePaths = new ArrayList<>();

    private Button mBtnLogin;
    private Button mBtnLogout;
    private CircleImageView mImageView;
    private TextView mLblUserName;
    private LinearLayout mContainerAccountInfo;
    private GridView mGridView;
    private View mDividerTop;
    private PinterestGridAdapter mAdapter;
    private TextView mLblPlaceholderMessage;
    private boolean mRefresh;
    private TextView mLblError;
    private String mUserName;
    private String mProfilePicture;
    private ProgressDialog mProgressDialog;
    private WifiManager mWifiManager;
    private TextView mLblNoImages;
    private ProgressBar mProgress;
    private FloatingActionButton mBtnAddToCart;

    public static PinterestFragment newInstance(ShareActivity activity)
    {
        PinterestFragment fragment = new PinterestFragment();
        fragment.mShareActivity = activity;
        return fragment;
    }

    public void clearGrid()
    {
        hide();

        if (mAdapter != null)
            mAdapter.clear();
        mAdapter = new PinterestGridAdapter(this, getContext(), R.layout.item_pinterest_grid, mListMedia);
        mGridView.setAdapter(mAdapter);
    }

    public boolean getRefresh()
    {
        return mRefresh;
    }

    public boolean isGridVisible()
    {
        return mGridView.getVisibility() == View.VISIBLE;
    }

    public void refreshData()
    {
        mRefresh = true;

        mProgress.setVisibility(View.VISIBLE);
        mLblNoImages.setVisibility(View.GONE);
        mGridView.setVisibility(View.GONE);
    }

    private void loadImages()
    {
        // getContext() is null while the fragment is detached, so the whole update is skipped
        // then, because the adapter and the toast both need a Context.
        if (getContext() != null)
        {
            mLblNoImages.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            // Each call attaches a newly built adapter over mListMedia rather than notifying the
            // existing one.
            mAdapter = new PinterestGridAdapter(this, getContext(), R.layout.item_pinterest_grid, mListMedia);
            mGridView.setAdapter(mAdapter);
            mContainerAccountInfo.setVisibility(View.VISIBLE);
            mDividerTop.setVisibility(View.VISIBLE);
            mLblError.setVisibility(View.GONE);

            if (mRefresh)
            {
                // The toast shows only when ShareActivity's selected fragment equals this class's
                // TAG, but the flag is cleared either way, so a refresh gets at most one toast.
                if (ShareActivity.mSelectedFragment.equals(TAG))
                    Toast.makeText(getContext(), "Refreshed", Toast.LENGTH_SHORT).show();
                mRefresh = false;
            }
        }
    }

    public void performClick()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);

        dialog.setMessage("Add to Basket?");

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });

        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });

        dialog.show();
    }

    private void onFail()
    {
        mProgress.setVisibility(View.GONE);

        // As in loadImages, a pending refresh is closed here, with a toast only when this fragment
        // is the selected one.
        if (mRefresh)
        {
            if (ShareActivity.mSelectedFragment.equals(TAG))
                Toast.makeText(getContext(), "Refreshed", Toast.LENGTH_SHORT).show();
            mRefresh = false;
        }

        mListMedia.clear();
        mGridView.setVisibility(View.GONE);
        mDividerTop.setVisibility(View.VISIBLE);
        mContainerAccountInfo.setVisibility(View.VISIBLE);
        mLblError.setVisibility(View.VISIBLE);
        // The person icon serves both as the image and as its placeholder; fit and centerCrop size
        // it to the avatar view.
        Picasso.with(getContext()).load(R.drawable.ic_person_black_24dp).placeholder(R.drawable.ic_person_black_24dp).fit().centerCrop().into(mImageView);
    }

    public void hide()
    {
        // Only a button that is currently visible animates, but visibility becomes GONE in every
        // case, so repeated calls animate once.
        if (mBtnAddToCart.getVisibility() == View.VISIBLE)
        {
            // The absolute pivot is the button's pivot shifted by its current translation, so the
            // shrink centres on where the button is drawn.
            float pivotX = mBtnAddToCart.getPivotX() + mBtnAddToCart.getTranslationX();
            float pivotY = mBtnAddToCart.getPivotY() + mBtnAddToCart.getTranslationY();
            Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, pivotX, pivotY);
            anim.setDuration(FAB_ANIMATION_DURATION);
            anim.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(anim);
        }
        mBtnAddToCart.setVisibility(View.GONE);
    }

    /**
     * The field takes the caller's list object itself, and every path in it is written to the
     * debug log.
     */
    public void addToList(ArrayList<String> listImagePaths)
    {
        Log.d(TAG, listImagePaths.toString());

        mListImagePaths = listImagePaths;
    }

    public void show()
    {
        // Shows the button at its resting place: any current translation animates back to zero.
        show(0f, 0f);
    }

    private void show(float translationX, float translationY)
    {
        setTranslation(translationX, translationY);

        if (mBtnAddToCart.getVisibility() != View.VISIBLE)
        {
            Animation anim;
            float pivotX = mBtnAddToCart.getPivotX() + translationX;
            float pivotY = mBtnAddToCart.getPivotY() + translationY;
            // An absolute pivot is used only when both coordinates are non-zero. For example,
            // pivot (28, 28) with no translation scales about (28, 28), while pivot (28, 0) falls
            // back to scaling about the button's own centre.
            if (pivotX != 0f && pivotY != 0f)
                anim = new ScaleAnimation(0f, 1f, 0f, 1f, pivotX, pivotY);
            else
                anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            anim.setDuration(FAB_ANIMATION_DURATION);
            anim.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(anim);
        }
        mBtnAddToCart.setVisibility(View.VISIBLE);
    }

    private void setTranslation(float translationX, float translationY)
    {
        // A ViewPropertyAnimator starts by itself on the next frame, so no start call is needed;
        // it uses the same duration and interpolator as the scale animations.
        mBtnAddToCart.animate().setInterpolator(getInterpolator()).setDuration(FAB_ANIMATION_DURATION).translationX(translationX)
                .translationY(translationY);
    }

    private Interpolator getInterpolator()
    {
        // Loaded from the Context on each call, so the fragment must be attached when an animation
        // is built.
        return AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pinterest, container, false);
        // hide, show, refreshData, clearGrid and isGridVisible use these fields without null
        // checks, so they need these lookups to have run.
        mImageView = view.findViewById(R.id.image_view_thumbnail);
        mContainerAccountInfo = view.findViewById(R.id.container_account_info);
        mGridView = view.findViewById(R.id.grid_view);
        mDividerTop = view.findViewById(R.id.divider_top);
        mLblError = view.findViewById(R.id.lbl_error);
        mLblNoImages = view.findViewById(R.id.lbl_no_photos);
        mProgress = view.findViewById(R.id.progress);
        mBtnAddToCart = view.findViewById(R.id.btn_add_to_basket);
        return view;
    }
}
