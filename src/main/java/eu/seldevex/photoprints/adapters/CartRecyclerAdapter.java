/*
 * Shows the basket's media items as swipeable rows in a RecyclerView. The adapter keeps the
 * activity's own list reference and reads it by position, so item count and bindings follow
 * whatever that list holds when the view is refreshed. Each row loads its thumbnail from the media
 * path with Glide, shows title and creation time, and sends its delete button back to the
 * activity's onDelete with the row index. The public swipe manager records each bound row so the
 * swipe library can track which rows are open.
 */
package eu.seldevex.photoprints.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.BasketActivity;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

public class CartRecyclerAdapter extends RecyclerSwipeAdapter<CartRecyclerAdapter.ViewHolder> {
    public static final String TAG = CartRecyclerAdapter.class.getSimpleName();
    /**
     * Tracks open and closed swipe rows for this adapter; onBindViewHolder feeds it through
     * bindView, and it finds each row's swipe view through getSwipeLayoutResourceId.
     */
    public SwipeItemRecyclerMangerImpl swipeItemRecyclerManger = new SwipeItemRecyclerMangerImpl(this);
    private BasketActivity mActivity;
    private ArrayList<Media> mListBasket;
    private View mView;

    public CartRecyclerAdapter(BasketActivity activity, ArrayList<Media> listCartItems) {
        mActivity = activity;
        mListBasket = listCartItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        mView = LayoutInflater.from(context).inflate(R.layout.item_cart_row, parent, false);
        return new CartRecyclerAdapter.ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Media media = mListBasket.get(position);
        LinearLayout container = holder.container;
        ImageView thumbnail = holder.thumbnail;
        TextView lblTitle = holder.lblTitle;
        TextView lblTime = holder.lblTime;
        Button btnDelete = holder.btnDelete;
        // findViewById returns null when the row layout lacks an id, so each view is filled only
        // when present.
        if (thumbnail != null) {
            Glide.with(mActivity).load(media.getPath()).into(thumbnail);
        }
        if (lblTitle != null) {
            lblTitle.setText(media.getTitle());
        }
        if (lblTime != null) {
            lblTime.setText(media.getCreatedTime());
        }
        if (btnDelete != null) {
            // The listener keeps the position passed at bind time, so onDelete gets the index this
            // row had when it was last bound.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.onDelete(position);
                }
            });
        }
        swipeItemRecyclerManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mListBasket.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // The same id is returned whatever the index, so the swipe library finds the swipe layout
        // in each inflated item_cart_row view.
        return R.id.swipe_layout;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public ImageView thumbnail;
        public TextView lblTitle;
        public TextView lblTime;
        public Button btnDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container_cart_item);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            lblTitle = itemView.findViewById(R.id.lbl_title);
            lblTime = itemView.findViewById(R.id.lbl_time);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
