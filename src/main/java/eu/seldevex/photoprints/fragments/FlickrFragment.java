/*
 * Shows a Flickr account's photos and videos in a three-column grid, handles OAuth login and
 * logout, and sends selected items to the hosting ShareActivity's basket. In onCreateView, the
 * stored credentials from SocialMediaOperations decide between the login screen and getAccount.
 * getAccount fetches the user and avatar, then chains to getFlickrImages, which fetches the media,
 * keeps the full result in mListMedia, and filters it by the photos/videos toggle before
 * loadImages builds a new adapter. Every callback shares the flags mRefresh and mPause, which
 * decide whether the one "refreshed" or error toast may appear. The add-to-basket button is shown
 * and hidden with scale animations, and its click leads through performClick to addToCart.
 */
package eu.seldevex.photoprints.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.people.User;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.GridRecyclerAdapter;
import eu.seldevex.photoprints.databases.SocialMediaOperations;
import eu.seldevex.photoprints.listeners.FlickrListener;
import eu.seldevex.photoprints.listeners.SuccessListener;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.UserAccount;
import eu.seldevex.photoprints.services.flickr.GetFlickrAccountService;
import eu.seldevex.photoprints.services.flickr.GetFlickrPhotosService;
import eu.seldevex.photoprints.services.flickr.OAuthFlickrService;
import eu.seldevex.photoprints.services.internet.CheckInternetService;

import java.util.ArrayList;

public class FlickrFragment extends Fragment {

    /**
     * Compared with ShareActivity.mSelectedFragment to tell whether this tab is the one on screen,
     * which gates every toast in the fragment.
     */
    public static final String TAG = FlickrFragment.class.getSimpleName();
    /**
     * Duration in milliseconds for both the scale animations in show/hide and the translation
     * animation in setTranslation.
     */
    private static final int FAB_ANIMATION_DURATION = 200;

    private RecyclerView mRecyclerView;
    private Button mBtnLogin;
    private RelativeLayout mBtnLogout;
    private FloatingActionButton mBtnAddToCart;

    /**
     * Full unfiltered media list from the last successful fetch. The photo and video views build
     * new filtered lists from it, so switching tabs needs no network call.
     */
    public ArrayList<Media> mListMedia = new ArrayList<>();
    public ArrayList<Media> mListTempMedia = new ArrayList<>();

    private GridRecyclerAdapter mAdapter;
    /**
     * Replaced by reference in addToList rather than copied. Its size picks the singular or plural
     * wording in performClick, and it is the list handed to addToBasket.
     */
    private ArrayList<String> mListImagePaths = new ArrayList<>();
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();

    private TextView mLblFullName;
    private TextView mLblPlaceholderMessage;
    private TextView mLblNoImages;
    private CircleImageView mImageView;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarProfile;
    private Dialog mDialog;

    private ShareActivity mShareActivity;
    private RelativeLayout mContainerAccountInfo;
    private LinearLayout mContainerMedia;
    private TextView mLblNetworkError;
    /**
     * mRefresh is set by refreshData and cleared once the first outcome (success, empty or error)
     * has shown its toast. mPause is true between onPause and onResume and suppresses toasts
     * meanwhile.
     */
    private boolean mRefresh, mPause;
    private ProgressDialog mProgressDialog;
    /**
     * Credentials used by the most recent account or media fetch. Each fetch path overwrites it.
     */
    public Authentication mAuthentication;

    /**
     * Current tab: false shows photos, true shows videos. Used when filtering fetched media and
     * when building the adapter.
     */
    private boolean mIsVideo;
    private RelativeLayout mContainerPhotos;
    private RelativeLayout mContainerVideos;
    private ImageView mPhotos;
    private ImageView mVideos;

    /**
     * onCreateView sets mShareActivity again, for an instance the system recreates with the empty
     * constructor.
     */
    public static FlickrFragment newInstance(ShareActivity shareActivity) {
        FlickrFragment flickrFragment = new FlickrFragment();
        flickrFragment.mShareActivity = shareActivity;
        return flickrFragment;
    }

    /**
     * Returns true when the local database holds a Flickr account. It uses mShareActivity as the
     * context, so it depends on newInstance or onCreateView having set that field.
     */
    public boolean isLoggedIn() {
        Authentication auth = null;
        SocialMediaOperations operations = new SocialMediaOperations(mShareActivity);
        operations.open();
        auth = operations.getFlickrAccount();
        operations.close();
        return auth != null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment as paused so that callbacks arriving in the background show no
        // toasts.
        mPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the paused flag so later callbacks may show toasts again.
        if (mPause)
            mPause = false;
    }

    public boolean getRefresh() {
        return mRefresh;
    }

    /**
     * Marks a user-triggered refresh, hides the add button, shows the spinner in place of the grid
     * and empties mListMedia so stale items cannot be re-filtered. getAccount then re-fetches the
     * account and, on success, the media. The refresh flag is consumed by whichever outcome
     * arrives first.
     */
    public void refreshData() {
        mRefresh = true;
        hide();
        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        Authentication auth = operations.getFlickrAccount();
        operations.close();
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mListMedia.clear();
        getAccount();
    }

    public boolean isGridVisible() {
        return mRecyclerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing once the fragment is detached, since the grid and adapter need a context.
     * Otherwise it reveals the account and media containers, hides the placeholder and "no images"
     * labels, and installs a fresh three-column layout and adapter for the given (already
     * filtered) list.
     */
    private void loadImages(ArrayList<Media> listMedia) {
        if (getContext() != null) {
            mProgressBar.setVisibility(View.GONE);
            mContainerAccountInfo.setVisibility(View.VISIBLE);
            mContainerMedia.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mLblPlaceholderMessage.setVisibility(View.GONE);
            mLblNoImages.setVisibility(View.GONE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), listMedia, mIsVideo);
            mRecyclerView.setAdapter(mAdapter);
            // The refresh toast appears only when this tab is selected and not paused, but the
            // flag is cleared either way, so each refresh produces at most one toast.
            if (mRefresh) {
                if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                    Toast.makeText(getContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
                mRefresh = false;
            }
        }
    }

    public boolean isSelected() {
        return ShareActivity.mSelectedFragment.equals(TAG);
    }

    /**
     * With isAction true this is the normal load: it replaces mListMedia and redraws the screen.
     * With isAction false the fetched media and path go to mAdapter.onCheckVideo instead, leaving
     * the list and layout untouched and requiring an adapter to exist. Example: with mIsVideo
     * false and a result of [photo, video, photo], the grid shows the two photos.
     */
    public void getFlickrImages(final Authentication authentication, final boolean isAction, final String path) {
        mAuthentication = authentication;
        GetFlickrPhotosService getFlickrPhotos = new GetFlickrPhotosService(new FlickrListener() {

            @Override
            public void onSuccess(ArrayList<Media> media, User user) {
                if (isAction) {
                    // Keeps the complete result, not the filtered one, so showPhotos and
                    // showVideos can later re-filter it.
                    mListMedia = media;
                    mContainerAccountInfo.setVisibility(View.VISIBLE);
                    mContainerMedia.setVisibility(View.VISIBLE);
                    mBtnLogin.setVisibility(View.GONE);
                    // Rebuilds the activity's options menu for the logged-in state. The null check
                    // covers a result arriving after the fragment has been detached.
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                    mLblPlaceholderMessage.setVisibility(View.GONE);
                    mLblNetworkError.setVisibility(View.GONE);
                    ArrayList<Media> listMedia = new ArrayList<>();
                    for (Media item : mListMedia) {
                        if (mIsVideo) {
                            if (item.isVideo())
                                listMedia.add(item);
                        } else {
                            if (!item.isVideo())
                                listMedia.add(item);
                        }
                    }
                    // An empty filtered list shows the "no images" label instead of an empty grid,
                    // and still consumes the refresh flag with its own toast.
                    if (listMedia.size() > 0)
                        loadImages(listMedia);
                    else {
                        mRecyclerView.setVisibility(View.GONE);
                        mLblNoImages.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        if (mRefresh) {
                            if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                                Toast.makeText(getContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
                            mRefresh = false;
                        }
                    }
                } else {
                    mAdapter.onCheckVideo(media, path);
                }
            }

            @Override
            public void onError() {
                // Errors from the isAction false lookup are ignored, leaving the current grid as
                // it is.
                if (isAction) {
                    // Reacts only while the login button is hidden, i.e. while an account is
                    // shown. After a logout, a late error leaves the logged-out screen alone.
                    if (mBtnLogin.getVisibility() == View.GONE) {
                        mShareActivity.showConnectionErrorDialog();
                        mProgressBar.setVisibility(View.GONE);
                        if (mLblNetworkError.getVisibility() == View.GONE)
                            mLblNetworkError.setVisibility(View.VISIBLE);
                        mLblNoImages.setVisibility(View.GONE);
                        // With the list emptied and the network error label visible, a later tab
                        // switch shows neither a grid nor the "no images" label.
                        mListMedia.clear();
                        mRecyclerView.setVisibility(View.GONE);
                        if (mRefresh) {
                            if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                                Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                            mRefresh = false;
                        }
                        mContainerAccountInfo.setVisibility(View.VISIBLE);
                        mContainerMedia.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, authentication);
        getFlickrPhotos.execute();
    }

    /**
     * Shows the spinner and starts getAccount, which reads credentials from the database and on
     * success runs its own getFlickrImages. It also starts getFlickrImages directly with the
     * passed credentials, so two media fetches can be in flight and the later one sets the grid.
     */
    private void loadAccount(UserAccount account, Authentication authentication) {
        mAuthentication = authentication;
        mProgressBar.setVisibility(View.VISIBLE);
        getAccount();
        getFlickrImages(authentication, true, null);
    }

    /**
     * Builds a non-cancelable confirmation dialog, so back or an outside tap cannot close it and
     * the user must pick Cancel or Proceed. Proceed goes to addToCart.
     */
    public void performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        mDialog = builder.create();
        builder.setCancelable(false);
        // Exactly one selected path gets the singular wording. Any other count, including zero,
        // gets the plural: 1 path gives "add item", 3 paths give "add items".
        if (mListImagePaths.size() == 1) {
            builder.setTitle(R.string.string_add_item);
            builder.setMessage(R.string.string_add_selected_item);
        } else {
            builder.setTitle(R.string.string_add_items);
            builder.setMessage(R.string.string_add_selected_items);
        }
        builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                addToCart();
            }
        });
        builder.show();
    }

    /**
     * Hides the button, empties the selected paths and clears the adapter's marks, so an adapter
     * must already exist. Because addToList keeps the caller's list object, clearing it here
     * empties that same list for the caller.
     */
    public void clearGrid() {
        hide();
        mListImagePaths.clear();
        mAdapter.clearMarks();
    }

    /**
     * Runs the shrink animation only when the button is visible. Its pivot is the view pivot
     * shifted by the current translation, so it shrinks where it is drawn. The visibility is set
     * to GONE in every case.
     */
    public void hide() {
        if (mBtnAddToCart.getVisibility() == View.VISIBLE) {
            float pivotX = mBtnAddToCart.getPivotX() + mBtnAddToCart.getTranslationX();
            float pivotY = mBtnAddToCart.getPivotY() + mBtnAddToCart.getTranslationY();
            ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, pivotX, pivotY);
            animation.setDuration(FAB_ANIMATION_DURATION);
            animation.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(animation);
        }
        mBtnAddToCart.setVisibility(View.GONE);
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void addToList(ArrayList<String> list) {
        mListImagePaths = list;
    }

    public void show() {
        show(0f, 0f);
    }

    /**
     * Animates the button to the given offset. If it is not yet visible, it also scales it up from
     * zero around its pivot plus that offset. When either pivot coordinate is zero, the scale is
     * centred on the view instead. Example: before layout, with pivot (0,0) and show() passing
     * (0,0), the centred form is used.
     */
    private void show(float x, float y) {
        setTranslation(x, y);
        if (mBtnAddToCart.getVisibility() != View.VISIBLE) {
            float pivotX = mBtnAddToCart.getPivotX() + x;
            float pivotY = mBtnAddToCart.getPivotY() + y;
            ScaleAnimation animation;
            if (pivotX != 0 && pivotY != 0)
                animation = new ScaleAnimation(0f, 1f, 0f, 1f, pivotX, pivotY);
            else
                animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            animation.setDuration(FAB_ANIMATION_DURATION);
            animation.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(animation);
        }

        mBtnAddToCart.setVisibility(View.VISIBLE);
    }

    /**
     * The animator from animate() starts on its own at the next frame. The values are absolute
     * translations, so repeated calls with the same offset do not add up.
     */
    private void setTranslation(float x, float y) {
        mBtnAddToCart
                .animate()
                .setInterpolator(getInterpolator())
                .setDuration(FAB_ANIMATION_DURATION)
                .translationX(x)
                .translationY(y);
    }

    /**
     * Removes the login button and placeholder text and rebuilds the options menu for the
     * logged-in state.
     */
    public void hideLogin() {
        mBtnLogin.setVisibility(View.GONE);
        mLblPlaceholderMessage.setVisibility(View.GONE);
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Loads the decelerate-cubic interpolator on each call, so it needs an attached context.
     */
    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
    }

    /**
     * A null OAuth means login failed. When initial is true, only the dialog and toast appear.
     * Otherwise the account area is shown with the default icon and the network error label. On
     * success it builds credentials from the user id and token pair, stores them so later
     * onCreateView calls find the account, shows the username and avatar, and fetches media with
     * those stored credentials, which then end up in mAuthentication.
     */
    public void onOAuthDone(OAuth auth, Authentication authentication, boolean initial) {
        if (auth == null) {
            if (initial) {
                mShareActivity.showConnectionErrorDialog();
                if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                    Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
            } else {
                mShareActivity.showConnectionErrorDialog();
                mContainerAccountInfo.setVisibility(View.VISIBLE);
                Glide.with(getContext())
                        .load(R.drawable.ic_person_black_24dp)
                        .into(mImageView);
                mLblNoImages.setVisibility(View.GONE);
                mContainerMedia.setVisibility(View.VISIBLE);
                hideLogin();
                mProgressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mLblNetworkError.setVisibility(View.VISIBLE);
            }
        } else {
            mAuthentication = authentication;
            mProgressBar.setVisibility(View.VISIBLE);
            User user = auth.getUser();
            UserAccount account = new UserAccount();
            // The name and picture URL are both derived from the user id. Only the picture URL is
            // read afterwards.
            account.setName(auth.getUser().getId());
            account.setProfilePicture("https://www.flickr.com/buddyicons/" + auth.getUser().getId() + ".jpg");
            Authentication authResult = new Authentication();
            authResult.setUserId(user.getId());
            authResult.setOauthToken(auth.getToken().getOauthToken());
            authResult.setTokenSecret(auth.getToken().getOauthTokenSecret());

            // Saves the account before the media fetch, so a failed fetch still leaves the user
            // logged in for the next launch.
            SocialMediaOperations operations = new SocialMediaOperations(getContext());
            operations.open();
            operations.insertFlickrAccount(authResult);
            operations.close();

            mLblFullName.setText(auth.getUser().getUsername());
            mProgressBarProfile.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(account.getProfilePicture())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Swaps in the default icon through a posted runnable, so the new
                            // Glide request starts after this failure callback returns. The
                            // Handler uses the looper of the calling thread. Returning false lets
                            // Glide finish its own failure handling.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBarProfile.setVisibility(View.GONE);
                                    Glide.with(getContext())
                                            .load(R.drawable.ic_person_black_24dp)
                                            .into(mImageView);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded avatar into mImageView
                            // itself. This callback only hides the profile spinner.
                            mProgressBarProfile.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mImageView);
            getFlickrImages(authResult, true, null);
        }
    }

    /**
     * Shows a blocking, transparent spinner dialog, then looks up the stored Flickr account only
     * to see whether that request succeeds, since the returned media and user are not used. On
     * success the selected paths go to the basket tagged "Flickr" and the selection is cleared. On
     * error the dialog closes at once and the network-error layout is shown.
     */
    private void addToCart() {
        // The dialog starts with no title or message. Its content is then replaced with a green
        // indeterminate spinner on a transparent window, so only the spinner is visible.
        mProgressDialog = ProgressDialog.show(getContext(), null, null);
        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.SRC_IN);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mProgressDialog.setContentView(progressBar);
        mProgressDialog.setCancelable(false);
        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        Authentication authentication = operations.getFlickrAccount();
        operations.close();
        GetFlickrAccountService getFlickrAccount = new GetFlickrAccountService(new FlickrListener() {
            @Override
            public void onSuccess(ArrayList<Media> media, User user) {
                mShareActivity.addToBasket(mListImagePaths, "Flickr");
                clearGrid();
                // Keeps the spinner on screen for 3000 ms after the basket update before
                // dismissing it, posting on the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                    }
                }, 3000);
            }

            @Override
            public void onError() {
                mProgressDialog.dismiss();
                if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                    Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                mLblNoImages.setVisibility(View.GONE);
                mContainerMedia.setVisibility(View.VISIBLE);
                mShareActivity.showConnectionErrorDialog();
                hideLogin();
                mProgressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mLblNetworkError.setVisibility(View.VISIBLE);
                hide();
            }
        }, authentication);
        getFlickrAccount.execute();
    }

    /**
     * Shows the connection error dialog, plus a toast when this tab is visible and not paused.
     */
    public void onLoginError() {
        mShareActivity.showConnectionErrorDialog();
        if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
            Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the grid from the photos in mListMedia. If there are none, visibility changes only
     * when the spinner is gone, so a load in progress keeps its spinner. The "no images" label
     * appears unless the network error label is already showing. Example: after a failed fetch,
     * the list is empty and the error label is visible, so neither the grid nor the label is
     * shown.
     */
    private void showPhotos() {
        ArrayList<Media> listMedia = new ArrayList<>();
        for (Media item : mListMedia) {
            if (!item.isVideo())
                listMedia.add(item);
        }
        if (listMedia.size() != 0) {
            mLblNoImages.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), listMedia, false);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            if (mProgressBar.getVisibility() == View.GONE) {
                mRecyclerView.setVisibility(View.GONE);
                if (mLblNetworkError.getVisibility() == View.VISIBLE)
                    mLblNoImages.setVisibility(View.GONE);
                else
                    mLblNoImages.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the stored credentials, keeps them in mAuthentication and fetches the user. On success
     * it shows the name, loads the avatar and only then fetches media with the same credentials,
     * so a failed account lookup never starts the media fetch.
     */
    public void getAccount() {
        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        final Authentication authentication = operations.getFlickrAccount();
        mAuthentication = authentication;
        operations.close();
        GetFlickrAccountService getFlickrAccount = new GetFlickrAccountService(new FlickrListener() {
            @Override
            public void onSuccess(ArrayList<Media> media, User user) {
                // The name is set before the detached check, so a late result still updates the
                // label.
                mLblFullName.setText(user.getUsername());
                // A detached fragment (the screen was closed before the account arrived) has no
                // context for Glide and nothing more to show.
                if (getContext() == null)
                    return;
                Glide.with(getContext())
                        .load("https://www.flickr.com/buddyicons/" + user.getId() + ".jpg")
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBarProfile.setVisibility(View.GONE);
                                        if (getContext() != null)
                                            Glide.with(getContext())
                                                    .load(R.drawable.ic_person_black_24dp)
                                                    .into(mImageView);
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                mProgressBarProfile.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(mImageView);
                getFlickrImages(authentication, true, null);
            }

            @Override
            public void onError() {
                // Ignored while the login button is visible, so the logged-out screen stays
                // unchanged.
                if (mBtnLogin.getVisibility() == View.GONE) {
                    mShareActivity.showConnectionErrorDialog();
                    mContainerAccountInfo.setVisibility(View.VISIBLE);
                    mLblNoImages.setVisibility(View.GONE);
                    mContainerMedia.setVisibility(View.VISIBLE);
                    hideLogin();
                    mProgressBar.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.GONE);
                    mLblNetworkError.setVisibility(View.VISIBLE);
                    // On a refresh the current avatar is kept and only the error toast is shown.
                    // Otherwise the default person icon replaces the avatar.
                    if (mRefresh) {
                        if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                            Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                        mRefresh = false;
                    } else if (getContext() != null) {
                        Glide.with(getContext())
                                .load(R.drawable.ic_person_black_24dp)
                                .into(mImageView);
                    }
                }
            }
        }, authentication);
        getFlickrAccount.execute();
    }

    /**
     * Remaining basket capacity: the limit minus the current basket size. For example, a limit of
     * 10 with 7 items gives 3. There is no clamping, so a basket above the limit yields a negative
     * number.
     */
    public int getLimit() {
        return ShareActivity.BASKET_LIMIT - mShareActivity.getBasketList().size();
    }

    /**
     * Only a failed connectivity check has an effect. It switches to the network-error layout with
     * the avatar visible and the grid hidden. A successful check changes nothing.
     */
    public void onConnectionCheck() {
        new CheckInternetService(new SuccessListener() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError() {
                mShareActivity.showConnectionErrorDialog();
                mImageView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mLblNetworkError.setVisibility(View.VISIBLE);
                mLblNoImages.setVisibility(View.GONE);
                mContainerAccountInfo.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mContainerMedia.setVisibility(View.VISIBLE);
            }
        }).execute();
    }

    /**
     * Same logic as showPhotos, but keeps only video items and builds the adapter in video mode.
     */
    private void showVideos() {
        ArrayList<Media> listMedia = new ArrayList<>();
        for (Media item : mListMedia) {
            if (item.isVideo())
                listMedia.add(item);
        }
        if (listMedia.size() != 0) {
            mLblNoImages.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), listMedia, true);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            if (mProgressBar.getVisibility() == View.GONE) {
                mRecyclerView.setVisibility(View.GONE);
                if (mLblNetworkError.getVisibility() == View.VISIBLE)
                    mLblNoImages.setVisibility(View.GONE);
                else
                    mLblNoImages.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Casts the host activity to ShareActivity and refreshes mShareActivity from it, then binds
     * every view and tints both spinners green.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flickr, container, false);
        mShareActivity = (ShareActivity) getActivity();
        mBtnLogin = view.findViewById(R.id.btn_login);
        mBtnLogout = view.findViewById(R.id.container_logout);
        mBtnAddToCart = view.findViewById(R.id.btn_add_to_basket);
        mLblFullName = view.findViewById(R.id.lbl_full_name);
        mLblPlaceholderMessage = view.findViewById(R.id.placeholder_message);
        mLblNoImages = view.findViewById(R.id.lbl_no_photos);
        mContainerMedia = view.findViewById(R.id.container_media);
        mImageView = view.findViewById(R.id.image_view_thumbnail);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mProgressBarProfile = view.findViewById(R.id.progress_bar_profile);
        mProgressBarProfile.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        mProgressBar = view.findViewById(R.id.progress);
        mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        mContainerAccountInfo = view.findViewById(R.id.container_account_info);
        mLblNetworkError = view.findViewById(R.id.lbl_network_error);

        mContainerPhotos = view.findViewById(R.id.container_photos);
        mContainerVideos = view.findViewById(R.id.container_videos);
        mPhotos = view.findViewById(R.id.photos);
        mVideos = view.findViewById(R.id.videos);

        // Highlights the photos tab only on a fresh creation.
        if (savedInstanceState == null)
            mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        // Each tab click moves the highlight, sets mIsVideo and re-filters the cached mListMedia
        // without a network request.
        mContainerPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                mVideos.setColorFilter(null);
                mIsVideo = false;
                showPhotos();
            }
        });
        mContainerVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                mPhotos.setColorFilter(null);
                mIsVideo = true;
                showVideos();
            }
        });

        // Ignored while the spinner is visible, so a second tap during a load starts nothing. It
        // checks connectivity first and starts OAuthFlickrService with this fragment only when the
        // check succeeds.
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    new CheckInternetService(new SuccessListener() {
                        @Override
                        public void onSuccess(String response) {
                            mProgressBar.setVisibility(View.GONE);
                            OAuthFlickrService oauth = new OAuthFlickrService(getContext(), FlickrFragment.this);
                            oauth.execute();
                        }

                        @Override
                        public void onError() {
                            mShareActivity.showConnectionErrorDialog();
                            mProgressBar.setVisibility(View.GONE);
                            if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                                Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }).execute();
                }
            }
        });
        // Ignored while loading. After removing the account it reads the database again and resets
        // to the logged-out layout only if no account remains. The reset includes clearing
        // mRefresh so no refresh toast fires later, and restoring the photos tab. The database is
        // closed after the check either way.
        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProgressBar.getVisibility() == View.GONE) {
                    SocialMediaOperations operations = new SocialMediaOperations(getContext());
                    operations.open();
                    operations.removeFlickrAccount();
                    if (operations.getFlickrAccount() == null) {
                        mRefresh = false;
                        mContainerAccountInfo.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        mLblNetworkError.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        mContainerMedia.setVisibility(View.GONE);
                        mIsVideo = false;
                        mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                        mVideos.setColorFilter(null);
                        mLblNoImages.setVisibility(View.GONE);
                        hide();
                        mLblPlaceholderMessage.setVisibility(View.VISIBLE);
                        mBtnLogin.setVisibility(View.VISIBLE);
                        if (getActivity() != null)
                            getActivity().invalidateOptionsMenu();
                    }
                    operations.close();
                }
            }
        });
        // The permission state comes from ShareActivity's static field. When the permission is
        // missing, the click only requests it and does not open the confirmation dialog.
        mBtnAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 118 is the write-storage permission request code handled by ShareActivity
                if (ShareActivity.mPermissionWriteExternalStorageCheck != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ShareActivity.CODE_PERMISSION_STORAGE);
                else
                    performClick();
            }
        });
        // The stored account decides the first screen. With an account, it shows the spinner and
        // starts getAccount. Without one, it shows the login button and placeholder and hides the
        // account and media areas. Both branches rebuild the options menu.
        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        final Authentication authentication = operations.getFlickrAccount();
        if (authentication != null) {
            mBtnLogin.setVisibility(View.GONE);
            getActivity().invalidateOptionsMenu();
            mProgressBar.setVisibility(View.VISIBLE);
            getAccount();
        } else {
            mBtnLogin.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLblPlaceholderMessage.setVisibility(View.VISIBLE);
            mContainerMedia.setVisibility(View.GONE);
            getActivity().invalidateOptionsMenu();
            mContainerAccountInfo.setVisibility(View.GONE);
        }
        operations.close();
        return view;
    }
}
