/*
 * Lists the user's Facebook albums, each row showing the album name, a photo count and a cover
 * image that Glide fetches from the Graph picture endpoint. Tapping a row shows a blocking spinner
 * dialog and sends an asynchronous Graph request for that album's photos. When the response
 * arrives, the photos are parsed and passed to SelectionActivity, started for result through the
 * share activity, together with how many more items the basket can take. The click handler creates
 * the progress dialog and the request callback dismisses it, so that field is shared between them.
 */
package eu.seldevex.photoprints.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.SelectionActivity;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.fragments.FacebookFragment;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.utils.JsonUtil;

import java.util.ArrayList;

public class FacebookRecyclerAdapter extends RecyclerView.Adapter<FacebookRecyclerAdapter.AlbumViewHolder> {
    public static final String TAG = FacebookRecyclerAdapter.class.getSimpleName();
    private ShareActivity mActivity;
    private FacebookFragment mFacebookFragment;
    private Context mContext;
    private ArrayList<Media> mListMedia;
    private View mView;
    private ProgressDialog mProgressDialog;

    public FacebookRecyclerAdapter(ShareActivity activity, FacebookFragment fragment, Context context, ArrayList<Media> listMedia) {
        mActivity = activity;
        mFacebookFragment = fragment;
        mContext = context;
        mListMedia = listMedia;
    }

    /**
     * Requests the photos edge of the album id with the current access token. The callback runs
     * after executeAsync returns, and mProgressDialog must already be set, because every branch
     * dismisses it.
     */
    private void loadAlbumPhotos(Media media) {
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + media.getId() + "/photos", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A null response counts as a connection failure and gets both the activity's
                // error dialog and a toast. A response that parses to null or to no photos shows
                // only the toast.
                if (response != null) {
                    ArrayList<Media> listMedia = JsonUtil.parseFacebookAlbum(response);
                    if (listMedia == null || listMedia.size() == 0) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.lbl_network_connection_error), Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                        return;
                    }
                    Intent intent = new Intent(mContext, SelectionActivity.class);
                    intent.putExtra("Images Object List", listMedia);
                    // Limit is the room left in the basket: if BASKET_LIMIT were 20 and the basket
                    // held 5 items, SelectionActivity would get 15.
                    intent.putExtra("Limit", ShareActivity.BASKET_LIMIT - mActivity.getBasketList().size());
                    // Started from the activity rather than the adapter's context, so the result
                    // comes back to ShareActivity under CODE_SELECTION.
                    mActivity.startActivityForResult(intent, ShareActivity.CODE_SELECTION);
                    mProgressDialog.dismiss();
                } else {
                    mActivity.showConnectionErrorDialog();
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.lbl_network_connection_error), Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                }
            }
        });
        graphRequest.executeAsync();
    }

    private void loadAlbumCover(Media media, final ImageView imageView, final ProgressBar progressBar, int position) {
        // The cover URL combines the album's cover photo id with the current token. A current
        // access token must exist, since getToken is called on it directly.
        String coverUrl = "https://graph.facebook.com/" + media.getCoverPhoto() + "/picture?type=normal&access_token=" + AccessToken.getCurrentAccessToken().getToken();
        Glide.with(mContext).load(coverUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(mContext).load(R.drawable.ic_image_black_24dp).into(imageView);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                // Returning false lets Glide still set the drawable into the ImageView, so this
                // listener only hides the spinner.
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
    }

    @Override
    public FacebookRecyclerAdapter.AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        mView = LayoutInflater.from(context).inflate(R.layout.item_facebook_album, parent, false);
        return new FacebookRecyclerAdapter.AlbumViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        final Media media = mListMedia.get(position);
        LinearLayout container = holder.container;
        final ImageView thumbnail = holder.thumbnail;
        TextView lblName = holder.lblName;
        TextView lblCount = holder.lblCount;
        final ProgressBar progressBar = holder.progressBar;
        // Every bind tints the row spinner light green by MULTIPLY blending with its drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown with no title or message, then its content is replaced by a
                // light green spinner on a transparent window, so only the spinner appears. It is
                // not cancelable, so it stays until the callback in loadAlbumPhotos dismisses it.
                mProgressDialog = ProgressDialog.show(mContext, null, null);
                ProgressBar spinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
                spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorLightGreen), PorterDuff.Mode.SRC_IN);
                mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mProgressDialog.setContentView(spinner);
                mProgressDialog.setCancelable(false);
                loadAlbumPhotos(media);
            }
        });
        if (lblName != null) {
            lblName.setText(media.getName());
        }
        if (lblCount != null) {
            // Only a count of exactly one uses the singular label; any other count, 0 included,
            // uses the plural, so 1 gives "1 " plus photo_lower and 12 gives "12 " plus
            // photos_lower.
            if (media.getCount() == 1)
                lblCount.setText(media.getCount() + " " + mContext.getString(R.string.photo_lower));
            else
                lblCount.setText(media.getCount() + " " + mContext.getString(R.string.photos_lower));
        }
        // The progress bar is passed along so the cover load can hide it whether the image arrives
        // or fails.
        if (thumbnail != null) {
            loadAlbumCover(media, thumbnail, progressBar, position);
        }

    }

    @Override
    public int getItemCount() {
        return mListMedia.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView lblName;
        public TextView lblCount;
        public ImageView thumbnail;
        public ProgressBar progressBar;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container_album_item);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            lblName = itemView.findViewById(R.id.lbl_title);
            lblCount = itemView.findViewById(R.id.lbl_count);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
