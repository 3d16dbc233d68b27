/*
 * Shows the order's images in a swipeable pager and lets the user edit or crop the selected one on
 * a fresh copy. Edit or Crop first resolves the current image file, creates the copy in mFile and
 * copies the image into it, then launches either an external ACTION_EDIT app or the UCrop screen.
 * An edit result leads to a dialog that adds the copy as a new item or puts it in place of the
 * current one, while a non-OK result deletes the copy. The host PrintActivity owns the order,
 * meaning its URI lists and selected position, and every change to it here is followed by
 * initPager so the pages match the lists.
 */
package eu.seldevex.photoprints.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.yalantis.ucrop.UCrop;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.PrintActivity;
import eu.seldevex.photoprints.activities.ShareActivity;

import java.io.File;
import java.io.IOException;

/**
 * Edit fragment
 */
public class EditFragment extends Fragment {

    public static final String TAG = EditFragment.class.getSimpleName();
    /**
     * Request code that lets onActivityResult recognise the return from the external editor.
     */
    private final int CODE_EDIT = 112;
    private ViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;
    /**
     * Source file of the image being edited, set by fetchCurrentFile before each edit or crop.
     */
    private File mCurrentPhotoFile;
    /**
     * Copy that the editor or cropper writes to; created by addFile, and the file that the dialog
     * buttons add, put in place or delete, so those paths need it set first.
     */
    private File mFile;
    private ImageAdapter mImageAdapter;
    private Button mBtnEditPhoto;
    private Button mBtnCropPhoto;
    private PrintActivity mActivity;

    //Image fragment
    private ImageFragment mImageFragment;

    /**
     * New instance
     */
    public static EditFragment newInstance(PrintActivity activity) {
        EditFragment editFragment = new EditFragment();
        // onCreateView sets mActivity again for a fragment the system rebuilds with the empty
        // constructor.
        editFragment.mActivity = activity;

        return editFragment;
    }

    /**
     * Init pager
     */
    private void initPager() {
        // A new adapter makes the pager drop its cached pages and rebuild every one from the
        // current URI list, and the indicator is told to redraw its dots for the new count.
        mImageAdapter = new ImageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mImageAdapter);
        mViewPager.invalidate();
        mCirclePageIndicator.notifyDataSetChanged();
        mViewPager.setAdapter(mImageAdapter);
    }

    private void onNew() {
        // Inserts the copy right after the selected image and moves to it; with position 2 the
        // copy lands at index 3 and the pager shows page 3, whose selection the indicator's
        // listener then writes back to the order.
        mActivity.addItem(mActivity.getOrder().getPosition() + 1, Uri.fromFile(mFile));
        initPager();
        mViewPager.setCurrentItem(mActivity.getOrder().getPosition() + 1);
    }

    private void onOverwrite(){
        // Calls removeItem, then inserts the copy at the order's position index and shows that
        // page, so the copy takes the current image's place in the list.
        mActivity.removeItem();
        mActivity.addItem(mActivity.getOrder().getPosition(), Uri.fromFile(mFile));
        initPager();
        mViewPager.setCurrentItem(mActivity.getOrder().getPosition());
    }

    public void showOverwriteDialog(Uri uri) {
        // The dialog is not cancelable, so it closes only through one of its buttons, each of
        // which decides what happens to the copy.
        final Dialog dialog = new Dialog(getActivity());

        //required for the custom layout
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // setContentView comes after requestFeature, since a window feature cannot be requested
        // once content has been added.
        dialog.setContentView(R.layout.diaog_overwrite_image);
        dialog.setCancelable(false);

        Button btnNew = (Button) dialog.findViewById(R.id.btn_new);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        TextView overwriteMessage = (TextView) dialog.findViewById(R.id.overwrite_message);

        // At the image limit only overwriting is offered
        if(mActivity.getOrder().getListImageUris().size() != ShareActivity.BASKET_LIMIT) {

            btnNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNew();
                    dialog.dismiss();
                }
            });

        } else {
            overwriteMessage.setText(getString(R.string.lbl_override_message_limit));

            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the limit, Cancel discards the copy, so nothing is added or replaced.
                    mActivity.removeFile(mFile.getPath());
                    dialog.cancel();
                }
            });

            btnNew.setVisibility(View.GONE);

        }

        Button btnOverwrite = (Button) dialog.findViewById(R.id.btn_overwrite);
        // Overwrite is wired in both branches, so at the limit the user can still replace the
        // current image.
        btnOverwrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOverwrite();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Overriding activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, whatever the request code, deletes the copy made for
        // this edit.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CODE_EDIT) {

                // Without returned data no dialog opens and the copy is neither added nor deleted.
                Uri image = data == null ? null : data.getData();

                if (image != null) {
                    // An editor that saved its work to another file returns that file, whose
                    // content then becomes the copy.
                    String path = mActivity.retrievePath(image);
                    if (path != null && !path.equals(mFile.getPath())) {
                        try {
                            mActivity.startCopyFile(new File(path), mFile);
                        } catch (IOException e) {
                            // A failed copy is only logged; the dialog still opens and offers
                            // mFile as it is.
                            e.printStackTrace();
                        }
                    }
                    showOverwriteDialog(image);
                }

            }
        } else {

            mActivity.removeFile(mFile.getPath());

        }
    }

    /**
     * Update pager
     */
    private void updatePager() {
        // Used after an unavailable photo is dropped; when that empties the list, the host's
        // onFinish is called.
        initPager();

        if(mActivity.getOrder().getListImageUris().size() == 0){
            mActivity.onFinish();
        }
    }

    /**
     * Fetch current file
     */
    private void fetchCurrentFile() {
        if (mActivity.retrievePath(mActivity.getOrder().getListImageUris().get(mActivity.getOrder().getPosition())) == null) {
            mCurrentPhotoFile = new File(mActivity.getOrder().getListImageUris().get(mActivity.getOrder().getPosition()).getPath());
        } else {
            mCurrentPhotoFile = new File(mActivity.retrievePath(mActivity.getOrder().getListImageUris().get(mActivity.getOrder().getPosition())));
        }
    }

    /**
     * Add file
     */
    private boolean addFile() {
        try {
            // Returns false only when the copy file cannot be created; a failed copy below is
            // logged and the method still returns true.
            mFile = mActivity.createFile("WPS Print", null, true, true);
        } catch (IOException e) {
            // Error occurred while creating the File
            e.printStackTrace();
            return false;
        }

        // Add picture to the gallery
        mActivity.startGalleryAddImage(mFile);

        // Copy/Overwrite the newly created path
        try {
            mActivity.startCopyFile(mCurrentPhotoFile, mFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Start edit intent
     */
    private void startEditIntent() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // The editor gets a content URI plus read and write permission, so it can open the file
        // and save its work to it.
        intent.setDataAndType(mActivity.startGetImageContentUri(getActivity(), mFile), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with CODE_EDIT.
        startActivityForResult(intent, CODE_EDIT);
    }

    private void startCropIntent() {

        // Crops the selected image's URI, not the copy made by addFile, into mFile, with the
        // order's aspect ratio fixed.
        UCrop.Options options = new UCrop.Options();
        options.setToolbarTitle(getString(R.string.crop_photo));
        options.setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

        // Started with the host activity and UCrop.REQUEST_CROP, so the crop result goes to the
        // activity's onActivityResult rather than to this fragment's.
        UCrop.of(mActivity.getOrder().getListImageUris().get(mActivity.getOrder().getPosition()), Uri.fromFile(mFile))
                .withOptions(options)
                .withAspectRatio(mActivity.getOrder().getAspectX(), mActivity.getOrder().getAspectY())
                .start(getActivity(), UCrop.REQUEST_CROP);
    }

    /**
     * Start photo intent
     *
     * @param isEdit Determines if to edit or crop file
     */
    private void startPhotoIntent(boolean isEdit) {
        // Order matters: fetchCurrentFile sets the source that addFile copies, and addFile sets
        // the mFile that both intents write to.
        fetchCurrentFile();

        if (!mCurrentPhotoFile.exists()) {

            // A missing source file drops the selected item from the order instead of editing it.
            mActivity.removeItem();

            Toast.makeText(getContext(), "Unavailable photo", Toast.LENGTH_SHORT).show();
            updatePager();

        } else {

            // Add file to be edited; without it there is nothing to edit or crop
            if (!addFile()) return;

            if (isEdit) {

                // Start edit intent
                startEditIntent();

            } else {

                //Start crop intent
                startCropIntent();

            }
        }
    }

    /**
     * Overriding on create view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivity is read from the host here so a fragment rebuilt by the system also has it.
        View rootView = inflater.inflate(R.layout.fragment_edit, container, false);
        mActivity = (PrintActivity) getActivity();
        getActivity().setTitle(getString(R.string.title_edit));

        Button btnPrevious = (Button) rootView.findViewById(R.id.btn_previous);
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        mBtnEditPhoto = (Button) rootView.findViewById(R.id.btn_edit_photo);
        mBtnCropPhoto = (Button) rootView.findViewById(R.id.btn_crop_photo);

        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mCirclePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator);

        // The adapter is set before the indicator is attached, since
        // CirclePageIndicator.setViewPager requires a pager that already has one.
        initPager();
        mCirclePageIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mActivity.getOrder().getPosition());
        // The listener goes on the indicator, which takes over the pager's page-change callbacks
        // and forwards them; each selected page becomes the order's position, which edit, crop and
        // remove read.
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mActivity.getOrder().setPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mBtnEditPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(true);
            }
        });

        mBtnCropPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(false);
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onPrevious();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onPrint();
            }
        });

        return rootView;
    }

    public void onRemoveFile() {
        // Deletes the current copy in mFile, for callers outside this fragment.
        mActivity.removeFile(mFile.getPath());
    }

    public void onRemove() {
        // Deletes the file at the selected index of the temp URI list before the item is removed,
        // then resets selection to the first page.
        mActivity.onRemoveFile(mActivity.getOrder().getListTempImageUris().get(mActivity.getOrder().getPosition()).getPath());
        mActivity.removeItem();

        mActivity.getOrder().setPosition(0);
        initPager();

        // An empty list ends the flow through the host's onFinish.
        if(mActivity.getOrder().getListImageUris().size() == 0){
            mActivity.onFinish();
        }
    }

    public void updateAdapter() {
        // Lets the host rebuild the pages after it changes the URI lists.
        initPager();
    }

    /**
     * Image Adapter
     */
    private class ImageAdapter extends FragmentStatePagerAdapter {

        /**
         * Image adapter
         */
        ImageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Get item
         */
        @Override
        public Fragment getItem(int position) {
            // Each page is a new ImageFragment for the URI at that index; mImageFragment keeps
            // whichever page was built last.
            mImageFragment = ImageFragment.newInstance(mActivity.getOrder().getListImageUris().get(position), getActivity(), position, false);

            return mImageFragment;
        }

        /**
         * Get count
         */
        @Override
        public int getCount() {
            // The count is read live from the order, so a rebuilt adapter matches the list's
            // current size.
            return mActivity.getOrder().getListImageUris().size();
        }
    }

}
