/*
 * Shows one image from a Uri with Glide and, unless removal is disabled, lets a long press ask the
 * user to confirm removing it. Confirming hands the removal to the host activity, and it has an
 * effect only if that host is a ShareActivity, PrintActivity or TransferActivity. The Uri,
 * position and disable flag travel in the arguments Bundle and are read back in onCreateView,
 * which also marks the instance as retained.
 */
package eu.seldevex.photoprints.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.PrintActivity;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.activities.TransferActivity;

public class ImageFragment extends Fragment
{
    public static final String TAG = ImageFragment.class.getSimpleName();

    private ShareActivity mShareActivity;
    private PrintActivity mPrintActivity;
    private TransferActivity mTransferActivity;

    private ImageView mImageView;

    private Uri mImageUri;
    private Activity mActivity;
    private int mImagePosition;
    private boolean mDisableRemove;

    /**
     * Picks the host by its runtime type and calls that activity's own onRemove, also keeping the
     * cast activity in the matching typed field; a host of any other type makes this do nothing.
     */
    private void onRemove()
    {
        if (mActivity instanceof ShareActivity)
        {
            mShareActivity = (ShareActivity) mActivity;
            mShareActivity.onRemove();
        }
        else if (mActivity instanceof PrintActivity)
        {
            mPrintActivity = (PrintActivity) mActivity;
            mPrintActivity.onRemove();
        }
        else if (mActivity instanceof TransferActivity)
        {
            mTransferActivity = (TransferActivity) mActivity;
            mTransferActivity.onRemove();
        }
    }

    private void showRemovePhotoDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        // Not cancelable, so the dialog closes only through one of its two buttons, not by the
        // back key or a tap outside it.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.remove_item);

        dialog.setMessage(R.string.proceed_removal);

        dialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onRemove();

                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The values go in the arguments, so a fragment the system rebuilds with the empty constructor
     * still has them; onCreateView reads them back.
     */
    public static ImageFragment newInstance(Uri imageUri, Activity activity, int position, boolean disableRemove)
    {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("imageUri", imageUri);
        args.putInt("position", position);
        args.putBoolean("disableRemove", disableRemove);
        fragment.setArguments(args);
        fragment.mActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        // The activity showing this view, which a retained instance outlives
        mActivity = getActivity();
        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance, which always sets the arguments.
        mImageUri = getArguments().getParcelable("imageUri");
        mImagePosition = getArguments().getInt("position");
        mDisableRemove = getArguments().getBoolean("disableRemove");

        // Keeps this instance across configuration changes.
        setRetainInstance(true);

        mImageView = (ImageView) view.findViewById(R.id.image_view);

        mImageView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Returning false leaves the long press unconsumed and opens no dialog; returning
                // true consumes it once the confirmation dialog is shown.
                if (mDisableRemove)
                    return false;
                else
                {
                    showRemovePhotoDialog();
                    return true;
                }
            }
        });

        // With a null Uri no Glide load starts, and the ImageView keeps whatever the layout gives
        // it.
        if (mImageUri != null)
            Glide.with(getContext()).load(mImageUri).into(mImageView);

        return view;
    }
}
