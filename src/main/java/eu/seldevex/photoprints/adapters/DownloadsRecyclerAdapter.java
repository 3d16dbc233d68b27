/*
 * Shows downloaded media as swipeable rows, each with a thumbnail, title, creation time and two
 * actions that report back to the owning activity by row index. Delete calls the activity's
 * onDelete straight away. Add first shows a non-cancelable yes/no dialog, and only a yes calls
 * onAddToBasket and closes that row's swipe. The adapter reads the activity's list in place and
 * keeps the most recent dialog so the activity can close it through dismissDialog.
 */
package eu.seldevex.photoprints.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.DownloadsActivity;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public class DownloadsRecyclerAdapter extends RecyclerSwipeAdapter<DownloadsRecyclerAdapter.ViewHolder> {
    public static final String TAG = DownloadsRecyclerAdapter.class.getSimpleName();
    /**
     * Swipe state for the rows: onBindViewHolder registers each row with bindView, and the add
     * dialog calls closeItem to fold a row back after it is added.
     */
    public SwipeItemRecyclerMangerImpl swipeItemRecyclerManger = new SwipeItemRecyclerMangerImpl(this);
    /**
     * Only the latest dialog is kept, because each showAddToBasketDialog call overwrites this
     * field.
     */
    private AlertDialog mDialog;
    private DownloadsActivity mContext;
    private ArrayList<Media> mListMedia;
    private View mView;

    public DownloadsRecyclerAdapter(DownloadsActivity context, ArrayList<Media> listMedia) {
        mContext = context;
        mListMedia = listMedia;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        mView = LayoutInflater.from(context).inflate(R.layout.item_downloads_row, parent, false);
        return new ViewHolder(mView);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Media media = mListMedia.get(position);
        ImageView thumbnail = holder.thumbnail;
        TextView lblTitle = holder.lblTitle;
        TextView lblTime = holder.lblTime;
        Button btnAdd = holder.btnAdd;
        Button btnDelete = holder.btnDelete;
        // Views missing from the row layout are null after findViewById, so each one is filled or
        // wired only when present.
        if (thumbnail != null) {
            Glide.with(mContext).load(media.getPath()).into(thumbnail);
        }
        if (lblTitle != null) {
            lblTitle.setText(media.getTitle());
        }
        if (lblTime != null) {
            lblTime.setText(media.getCreatedTime());
        }
        // The add and delete listeners both capture the bind-time position, so the activity
        // receives the index the row had when it was bound.
        if (btnAdd != null) {
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddToBasketDialog(position);
                }
            });
        }
        if (btnDelete != null) {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.onDelete(position);
                }
            });
        }

        // Registers the row with the swipe manager under this position so the swipe library can
        // track its open or closed state as views are recycled.
        swipeItemRecyclerManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mListMedia.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe_layout;
    }

    private void showAddToBasketDialog(final int position) {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(mContext);
        // Because the dialog is not cancelable, back or an outside tap cannot close it, so it ends
        // only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.string_add_item);
        dialog.setMessage(R.string.string_add_selected_item);
        dialog.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On yes the dialog is dismissed first. Then the activity adds the item at the
                // captured position, and the swiped row is closed so its actions are hidden again.
                dialogInterface.dismiss();
                mContext.onAddToBasket(position);
                swipeItemRecyclerManger.closeItem(position);
            }
        });
        mDialog = dialog.show();
    }

    /**
     * Does nothing when no dialog has been shown yet; otherwise it dismisses the latest one, even
     * if a button has already closed it.
     */
    public void dismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView lblTitle;
        public TextView lblTime;
        public Button btnAdd;
        public Button btnDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            lblTitle = itemView.findViewById(R.id.lbl_title);
            lblTime = itemView.findViewById(R.id.lbl_time);
            btnAdd = itemView.findViewById(R.id.btn_add_to_basket);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }

}
