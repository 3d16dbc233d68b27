/*
 * Tracks submission of an order's images, one page per image, and then lets the user browse the
 * outcome. The activity reports each result through onSuccess or onFail, and finally calls
 * onFinish. During submission, a custom pager steps through the images and its indicator selection
 * is copied into mPosition, which onFail records as failed. onFinish replaces it with a second
 * pager where the indicator colour shows whether the selected image succeeded. It also colours the
 * status bar: success when every image was submitted, failure when none were, and the dark primary
 * colour for a mix. The one button offers cancellation through a dialog until onFinish, and after
 * that it leaves the screen.
 */
package eu.seldevex.photoprints.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ConfirmationActivity;
import eu.seldevex.photoprints.classes.CustomViewPager;
import eu.seldevex.photoprints.models.Order;

import java.util.ArrayList;

public class ConfirmationFragment extends Fragment {

    public static final String TAG = ConfirmationActivity.class.getSimpleName();
    /**
     * Index of the page currently selected, kept by whichever indicator listener is active. onFail
     * stores it and initPager advances from it.
     */
    private int mPosition;
    private AlertDialog mDialog;
    private ViewPager mViewPager;
    private CustomViewPager mCustomViewPager;
    private ImageFragment mImageFragment;
    private ImageAdapter mImageAdapter;
    private CirclePageIndicator mCirclePageIndicator;
    private boolean mFinish;
    private Button mBtnFinish;
    private ProgressBar mProgressBar;
    private Order mOrder;
    /**
     * Count of images reported as submitted, compared with mQueue, the total image count, to
     * choose the final colours.
     */
    private int mSubmitted;
    private ConfirmationActivity mActivity;
    private TextView mStatusBar;
    private int mQueue;
    /**
     * Whether the most recent reported result was a failure. onFinish uses it for the indicator
     * colour of the first page it shows.
     */
    private boolean mFailed;
    /**
     * Page positions of the images reported as failed, in the order they were reported.
     */
    private ArrayList<Integer> mListFailed = new ArrayList<>();

    public ConfirmationFragment() {
        // Required empty public constructor
    }

    /**
     * mOrder and mActivity are set only here, and onCreateView reads mOrder at once, so the
     * fragment is expected to come from this method.
     */
    public static ConfirmationFragment newInstance(Order order, ConfirmationActivity activity) {
        ConfirmationFragment confirmationFragment = new ConfirmationFragment();
        confirmationFragment.mOrder = order;
        confirmationFragment.mActivity = activity;
        return confirmationFragment;
    }

    /**
     * On later calls the pager advances. After a failure it moves to the page after the selected
     * one. After a success it moves to the page after the images reported so far, successes and
     * failures. For example, two successes and one failure move it to page 3, the fourth image.
     */
    private void initPager(boolean initial, boolean fail) {
        if (initial) {
            mImageAdapter = new ImageAdapter(getChildFragmentManager());
            mCustomViewPager.setAdapter(mImageAdapter);
            mCustomViewPager.invalidate();
            mCustomViewPager.setAdapter(mImageAdapter);
        } else {
            if (fail) {
                mCustomViewPager.setCurrentItem(mPosition + 1, true);
            } else {
                mCustomViewPager.setCurrentItem(mSubmitted + mListFailed.size(), true);
            }
        }
    }

    /**
     * A new adapter over the same images, so the final pager builds its own ImageFragment pages.
     */
    private void initFinalPager() {
        mImageAdapter = new ImageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mImageAdapter);
    }

    private void setFinalViewPagerPosition() {
        mCirclePageIndicator.setViewPager(mViewPager);
        // Opens the final view on the last image. For three images that is page 2.
        mViewPager.setCurrentItem(mOrder.getListImageUris().size() - 1);
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                mPosition = position;
                // Colour the indicator by whether the selected page failed to submit
                if (mSubmitted != 0) {
                    for (int i:mListFailed) {
                        // indexOf followed by get returns the element i itself, so this compares
                        // the position with each failed position.
                        if (position == mListFailed.get(mListFailed.indexOf(i))) {
                            mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorFailed));
                            return;
                        }
                    }
                    mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorSuccess));
                    return;
                }
                mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorFailed));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void onSuccess() {
        // Counting the success before updating the text makes the status read, for example, 1 of 3
        // after the first image.
        mSubmitted++;
        mFailed = false;
        mStatusBar.setText(String.valueOf(mSubmitted) + " " + getString(R.string.of) + " " + mQueue + " " +
                getString(R.string.been_submitted));
        initPager(false, false);
    }

    public void onFail() {
        // The failure is recorded against the page shown now, so mPosition must still point at the
        // image that failed when this is called.
        mListFailed.add(mPosition);
        Log.d(TAG, mListFailed.toString());
        mFailed = true;
        initPager(false, true);
    }

    public void onFinish() {
        mFinish = true;
        initFinalPager();
        setFinalViewPagerPosition();
        // The page-change listener fires only on a later page change, so the opening page's colour
        // is set here.
        if (mFailed)
            mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorFailed));
        else
            mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorSuccess));
        if (mSubmitted == mQueue) {
            // A single image leaves only one page. It is given the colour that matches the overall
            // outcome.
            if (mQueue == 1) {
                mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorSuccess));
            }
            final int colorFrom = Color.WHITE;
            final int colorTo = ContextCompat.getColor(getContext(), R.color.colorSuccess);
            final int duration = 750;
            // ObjectAnimator drives the status bar's backgroundColor property, and ArgbEvaluator
            // blends each colour channel from white to the target over 750 ms.
            ObjectAnimator.ofObject(mStatusBar, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo)
                    .setDuration(duration).start();
            mStatusBar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        } else if (mSubmitted == 0) {
            if (mQueue == 1) {
                mCirclePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.colorFailed));
            }
            final int colorFrom = Color.WHITE;
            final int colorTo = ContextCompat.getColor(getContext(), R.color.colorFailed);
            final int duration = 750;
            ObjectAnimator.ofObject(mStatusBar, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo)
                    .setDuration(duration).start();
            mStatusBar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        } else {
            final int colorFrom = Color.WHITE;
            final int colorTo = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
            final int duration = 750;
            ObjectAnimator.ofObject(mStatusBar, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo)
                    .setDuration(duration).start();
        }
        mProgressBar.setVisibility(View.GONE);
        // The submission pager is hidden and the browsing pager shown in its place.
        mCustomViewPager.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
        // A cancel dialog left open would otherwise still be able to cancel and close after
        // everything has finished.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // From here on, a click takes the mFinish branch of the listener and goes back.
        mBtnFinish.setText(R.string.finish);
        mBtnFinish.setClickable(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        mCustomViewPager = (CustomViewPager) view.findViewById(R.id.view_pager);
        mCustomViewPager.setScrollDuration(4.0);
        mViewPager = (ViewPager) view.findViewById(R.id.final_view_pager);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mBtnFinish = (Button) view.findViewById(R.id.btn_action);
        mBtnFinish.setClickable(false);
        mStatusBar = (TextView) view.findViewById(R.id.status_bar);
        mSubmitted = 0;
        // The total comes from the order's image list. The status starts as 0 of that total.
        mQueue = mOrder.getListImageUris().size();
        mStatusBar.setText(String.valueOf(mSubmitted) + " " + getString(R.string.of) + " " + mQueue + " " +
                getString(R.string.been_submitted));
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circle_page_indicator);
        // With initial set to true, the fail flag is not used. This only attaches the adapter to
        // the submission pager.
        initPager(true, true);
        mPosition = 0;
        // The indicator follows the submission pager, and its listener keeps mPosition current as
        // initPager moves the pager.
        mCirclePageIndicator.setViewPager(mCustomViewPager);
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before onFinish, a click asks for confirmation. The message depends on whether
                // the order is a transfer.
                if (mFinish) {
                    getActivity().onBackPressed();
                } else {
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(getContext());
                    alertadd.setTitle(R.string.notice);
                    if (mOrder.isTransfer()) {
                        alertadd.setMessage(R.string.proceed_to_cancel);
                    } else {
                        alertadd.setMessage(R.string.cancel_print);
                    }
                    // The dialog cannot be dismissed by tapping outside it, so the user has to
                    // pick one of its two buttons.
                    alertadd.setCancelable(false);
                    alertadd.setNegativeButton(getResources().getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertadd.setPositiveButton(getResources().getString(R.string.proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Proceeding asks the activity to cancel, returns RESULT_CANCELED with
                            // the order's image list under the key Order, and closes the activity.
                            mActivity.cancelTransaction();
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("Order", mOrder.getListImageUris());
                            getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
                            getActivity().finish();
                        }
                    });
                    mDialog = alertadd.show();
                }
            }
        });
        return view;
    }

    /**
     * Serves one page per image of the order, and both pagers use it.
     */
    private class ImageAdapter extends FragmentStatePagerAdapter {

        ImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new ImageFragment is created each time the pager asks for a page. mImageFragment
            // keeps only the most recently created one.
            mImageFragment = ImageFragment.newInstance(mOrder.getListImageUris().get(position),
                    getActivity(), position, true);
            return mImageFragment;
        }

        @Override
        public int getCount() {
            return mOrder.getListImageUris().size();
        }
    }
}
