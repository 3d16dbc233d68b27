/*
 * Backs a grid of photo or video thumbnails whose items the user ticks into a basket of paths, and
 * reports that basket to whichever screen hosts the grid. The constructor picks the host: one of
 * five fragment types, or, with no fragment, a GalleryActivity or SelectionActivity; a
 * ShareActivity is also kept for video picks. Each bind restores an item's checked state from its
 * Media, loads its thumbnail with Glide or Picasso, and wires a checkbox listener. That listener
 * edits mListSelectedPaths, enforces the host's limit and pushes the whole list back through
 * addToList plus show or hide. clearMarks resets every item and the list in one call.
 */
package eu.seldevex.photoprints.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.GalleryActivity;
import eu.seldevex.photoprints.activities.SelectionActivity;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.fragments.DropboxFragment;
import eu.seldevex.photoprints.fragments.FlickrFragment;
import eu.seldevex.photoprints.fragments.GoogleDriveFragment;
import eu.seldevex.photoprints.fragments.InstagramFragment;
import eu.seldevex.photoprints.fragments.TumblrFragment;
import eu.seldevex.photoprints.models.Media;

import java.util.ArrayList;

/**
 * The host fields are exclusive: assignContext sets at most one fragment field, and the
 * constructor sets a gallery or selection activity only when no fragment was given; every later
 * branch tests them in a fixed order.
 */
public class GridRecyclerAdapter extends RecyclerView.Adapter<GridRecyclerAdapter.ViewHolder>
{
    private Context mContext;
    public static final String TAG = GridRecyclerAdapter.class.getSimpleName();
    /**
     * Items shown by the grid; the constructor replaces this empty list with the caller's list, so
     * bind positions index straight into it.
     */
    private ArrayList<Media> mListMedia = new ArrayList<>();
    /**
     * The basket holds one entry per ticked item, in the order ticked, and the entire list, not a
     * delta, goes to the host after each change. For SelectionActivity hosts the entries are Graph
     * API picture URLs rather than media paths.
     */
    private ArrayList<String> mListSelectedPaths = new ArrayList<>();
    private boolean mIsVideo;
    private ViewGroup mParent;
    /**
     * Doubles as a gate for the limit message: showLimitToast shows one only while this is
     * non-null, sets it to null after showing, and puts a blank Toast back 2100 ms later.
     */
    private Toast mToast;
    private InstagramFragment mInstagramFragment;
    private FlickrFragment mFlickrFragment;
    private TumblrFragment mTumblrFragment;
    private GalleryActivity mGalleryActivity;
    private SelectionActivity mSelectionActivity;
    private DropboxFragment mDropboxFragment;
    private GoogleDriveFragment mGoogleDriveFragment;
    /**
     * Platform label set by assignContext and passed to ShareActivity.onSelected; stays null for
     * activity hosts.
     */
    private String mTitle;
    private String mGrace;
    /**
     * One checkbox per item, indexed like mListMedia. It starts as detached placeholders, and each
     * bind replaces a slot with the bound holder's checkbox so clearMarks can reach it.
     */
    private ArrayList<AppCompatCheckBox> mListMarks = new ArrayList<>();
    private View mView;
    private ShareActivity mShareActivity;

    /**
     * Looks up the views of R.layout.recycler_view_grid_item once per inflated row, so later binds
     * reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout container;
        public ImageView imageView;
        public ImageView imageViewVideo;
        public ProgressBar progressBar;
        public AppCompatCheckBox checkbox;

        public ViewHolder(View itemView)
        {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            imageViewVideo = (ImageView) itemView.findViewById(R.id.image_view_video);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            checkbox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * With no fragment, any activity that is not a GalleryActivity is cast to SelectionActivity,
     * so the caller must pass one of those two; with a fragment, the activity is only tested for
     * ShareActivity. The placeholder loop makes mListMarks as long as the list, which
     * onBindViewHolder relies on when it calls set by position, so the list must not grow past its
     * size at construction.
     */
    public GridRecyclerAdapter(Fragment fragment, Activity activity, Context context, ArrayList<Media> list, boolean isVideo)
    {
        if (assignContext(fragment))
        {
            if (activity instanceof GalleryActivity)
            {
                mGalleryActivity = (GalleryActivity) activity;
            }
            else
            {
                mSelectionActivity = (SelectionActivity) activity;
            }
        }

        if (activity instanceof ShareActivity)
        {
            mShareActivity = (ShareActivity) activity;
        }

        mIsVideo = isVideo;
        mContext = context;
        mListMedia = list;
        // A blank Toast, so the first limit message passes the non-null gate in showLimitToast.
        mToast = new Toast(mContext);

        for (Media media: mListMedia)
        {
            AppCompatCheckBox checkbox = new AppCompatCheckBox(mContext);

            mListMarks.add(checkbox);
        }
    }

    /**
     * Returns true only when fragment is null, telling the constructor to take the host from the
     * activity. Otherwise it stores the fragment in its typed field with a matching title and
     * returns false. A fragment of none of the five types sets nothing, leaving every fragment
     * field null.
     */
    private boolean assignContext(Fragment fragment)
    {
        if (fragment == null)
        {
            // Without a fragment the grid is hosted directly by an activity
            return true;
        }
        else
        {
            if (fragment instanceof InstagramFragment)
            {
                mInstagramFragment = (InstagramFragment) fragment;
                mTitle = "Instagram";
            }
            else if (fragment instanceof FlickrFragment)
            {
                mFlickrFragment = (FlickrFragment) fragment;
                mTitle = "Flickr";
            }
            else if (fragment instanceof TumblrFragment)
            {
                mTumblrFragment = (TumblrFragment) fragment;
                mTitle = "Tumblr";
            }
            else if (fragment instanceof DropboxFragment)
            {
                mDropboxFragment = (DropboxFragment) fragment;
                mTitle = "Dropbox";
            }
            else if (fragment instanceof GoogleDriveFragment)
            {
                mGoogleDriveFragment = (GoogleDriveFragment) fragment;
                mTitle = "Google Drive";
            }

            return false;
        }
    }

    /**
     * Walks the hosts in the fixed order InstagramFragment, FlickrFragment, TumblrFragment,
     * DropboxFragment, GoogleDriveFragment, GalleryActivity and returns the first non-null one's
     * getLimit, falling back to mSelectionActivity last.
     */
    private int getBasketLimit()
    {
        return (mInstagramFragment != null) ? mInstagramFragment.getLimit() : (mFlickrFragment != null) ? mFlickrFragment.getLimit() : (mTumblrFragment != null) ? mTumblrFragment.getLimit() : mDropboxFragment != null ? mDropboxFragment.getLimit() : (mGoogleDriveFragment != null) ? mGoogleDriveFragment.getLimit() : (mGalleryActivity != null) ? mGalleryActivity.getLimit() : mSelectionActivity.getLimit();
    }

    // Show the limit of items to insert into the basket
    @SuppressLint("ShowToast")
    private void showLimitToast()
    {
        if (mToast != null)
        {
            int limit = getBasketLimit();

            // Message by limit: 0 uses a fixed string resource, 1 the singular wording and
            // anything else the plural; for example, limit 5 gives limit_of + " 5 " +
            // items_can_added.
            if (limit == 0)
            {
                mToast = Toast.makeText(mContext, R.string.basket_limit_12, Toast.LENGTH_SHORT);
            }
            else if (limit == 1)
            {
                mToast = Toast.makeText(mContext, mContext.getString(R.string.limit_of) + " " + limit + " " + mContext.getString(R.string.item_can_added), Toast.LENGTH_SHORT);
            }
            else
            {
                mToast = Toast.makeText(mContext, mContext.getString(R.string.limit_of) + " " + limit + " " + mContext.getString(R.string.items_can_added), Toast.LENGTH_SHORT);
            }

            mToast.show();
            // Closing the gate makes further over-limit taps within the next 2100 ms show nothing,
            // so repeated taps do not queue toasts.
            mToast = null;

            // A Handler built without a Looper binds to the calling thread's looper; this runs
            // from the checkbox listener on the UI thread.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mToast = new Toast(mContext);
                }
            }, 2100);
        }
    }

    // Remove item from the basket
    private void deselect(String path, int position)
    {
        // Called after the path has already been removed, so a size of 0 means the last item was
        // just unticked; the host is hidden first and then given the now-empty list.
        if (mGalleryActivity != null)
        {
            if (mListSelectedPaths.size() == 0)
            {
                mGalleryActivity.hide();
            }

            mGalleryActivity.addToList(mListSelectedPaths);
        }
        else if (mSelectionActivity != null)
        {
            if (mListSelectedPaths.size() == 0)
            {
                mSelectionActivity.hide();
            }

            mSelectionActivity.addToList(mListSelectedPaths);
        }
        else
        {
            // Fragment hosts decide between show and hide inside fragmentAction, from the list
            // size.
            fragmentAction();
        }
    }

    // Remove the path from the list
    private void onSubtraction(String path, int position)
    {
        // Only the first matching entry is removed, and a path not in the list leaves the list
        // unchanged.
        if (mListSelectedPaths.indexOf(path) != -1)
        {
            mListSelectedPaths.remove(mListSelectedPaths.indexOf(path));
        }
    }

    // Insert the path into the list
    private void onAddition(String path, int position)
    {
        // There is no duplicate check; the limit test in the listener is the only guard before
        // this append.
        mListSelectedPaths.add(path);
    }

    // Add item to the basket
    private void addSelected(String path, int position)
    {
        // Pushes the updated list first, then calls show on every addition, not only the first.
        if (mGalleryActivity != null)
        {
            mGalleryActivity.addToList(mListSelectedPaths);
            mGalleryActivity.show();
        }
        else if (mSelectionActivity != null)
        {
            mSelectionActivity.addToList(mListSelectedPaths);
            mSelectionActivity.show();
        }
        else
        {
            fragmentAction();
        }
    }

    /**
     * Hands the list to the first non-null fragment, in the same order as getBasketLimit, then
     * hides the basket when it is empty or shows it when exactly one path remains. For example, a
     * tick taking the size from 0 to 1 calls show, one from 1 to 2 only pushes, and unticking from
     * 2 to 1 calls show again.
     */
    private void fragmentAction()
    {
        boolean empty = mListSelectedPaths.size() == 0;

        if (mInstagramFragment != null)
        {
            mInstagramFragment.addToList(mListSelectedPaths);

            if (empty)
            {
                mInstagramFragment.hide();
            }
            else if (mListSelectedPaths.size() == 1)
            {
                mInstagramFragment.show();
            }
        }
        else if (mFlickrFragment != null)
        {
            mFlickrFragment.addToList(mListSelectedPaths);

            if (empty)
            {
                mFlickrFragment.hide();
            }
            else if (mListSelectedPaths.size() == 1)
            {
                mFlickrFragment.show();
            }
        }
        else if (mTumblrFragment != null)
        {
            mTumblrFragment.addToList(mListSelectedPaths);

            if (empty)
            {
                mTumblrFragment.hide();
            }
            else if (mListSelectedPaths.size() == 1)
            {
                mTumblrFragment.show();
            }
        }
        else if (mDropboxFragment != null)
        {
            mDropboxFragment.addToList(mListSelectedPaths);

            if (empty)
            {
                mDropboxFragment.hide();
            }
            else if (mListSelectedPaths.size() == 1)
            {
                mDropboxFragment.show();
            }
        }
        else if (mGoogleDriveFragment != null)
        {
            mGoogleDriveFragment.addToList(mListSelectedPaths);

            if (empty)
            {
                mGoogleDriveFragment.hide();
            }
            else if (mListSelectedPaths.size() == 1)
            {
                mGoogleDriveFragment.show();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only the most recent parent and inflated row are kept in these fields; each call
        // overwrites them.
        mParent = parent;
        mView = inflater.inflate(R.layout.recycler_view_grid_item, parent, false);

        return new ViewHolder(mView);
    }

    /**
     * Unchecking a bound holder's checkbox fires its listener, so each still-checked visible item
     * runs its normal removal path and pushes the list to the host. Placeholder checkboxes have no
     * listener and change silently.
     */
    public void clearMarks()
    {
        for (AppCompatCheckBox checkBox: mListMarks)
        {
            checkBox.setChecked(false);
        }

        // A slot may hold a recycled holder's checkbox that now shows another item, so an
        // off-screen item is unchecked and dropped here
        for (Media media: mListMedia)
        {
            media.setChecked(false);
        }

        // No addToList follows this clear, so a host only hears about removals made through the
        // listeners above.
        mListSelectedPaths.clear();
    }

    /**
     * Only Flickr-hosted videos go through a lookup before sharing; every other host passes the
     * path straight to ShareActivity.
     */
    private boolean isVideoInvalidPlatform()
    {
        return (mFlickrFragment != null);
    }

    // Select the video
    public void onCheckVideo(ArrayList<Media> tempMedia, String path)
    {
        // Forwards the first media whose path equals the requested one to ShareActivity, with the
        // platform title, and stops. If none matches, it dismisses the progress shown by the click
        // handler and shows an invalid-media toast. Requires mShareActivity to be set.
        for (Media media: tempMedia)
        {
            if (media.getPath().equals(path))
            {
                mShareActivity.onSelected(media.getPath(), mTitle);
                return;
            }
        }

        mShareActivity.dismissProgress();
        Toast.makeText(mContext, R.string.media_invalid, Toast.LENGTH_SHORT).show();
    }

    // Check if the video is valid by url
    private void isVideoValid(final String path)
    {
        // Empties the Flickr fragment's temporary media list and calls its getFlickrImages with
        // this path; nothing is requested when the fragment has no authentication object.
        if (mFlickrFragment != null)
        {
            mFlickrFragment.mListTempMedia.clear();

            if (mFlickrFragment.mAuthentication != null)
            {
                mFlickrFragment.getFlickrImages(mFlickrFragment.mAuthentication, false, path);
            }
        }
    }

    // Reload the Flickr account
    private void refreshMedia()
    {
        // With any host other than a FlickrFragment this does nothing.
        if (mFlickrFragment != null)
        {
            mFlickrFragment.getAccount();
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // position is the bind-time position, and the listeners below capture it.
        final Media media = mListMedia.get(position);
        final RelativeLayout container = holder.container;
        final ImageView imageView = holder.imageView;
        final ImageView imageViewVideo = holder.imageViewVideo;
        final ProgressBar progressBar = holder.progressBar;
        final AppCompatCheckBox checkbox = holder.checkbox;

        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);

        // Replaces this slot's placeholder, or an older holder's checkbox, so clearMarks unchecks
        // the view actually on screen.
        mListMarks.set(position, holder.checkbox);
        // The listener is removed before restoring state; otherwise setChecked on a recycled
        // checkbox would run the previous item's listener and add or drop that item's path.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(media.isChecked());
        // The tint follows the item too, as a recycled holder keeps the one of its last item
        if (media.isChecked())
        {
            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.colorTint), PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            imageView.setColorFilter(null);
        }
        // Three near-identical branches by host. Each uncheck removes the path, clears the Media
        // flag, notifies the host and drops the tint; each check is allowed only while the basket
        // is below the host's limit.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (mGalleryActivity != null)
                {
                    final String path = media.getPath();

                    if (!isChecked)
                    {
                        onSubtraction(path, position);
                        mListMedia.get(position).setChecked(false);
                        deselect(path, position);
                        imageView.setColorFilter(null);
                    }
                    else
                    {
                        // The test is strictly less-than: with limit 3 and 3 paths selected, a
                        // fourth tick is refused. Refusing calls setChecked(false), which
                        // re-enters this listener with isChecked false; that pass finds the path
                        // absent, leaves the list as it was and pushes it to the host again.
                        if (mListSelectedPaths.size() < mGalleryActivity.getLimit())
                        {
                            onAddition(path, position);
                            mListMedia.get(position).setChecked(true);
                            addSelected(path, position);
                            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.colorTint), PorterDuff.Mode.MULTIPLY);
                        }
                        else
                        {
                            showLimitToast();
                            checkbox.setChecked(false);
                        }
                    }
                }
                else if (mSelectionActivity != null)
                {
                    // getCurrentAccessToken is dereferenced directly, so a logged-in Facebook
                    // session is required. The path is built exactly as in the image load below,
                    // so the basket holds the same Graph API URL the thumbnail came from.
                    String accessToken = AccessToken.getCurrentAccessToken().getToken();
                    final String path = "https://graph.facebook.com/" + media.getId() + "/picture?type=normal&access_token=" + accessToken;

                    if (!isChecked)
                    {
                        onSubtraction(path, position);
                        mListMedia.get(position).setChecked(false);
                        deselect(path, position);
                        imageView.setColorFilter(null);
                    }
                    else
                    {
                        if (mListSelectedPaths.size() < mSelectionActivity.getLimit())
                        {
                            onAddition(path, position);
                            mListMedia.get(position).setChecked(true);
                            addSelected(path, position);
                            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.colorTint), PorterDuff.Mode.MULTIPLY);
                        }
                        else
                        {
                            showLimitToast();
                            checkbox.setChecked(false);
                        }
                    }
                }
                else
                {
                    final String path = media.getPath();

                    if (!isChecked)
                    {
                        onSubtraction(path, position);
                        mListMedia.get(position).setChecked(false);
                        deselect(path, position);
                        imageView.setColorFilter(null);
                    }
                    else
                    {
                        // Fragment hosts use getBasketLimit, which picks the hosting fragment's
                        // own limit.
                        if (mListSelectedPaths.size() < getBasketLimit())
                        {
                            onAddition(path, position);
                            addSelected(path, position);
                            mListMedia.get(position).setChecked(true);
                            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.colorTint), PorterDuff.Mode.MULTIPLY);
                        }
                        else
                        {
                            showLimitToast();
                            checkbox.setChecked(false);
                        }
                    }
                }
            }
        });

        // In photo mode a tap on the thumbnail toggles the checkbox, so all selection logic stays
        // in the listener above; in video mode a tap picks the video instead.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsVideo)
                {
                    if (mGalleryActivity != null)
                    {
                        mGalleryActivity.onSelected(media.getPath());
                    }
                    else if (mSelectionActivity != null)
                    {
                        // Not Handled
                    }
                    else if (mShareActivity != null)
                    {
                        // Progress is shown before either path; onCheckVideo dismisses it on its
                        // no-match path.
                        mShareActivity.showProgress();

                        if (isVideoInvalidPlatform())
                        {
                            isVideoValid(media.getPath());
                        }
                        else
                        {
                            mShareActivity.onSelected(media.getPath(), mTitle);
                        }
                    }
                }
                else
                {
                    checkbox.setChecked(!checkbox.isChecked());
                }
            }
        });

        // mIsVideo is fixed for the adapter, so only the matching overlay or checkbox is turned on
        // here.
        if (mIsVideo)
        {
            imageViewVideo.setVisibility(View.VISIBLE);
        }
        else
        {
            checkbox.setVisibility(View.VISIBLE);
        }

        // Gallery items load with no spinner or listener; the path goes straight to Glide.
        if (mGalleryActivity != null)
        {
            String path = media.getPath();

            Glide.with(mContext).load(path).into(imageView);
        }
        else if (mSelectionActivity != null)
        {
            progressBar.setVisibility(View.VISIBLE);

            String accessToken = AccessToken.getCurrentAccessToken().getToken();
            String path = "https://graph.facebook.com/" + media.getId() + "/picture?type=normal&access_token=" + accessToken;

            // Both callbacks return false, so Glide still applies its normal result handling to
            // the target.
            Glide.with(mContext).load(path).listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                {
                    Handler uiHandler = new Handler();

                    // The placeholder load into the same ImageView is posted rather than started
                    // inside the failure callback, so it runs after Glide has finished with the
                    // failed request.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Glide.with(mContext).load(R.drawable.ic_image_black_24dp).into(imageView);

                            // Hiding the spinner is posted once more, to the main looper, so it
                            // runs after the placeholder load has been started.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    progressBar.setVisibility(View.GONE);

                    if (!mIsVideo)
                    {
                        checkbox.setVisibility(View.VISIBLE);
                    }

                    return false;
                }
            }).into(imageView);
        }
        else if (mDropboxFragment != null)
        {
            // Dropbox splits by media type: videos go through Glide with the same failure handling
            // as other hosts, photos through Picasso.
            progressBar.setVisibility(View.VISIBLE);

            if (mIsVideo)
            {
                Glide.with(mContext).load(media.getPath()).listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        Handler uiHandler = new Handler();

                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Glide.with(mContext).load(R.drawable.ic_image_black_24dp).into(imageView);

                                Handler mainHandler = new Handler(Looper.getMainLooper());

                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        progressBar.setVisibility(View.GONE);

                        if (!mIsVideo)
                        {
                            checkbox.setVisibility(View.VISIBLE);
                        }

                        return false;
                    }
                }).into(imageView);
            }
            else
            {
                // fit() sizes the decoded image to the ImageView's bounds, and the error drawable
                // replaces a failed image, so onError only needs to hide the spinner.
                Picasso.with(mContext).load(media.getPath()).error(R.drawable.ic_image_black_24dp).fit().into(imageView, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        progressBar.setVisibility(View.GONE);

                        if (!mIsVideo)
                        {
                            checkbox.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError()
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
        else
        {
            // The remaining fragment hosts load through Glide with the shared spinner and
            // placeholder handling.
            progressBar.setVisibility(View.VISIBLE);

            Glide.with(mContext).load(media.getPath()).listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                {
                    Handler uiHandler = new Handler();

                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Glide.with(mContext).load(R.drawable.ic_image_black_24dp).into(imageView);

                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    progressBar.setVisibility(View.GONE);

                    if (!mIsVideo)
                    {
                        checkbox.setVisibility(View.VISIBLE);
                    }

                    return false;
                }
            }).into(imageView);
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts mListMedia, the same list the constructor sized mListMarks from.
        return mListMedia.size();
    }
}
