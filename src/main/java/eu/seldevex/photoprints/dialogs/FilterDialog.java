package eu.seldevex.photoprints.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.DownloadsActivity;

/**
 * Dialog that filters the images in the downloads
 */

public class FilterDialog extends DialogFragment implements View.OnClickListener{
    /**Log cat*/
    public static final String TAG = FilterDialog.class.getSimpleName();

    private DownloadsActivity mContext;
    private String mFilter;

    /**
     * NewInstance of the class
     */
    public static FilterDialog newInstance(DownloadsActivity context) {
        FilterDialog filterDialog = new FilterDialog();
        // A dialog the system recreates with the default constructor takes its activity again in
        // onCreateView.
        filterDialog.mContext = context;
        return filterDialog;
    }

    //On create view
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_filter, container, false);

        mContext = (DownloadsActivity) getActivity();

        // The title bar has to be dropped before the dialog shows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Initialize the elements in the layout
        RelativeLayout allDownloads = (RelativeLayout) view.findViewById(R.id.all_downloads);
        RelativeLayout facebook = (RelativeLayout) view.findViewById(R.id.facebook);
        RelativeLayout instagram = (RelativeLayout) view.findViewById(R.id.instagram);
        RelativeLayout flickr = (RelativeLayout) view.findViewById(R.id.flickr);
        RelativeLayout tumblr = (RelativeLayout) view.findViewById(R.id.tumblr);
        RelativeLayout dropbox = (RelativeLayout) view.findViewById(R.id.dropbox);
        RelativeLayout googleDrive = (RelativeLayout) view.findViewById(R.id.google_drive);

        //Set On click listeners for the elements
        allDownloads.setOnClickListener(this);
        // Every row shares this listener. onClick passes the clicked view on, so the activity
        // tells the filters apart by view id.
        facebook.setOnClickListener(this);
        instagram.setOnClickListener(this);
        flickr.setOnClickListener(this);
        tumblr.setOnClickListener(this);
        dropbox.setOnClickListener(this);
        googleDrive.setOnClickListener(this);

        return view;
    }

    /**
     * OnClick listener for all elements
     * @param v is the button
     */
    @Override
    public void onClick(View v) {
        //Send the result to the downloads activity
        mContext.applyFilter(v);
        // One choice per opening: the dialog closes right after the filter is applied.
        dismiss();
    }
}
