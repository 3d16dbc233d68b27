/*
 * Shows a grid of Media images in which tapping an image toggles whether it is selected. Each row
 * is built from item_grid, loaded by Picasso from the media path, and tinted with a check icon
 * when its position is selected. Selection is kept in two parallel lists: the selected positions
 * and their image paths. Every change hands the path list to the owning PinterestFragment, calling
 * show() when an image is selected and hide() once the last selection is removed.
 */
package eu.seldevex.photoprints.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.PinterestFragment;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public class PinterestGridAdapter extends ArrayAdapter {

    public static final String TAG = PinterestGridAdapter.class.getSimpleName();

    private PinterestFragment mFragment;
    private Context mContext;
    private int mLayoutResource;
    /**
     * Source of rows for getCount and getView; the constructor replaces this empty list with the
     * caller's list.
     */
    private ArrayList<Media> mListMedia = new ArrayList<>();
    /**
     * Paths of the selected images in tap order; the same list object is passed to the fragment
     * after every change.
     */
    private ArrayList<String> mListImagePaths = new ArrayList<>();
    /**
     * Grid positions currently selected, kept in step with mListImagePaths so both lists grow and
     * shrink together.
     */
    private ArrayList<Integer> mListSelectedPositions = new ArrayList<>();

    public PinterestGridAdapter(PinterestFragment fragment, @NonNull Context context, int resource,
                                 ArrayList<Media> listMedia) {
        // The media list is not passed to the base ArrayAdapter, so the base holds no items and
        // getCount is overridden to read mListMedia.
        super(context, resource);
        this.mFragment = fragment;
        this.mContext = context;
        this.mLayoutResource = resource;
        this.mListMedia = listMedia;
    }

    /**
     * Linear scan over the selected positions; each Integer entry is unboxed, so positions are
     * compared by value.
     */
    private boolean isSelected(int position) {
        boolean status = false;
        for (Integer i : mListSelectedPositions) {
            if (i == position) {
                status = true;
            }
        }
        return status;
    }

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // convertView is not reused, so each call builds a fresh row and ViewHolder; the context
        // must be an Activity or this cast throws.
        View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_grid, parent, false);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = row.findViewById(R.id.image_view_social);
        viewHolder.imageViewSelected = row.findViewById(R.id.image_view_selected);
        viewHolder.progressBar = row.findViewById(R.id.progress_bar);
        row.setTag(viewHolder);

        // The spinner stays visible until Picasso reports success or error.
        viewHolder.progressBar.setVisibility(View.VISIBLE);

        final Media media = mListMedia.get(position);
        // Drops any pending Picasso request aimed at this ImageView before a new load is started.
        Picasso.with(mContext).cancelRequest(viewHolder.imageView);

        // The row is rebuilt from scratch, so the tint and check icon are restored here for
        // positions selected earlier.
        if (isSelected(position)) {
            viewHolder.imageViewSelected.setImageResource(R.drawable.ic_check_white);
            viewHolder.imageView.setColorFilter(
                    ContextCompat.getColor(mContext, R.color.colorTint),
                    PorterDuff.Mode.MULTIPLY);
        }

        // fit() defers loading until the view is measured, and centerCrop fills the cell; a failed
        // load shows the image placeholder instead.
        Picasso.with(mContext).load(media.getPath()).fit().centerCrop().error(R.drawable
                .ic_image_black_24dp).into(viewHolder.imageView, new Callback() {
            @Override
            public void onSuccess() {
                viewHolder.progressBar.setVisibility(View.GONE);
                // The check icon is made visible only after a successful load; onError hides the
                // spinner only.
                viewHolder.imageViewSelected.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError() {
                viewHolder.progressBar.setVisibility(View.GONE);

            }
        });

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isSelected(position)) {
                    mListImagePaths.add(media.getPath());
                    // The updated path list goes to the fragment before the position is recorded
                    // and show() is called.
                    mFragment.addToList(mListImagePaths);
                    mListSelectedPositions.add(position);
                    mFragment.show();
                    viewHolder.imageViewSelected.setImageResource(R.drawable.ic_check_white);
                    viewHolder.imageView.setColorFilter(ContextCompat.getColor(mContext,
                            R.color.colorTint), PorterDuff.Mode.MULTIPLY);
                } else {
                    // Both removals go by index, found with indexOf: if the positions are [4, 7]
                    // and 7 is tapped, indexOf gives 1 and remove(1) leaves [4]. With duplicate
                    // paths, the first match is removed.
                    mListImagePaths.remove(mListImagePaths.indexOf(media.getPath()));
                    mListSelectedPositions.remove(mListSelectedPositions.indexOf(position));
                    // When the last selection goes, hide() runs before the now empty list is
                    // handed to the fragment.
                    if (mListImagePaths.size() == 0) {
                        mFragment.hide();
                    }
                    mFragment.addToList(mListImagePaths);
                    viewHolder.imageViewSelected.setImageResource(R.drawable.ic_check_clear);
                    viewHolder.imageView.setColorFilter(null);
                }
            }
        });


        return row;
    }

    @Override
    public int getCount() {
        return mListMedia.size();
    }

    /**
     * Holds the three views of one row; it is set as the row's tag but never read back here.
     */
    public class ViewHolder {

        ImageView imageView;
        ImageView imageViewSelected;
        ProgressBar progressBar;

    }
}
