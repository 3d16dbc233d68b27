package eu.seldevex.photoprints.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.HistoryActivity;
import eu.seldevex.photoprints.fragments.ImageFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog that shows the details of a folder in the history
 */

public class HistoryDetailsDialog extends DialogFragment {
    //Log cat
    public static final String TAG = HistoryDetailsDialog.class.getSimpleName();

    //Elements from layout
    private ViewPager mViewPager;
    private Button mBtnCancel;
    private Button mBtnAddToBasket;

    //Declare a class for the images
    private ImageAdapter mImageAdapter;
    private ImageFragment mImageFragment;

    /**
     * Images shown in the pager, indexed by page position.
     */
    private ArrayList<Uri> mListImageUris;

    //Store the position
    private int mPosition;
    private HistoryActivity mActivity;

    public HistoryDetailsDialog() {
        mListImageUris = new ArrayList<>();
    }

    /**
     * NewInstance of the class
     * @param listSelected is the list which contains the uris
     * @param position is the position of the image that was selected in the history
     */
    public static HistoryDetailsDialog newInstance(ArrayList<Uri> listSelected, int position, HistoryActivity activity) {
        HistoryDetailsDialog detailsDialogFragment = new HistoryDetailsDialog();
        detailsDialogFragment.mListImageUris = listSelected;
        detailsDialogFragment.mPosition = position;
        detailsDialogFragment.mActivity = activity;

        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("Uris", listSelected);
        detailsDialogFragment.setArguments(arguments);

        return detailsDialogFragment;
    }

    private void checkImage() {
        //List for deleted Uris
        ArrayList<Uri> deletedUris = new ArrayList<>();

        //For every uri
        for (Uri uri : mListImageUris) {
            //Create a new file with the location
            File file = new File(uri.getPath());

            //If the location doesn't exists
            if (!file.exists()) {
                //Add the uri to delete list
                deletedUris.add(uri);
            }
        }
        //Remove all uris which don't exist anymore from the list
        mListImageUris.removeAll(deletedUris);
    }

    /** Region handling viewpager */

    /**
     * Initialize the view pager
     */
    private void initViewPager() {
        // The child fragment manager is used because the pages are fragments nested inside this
        // dialog fragment.
        mImageAdapter = new ImageAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mImageAdapter);

        mViewPager.invalidate(); //Invalidate viewPager to sure data set changes
        mViewPager.setAdapter(mImageAdapter);
    }

    /**
     * Class which loads all the images
     */
    private class ImageAdapter extends FragmentStatePagerAdapter {

        ImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Holds only the most recently created page, which need not be the one on screen,
            // since the pager also creates neighbouring pages.
            mImageFragment = ImageFragment.newInstance(mListImageUris.get(position), getActivity(), position, true);
            return mImageFragment;
        }

        @Override
        public int getCount() {
            // The page count follows the list, so the list must be final before the adapter is
            // attached.
            return mListImageUris.size();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the history activity know the dialog is gone, whether it closed by Cancel, by Add
        // to basket or from outside.
        mActivity.onRemoveDialog();
    }

    //On create view
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_history_details, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Initialize the elements from the layout
        mViewPager = (ViewPager) view.findViewById(R.id.history_view_pager);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnAddToBasket = (Button) view.findViewById(R.id.btn_add_to_basket);

        mBtnAddToBasket.setClickable(false);

        // A dialog the system recreates has only its activity and its arguments
        mActivity = (HistoryActivity) getActivity();
        //Check whether the images exist
        mListImageUris = mActivity.checkImages(getArguments().<Uri>getParcelableArrayList("Uris"));
        //Initialize the viewpager
        initViewPager();

        //On click listeners for the buttons
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mBtnAddToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the checked list together with the original selection position.
                mActivity.onDetailsAdd(mListImageUris, mPosition);
                dismiss();
            }
        });
        return view;
    }
}
