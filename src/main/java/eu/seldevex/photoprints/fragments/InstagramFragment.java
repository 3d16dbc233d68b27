/*
 * Shows the stored Instagram account's profile picture, name and media grid inside ShareActivity,
 * and handles login, logout, refresh, switching between photos and videos, and adding selected
 * items to the basket. When a stored account exists, onCreateView calls loadAccount, which passes
 * the access token to GetInstagramAccountService. onComplete takes the resulting account, loads
 * the avatar with Glide and calls getMedia. getMedia parses the response with JsonUtil into
 * mListMedia, filters it by the current tab and hands the result to loadImages, which builds a
 * three-column GridRecyclerAdapter. The fields mRefresh, mPause, mIsVideo, mListMedia and
 * mListImagePaths are shared by all these callbacks. Toasts appear only when
 * ShareActivity.mSelectedFragment equals TAG and the fragment is not paused.
 */
package eu.seldevex.photoprints.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import de.hdodenhof.circleimageview.CircleImageView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.GridRecyclerAdapter;
import eu.seldevex.photoprints.databases.SocialMediaOperations;
import eu.seldevex.photoprints.listeners.SuccessListener;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.services.instagram.GetInstagramAccountService;
import eu.seldevex.photoprints.services.instagram.GetInstagramMediaService;
import eu.seldevex.photoprints.services.instagram.OAuthInstagramService;
import eu.seldevex.photoprints.services.internet.CheckInternetService;
import eu.seldevex.photoprints.utils.JsonUtil;

import java.util.ArrayList;

public class InstagramFragment extends Fragment {

    /**
     * Compared with ShareActivity.mSelectedFragment to tell whether this fragment is the tab on
     * screen, which decides whether toasts are shown.
     */
    public static final String TAG = InstagramFragment.class.getSimpleName();

    private final int CODE_LOGIN = 112;
    /**
     * Milliseconds used by hide, show and setTranslation, so the scale and translation animations
     * of the add-to-basket button run for the same length of time.
     */
    private static final int FAB_ANIMATION_DURATION = 200;
    private GridRecyclerAdapter mAdapter;
    private LinearLayout mMediaContainer;
    private RecyclerView mRecyclerView;
    private ShareActivity mShareActivity;
    private Button mBtnLogin;
    private FloatingActionButton mBtnAddToCart;
    private TextView mLblFullName;
    private TextView mLblPlaceholderMessage;
    private TextView mLblNoPictures;
    private CircleImageView mImageView;
    private RelativeLayout mContainerAccountInfo;
    private RelativeLayout mContainerPhotos;
    private RelativeLayout mContainerVideos;
    private RelativeLayout mBtnLogout;
    private TextView mLblNetworkError;
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgress;
    private ProgressBar mProgressProfile;
    private ImageView mPhotos;
    private ImageView mVideos;
    private AlertDialog mDialog;
    private boolean mIsRunning;
    /**
     * Set to true in onPause and false in onResume. While it is true, every toast branch in this
     * class stays silent.
     */
    private boolean mPause;
    /**
     * Marks a refresh in progress. The first load result to finish (grid shown, empty list or
     * error) shows a single toast and clears this flag.
     */
    private boolean mRefresh;
    /**
     * Holds the selected tab, true for videos and false for photos. getMedia uses it to filter
     * freshly loaded media, and loadImages passes it to the adapter.
     */
    private boolean mIsVideo;
    /**
     * The full parsed media list, photos and videos together. The tab handlers filter it without a
     * new request, and the media error path empties it.
     */
    private ArrayList<Media> mListMedia = new ArrayList<>();
    /**
     * Paths of the items selected in the grid. addToList replaces this list, addToBasket hands it
     * to ShareActivity, and clearGrid empties it.
     */
    private ArrayList<String> mListImagePaths = new ArrayList<>();

    public InstagramFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView sets mShareActivity again, for an instance the system recreates with the empty
     * constructor.
     */
    public static InstagramFragment newInstance(ShareActivity sa) {
        InstagramFragment instagramFragment = new InstagramFragment();
        instagramFragment.mShareActivity = sa;
        return instagramFragment;
    }

    /**
     * Opens the database, reads the stored Instagram account and closes it again. The result is
     * true only when an account row exists. mShareActivity is used as the context, so it must
     * already be set by newInstance or onCreateView.
     */
    public boolean isLoggedIn() {
        SocialMediaOperations operations = new SocialMediaOperations(mShareActivity);
        operations.open();
        Authentication instagram = operations.getInstagramAccount();
        operations.close();
        return instagram != null;
    }

    /**
     * Hides the button, empties the selection and clears the adapter's marks. mAdapter is assigned
     * only when a grid is built, so a grid must have been shown before this is called.
     */
    public void clearGrid() {
        hide();
        mListImagePaths.clear();
        mAdapter.clearMarks();
    }

    public boolean getRefresh(){
        return mRefresh;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPause=true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mPause){
            mPause=false;
        }
    }

    public void refreshData(){
        // mRefresh stays true until a load result shows the refreshed (or error) toast and clears
        // it; logout also clears it.
        mRefresh=true;
        // Hides the add-to-basket button and swaps the grid and the no-pictures label for the
        // spinner, so stale content isn't shown while the reload runs.
        hide();
        Authentication instagram;
        mProgress.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        // Makes the media container non-clickable for the reload.
        mMediaContainer.setClickable(false);
        mLblNoPictures.setVisibility(View.GONE);
        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        instagram=operations.getInstagramAccount();
        operations.close();
        // The stored account is read again from the database rather than cached. If none is
        // stored, loadAccount only leaves the spinner visible.
        loadAccount(instagram);
    }

    /**
     * Asks the user to confirm before selected items are added to the basket. Only the Proceed
     * button continues, into addToBasket, and Cancel just closes the dialog.
     */
    public void performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        mDialog = builder.create();
        builder.setCancelable(false);
        // The wording follows the selection size. Exactly one path uses the singular strings. Any
        // other count, for example three paths, uses the plural strings.
        if (mListImagePaths.size() == 1) {
            builder.setTitle(R.string.string_add_item);
            builder.setMessage(R.string.string_add_selected_item);
        } else {
            builder.setTitle(R.string.string_add_items);
            builder.setMessage(R.string.string_add_selected_items);
        }
        builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                addToBasket();
            }
        });

        builder.show();
    }

    /**
     * Shows a non-cancelable progress dialog: a transparent window holding a light-green
     * indeterminate spinner. It then reads the stored account and runs GetInstagramMediaService
     * with its last argument set to true. The basket is only changed in the success callback.
     */
    private void addToBasket(){
        mProgressDialog = ProgressDialog.show(getContext(), null, null);
        ProgressBar customizedProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        customizedProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.SRC_IN);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setContentView(customizedProgressBar);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        Authentication instagram = operations.getInstagramAccount();
        operations.close();
        GetInstagramMediaService getInstagramMediaService = new GetInstagramMediaService(new SuccessListener() {
            @Override
            public void onSuccess(String response) {
                // Passes the selection to the activity with the source label "Instagram", then
                // clears the grid so the same items aren't still marked afterwards.
                mShareActivity.addToBasket(mListImagePaths, "Instagram");
                clearGrid();
                // The progress dialog stays up for 3000 ms after success. It is dismissed on the
                // main looper's handler, which keeps the dismissal on the UI thread.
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
                // Unlike success, an error dismisses the dialog at once. It replaces the grid with
                // the network-error label and hides the button, so the failed selection can't be
                // submitted again straight away.
                mShareActivity.showConnectionErrorDialog();
                mProgressDialog.dismiss();
                if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
                    Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                }
                mLblNoPictures.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mLblNetworkError.setVisibility(View.VISIBLE);
                hide();
            }
        }, getContext(), instagram, true);
        getInstagramMediaService.execute();
    }

    /**
     * Shows the connection-error dialog and the toast when login fails. The login flow is given
     * mProgressDialog, which is still null until addToBasket has run once, so the dismiss is
     * guarded.
     */
    public void onLoginError(ProgressDialog progressDialog){
        mShareActivity.showConnectionErrorDialog();
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
        if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
            Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void showProgress(){
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideLogin(){
        mBtnLogin.setVisibility(View.GONE);
        mLblPlaceholderMessage.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh grid from only the video items in mListMedia, with a new adapter created in
     * video mode.
     */
    private void showVideos(){
        ArrayList<Media> mediaList = new ArrayList<>();
        for(Media m : mListMedia){
            if(m.isVideo()){
                mediaList.add(m);
            }
        }
        if(mediaList.size()!=0) {
            mLblNoPictures.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), mediaList, true);
            mRecyclerView.setAdapter(mAdapter);
        }else{
            // With nothing to show, the views change only when no load is running, which is when
            // the spinner is GONE. Otherwise the pending load result decides the layout. The
            // network-error label takes precedence over the no-pictures label.
            if(mProgress.getVisibility()==View.GONE) {
                mRecyclerView.setVisibility(View.GONE);
                if (mLblNetworkError.getVisibility() == View.VISIBLE) {
                    mLblNoPictures.setVisibility(View.GONE);
                } else {
                    mLblNoPictures.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The mirror of showVideos, keeping only the non-video items. For example, a list of two
     * photos and one video gives a two-item grid here and a one-item grid on the videos tab.
     */
    private void showPhotos(){
        ArrayList<Media> mediaList = new ArrayList<>();
        for(Media m : mListMedia){
            if(!m.isVideo()){
                mediaList.add(m);
            }
        }
        if(mediaList.size()!=0) {
            mLblNoPictures.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), mediaList, false);
            mRecyclerView.setAdapter(mAdapter);
        }else{
            if(mProgress.getVisibility()==View.GONE) {
                mRecyclerView.setVisibility(View.GONE);
                if (mLblNetworkError.getVisibility() == View.VISIBLE) {
                    mLblNoPictures.setVisibility(View.GONE);
                } else {
                    mLblNoPictures.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instagram, container, false);
        // Reassigns the host activity here, so an instance recreated through the empty constructor
        // also gets mShareActivity.
        mShareActivity = (ShareActivity) getActivity();

        mBtnLogin = (Button) view.findViewById(R.id.btn_login);
        mBtnLogout = (RelativeLayout) view.findViewById(R.id.container_logout);
        mBtnAddToCart = (FloatingActionButton) view.findViewById(R.id.btn_add_to_basket);
        mLblFullName = (TextView) view.findViewById(R.id.lbl_full_name);
        mLblPlaceholderMessage = (TextView) view.findViewById(R.id.placeholder_message);
        mLblNoPictures = (TextView) view.findViewById(R.id.lbl_no_photos);
        mContainerPhotos = (RelativeLayout) view.findViewById(R.id.container_photos);
        mContainerVideos = (RelativeLayout) view.findViewById(R.id.container_videos);
        mPhotos = (ImageView) view.findViewById(R.id.photos);
        mVideos = (ImageView) view.findViewById(R.id.videos);
        // The photos tab is highlighted only on first creation. mIsVideo starts false, so the
        // highlight matches the default tab.
        if(savedInstanceState==null) {
            mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        }
        // The tab handlers change the highlight and mIsVideo before filtering, because getMedia
        // also reads mIsVideo when a later load arrives.
        mContainerPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                mVideos.setColorFilter(null);
                mIsVideo=false;
                showPhotos();
            }
        });

        mContainerVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                mPhotos.setColorFilter(null);
                mIsVideo=true;
                showVideos();
            }
        });
        mProgressProfile = (ProgressBar) view.findViewById(R.id.progress_bar_profile);
        // MULTIPLY tints both spinners in light green.
        mProgressProfile.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mMediaContainer = (LinearLayout) view.findViewById(R.id.container_media);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        mImageView = (CircleImageView) view.findViewById(R.id.image_view_thumbnail);
        mContainerAccountInfo = (RelativeLayout) view.findViewById(R.id.container_account_info);
        mLblNetworkError = (TextView) view.findViewById(R.id.lbl_network_error);

        SocialMediaOperations operations = new SocialMediaOperations(getContext());
        operations.open();
        // A stored account means the user stays logged in. The login controls are hidden at once,
        // and the account and media are fetched in the background through loadAccount.
        if (operations.getInstagramAccount() != null) {
            //get the stored account from the db
            Authentication instagram = operations.getInstagramAccount();
            //user is logged in therefore hide the login button
            mLblPlaceholderMessage.setVisibility(View.GONE);
            mBtnLogin.setVisibility(View.GONE);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            loadAccount(instagram);
            operations.close();
        } else {
            //show the login screen placeholder
            mBtnLogin.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mMediaContainer.setVisibility(View.GONE);
            mLblNetworkError.setVisibility(View.GONE);
            mLblPlaceholderMessage.setVisibility(View.VISIBLE);
            mLblNetworkError.setVisibility(View.GONE);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            mContainerAccountInfo.setVisibility(View.GONE);
        }
        operations.close();

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check for internet availability by calling the service
                if (mProgress.getVisibility() == View.GONE) {
                    mProgress.setVisibility(View.VISIBLE);
                    CheckInternetService checkInternetService = new CheckInternetService(new SuccessListener() {
                        @Override
                        public void onSuccess(String response) {
                            //hide the progress bar manually before starting the login
                            mProgress.setVisibility(View.GONE);
                            // The connection check passed. The OAuth flow gets the activity, the
                            // progress dialog field and this fragment, which has public callbacks
                            // such as onLoginError, hideLogin and onComplete.
                            OAuthInstagramService oAuthInstagramService = new OAuthInstagramService(mShareActivity, mProgressDialog, InstagramFragment.this);
                            oAuthInstagramService.execute();
                        }

                        @Override
                        public void onError() {
                            mShareActivity.showConnectionErrorDialog();
                            mProgress.setVisibility(View.GONE);
                            if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
                                Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    checkInternetService.execute();
                }
            }
        });

        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout is ignored while a load is running.
                if (mProgress.getVisibility() == View.GONE) {
                    SocialMediaOperations operations = new SocialMediaOperations(getContext());
                    operations.open();
                    operations.removeInstagramAccount();
                    //check whether the account was removed from the db
                    if (operations.getInstagramAccount() == null) {
                        mContainerAccountInfo.setVisibility(View.GONE);
                        // Clearing mRefresh stops a refresh started before logout from showing its
                        // toast later.
                        mRefresh=false;
                        mBtnAddToCart.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        mProgress.setVisibility(View.GONE);
                        mMediaContainer.setVisibility(View.GONE);
                        // Resets to the photos tab so the next login starts in the default state.
                        mIsVideo = false;
                        mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                        mVideos.setColorFilter(null);
                        mLblNoPictures.setVisibility(View.GONE);
                        mLblNetworkError.setVisibility(View.GONE);
                        mLblPlaceholderMessage.setVisibility(View.VISIBLE);
                        mBtnLogin.setVisibility(View.VISIBLE);
                        getActivity().invalidateOptionsMenu();
                    }
                    operations.close();
                }
            }
        });

        mBtnAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding to the basket needs write access to external storage. Without it, the
                // permission is requested with ShareActivity's request code and no dialog is
                // shown. With it, the confirmation dialog opens.
                if(ShareActivity.mPermissionWriteExternalStorageCheck!= PackageManager.PERMISSION_GRANTED){
                    //ask for permission
                    ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ShareActivity.CODE_PERMISSION_STORAGE);
                }else{
                    //permission is granted so go ahead...
                    performClick();
                }
            }
        });

        return view;
    }

    /**
     * Shrinks the button to nothing over FAB_ANIMATION_DURATION, but only when it is visible. It
     * is set to GONE in every case, so calling this on a hidden button does nothing visible.
     */
    public void hide() {
        if (mBtnAddToCart.getVisibility() == View.VISIBLE) {
            // Pivot plus translation gives the button's on-screen centre, so the scale collapses
            // towards where the button is drawn.
            float cx = mBtnAddToCart.getPivotX() + mBtnAddToCart.getTranslationX();
            float cy = mBtnAddToCart.getPivotY() + mBtnAddToCart.getTranslationY();
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, cx, cy);
            animation.setDuration(FAB_ANIMATION_DURATION);
            animation.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(animation);
        }
        mBtnAddToCart.setVisibility(View.GONE);
    }

    /**
     * The caller's list itself becomes the selection, with no copy made. clearGrid therefore
     * empties the caller's list too.
     */
    public void addToList(ArrayList<String> mListImagePaths) {
        this.mListImagePaths = mListImagePaths;
    }

    /**
     * Shows the button at its untranslated position.
     */
    public void show() {
        show(0, 0);
    }

    /**
     * Moves the button to the given offset and plays a grow-in animation only if it wasn't already
     * visible. Calling this repeatedly doesn't restart the animation.
     */
    private void show(float x, float y) {
        setTranslation(x, y);
        if (mBtnAddToCart.getVisibility() != View.VISIBLE) {
            float cx = mBtnAddToCart.getPivotX() + x;
            float cy = mBtnAddToCart.getPivotY() + y;

            ScaleAnimation a;
            // The scale is anchored at the computed centre only when both coordinates are
            // non-zero. For example, a button that hasn't been laid out yet has pivot 0,0 and x, y
            // of 0, so cx is 0. It then falls back to the middle of the view itself (0.5, 0.5
            // relative).
            if (cx != 0 && cy != 0) {
                a = new ScaleAnimation(0, 1, 0, 1, cx, cy);
            } else {
                a = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            a.setDuration(FAB_ANIMATION_DURATION);
            a.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(a);
        }
        mBtnAddToCart.setVisibility(View.VISIBLE);
    }

    private void setTranslation(float x, float y) {
        // Uses the view's property animator, which changes translation, while show and hide use a
        // separate ScaleAnimation. Both use the same interpolator and duration.
        mBtnAddToCart.animate().setInterpolator(getInterpolator()).setDuration(FAB_ANIMATION_DURATION)
                .translationX(x).translationY(y);
    }

    private Interpolator getInterpolator() {
        // The platform's decelerate_cubic interpolator is loaded from the current context on every
        // call, so this needs an attached fragment.
        return AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
    }

    public boolean isSelected() {
        return ShareActivity.mSelectedFragment.equals(TAG);
    }

    /**
     * Does nothing once the fragment is detached (context is null). Otherwise it shows the given
     * items in a new three-column grid and switches to the logged-in layout. A pending refresh
     * ends here with the "refreshed" toast.
     */
    private void loadImages(ArrayList<Media> listMedia) {
        if (getContext() != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), listMedia, mIsVideo);
            mRecyclerView.setAdapter(mAdapter);
            mMediaContainer.setVisibility(View.VISIBLE);
            mLblNoPictures.setVisibility(View.GONE);
            mBtnLogin.setVisibility(View.GONE);
            mLblPlaceholderMessage.setVisibility(View.GONE);
            mLblNetworkError.setVisibility(View.GONE);
            // Invalidating the options menu makes the activity rebuild it for the logged-in state.
            getActivity().invalidateOptionsMenu();
            mContainerAccountInfo.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            if(mRefresh){
                if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
                    Toast.makeText(getContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
                }
                mRefresh=false;
            }
        }
    }

    public void loadAccount(Authentication instagram) {
        // The spinner is shown even when no account is given. The login and logout handlers,
        // refreshData and the empty-grid branches all check this spinner's visibility.
        mProgress.setVisibility(View.VISIBLE);
        if (instagram != null) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            // The account service is given this fragment and run with the access token, which the
            // stored account holds.
            GetInstagramAccountService getInstagramAccountService = new GetInstagramAccountService(InstagramFragment.this);
            getInstagramAccountService.execute(instagram.getAccessToken());
        }
    }

    public int getLimit(){
        // Remaining basket slots: BASKET_LIMIT minus the items already in the activity's basket.
        // For example, with 4 items in the basket the result is BASKET_LIMIT - 4.
        return ShareActivity.BASKET_LIMIT-mShareActivity.getBasketList().size();
    }

    /**
     * Fetches the account's media with the service flag false, in contrast to the true used by
     * addToBasket, and renders the result for the current tab.
     */
    private void getMedia(Authentication instagram){
        GetInstagramMediaService getInstagramMediaService = new GetInstagramMediaService(new SuccessListener() {
            @Override
            public void onSuccess(String response) {
                // mListMedia is replaced by the full parsed list, so later tab switches can filter
                // it without another request. Only the items for the current tab are displayed
                // now.
                mListMedia = JsonUtil.parseInstagramPhotos(response);
                ArrayList<Media> mediaList = new ArrayList<>();
                for(Media m : mListMedia) {
                    if (mIsVideo) {
                        if (m.isVideo()) {
                            mediaList.add(m);
                        }
                    } else {
                        if (!m.isVideo()) {
                            mediaList.add(m);
                        }
                    }
                }
                // An empty filtered list still shows the account info and media area, but with the
                // no-pictures label instead of the grid. It also ends a pending refresh with the
                // "refreshed" toast.
                if(mediaList.size()!=0) {
                    loadImages(mediaList);
                }else{
                    mProgress.setVisibility(View.GONE);
                    mContainerAccountInfo.setVisibility(View.VISIBLE);
                    mMediaContainer.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    mLblNoPictures.setVisibility(View.VISIBLE);
                    if(mRefresh){
                        if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
                            Toast.makeText(getContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
                        }
                        mRefresh=false;
                    }
                }
            }

            @Override
            public void onError() {
                // The error is handled only while the login button is hidden, which is while the
                // user is still logged in. A result that arrives after logout changes nothing.
                if(mBtnLogin.getVisibility()==View.GONE) {
                    mShareActivity.showConnectionErrorDialog();
                    mProgress.setVisibility(View.GONE);
                    mLblNetworkError.setVisibility(View.VISIBLE);
                    // The old media are discarded so that switching tabs after an error shows no
                    // stale items.
                    mListMedia.clear();
                    mRecyclerView.setVisibility(View.GONE);
                    mMediaContainer.setVisibility(View.VISIBLE);
                    mContainerAccountInfo.setVisibility(View.VISIBLE);
                    if(mRefresh){
                        if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
                            Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                        }
                        mRefresh=false;
                    }
                }
            }
        }, getContext(), instagram, false);
        getInstagramMediaService.execute();
    }

    /**
     * Receives an account and updates the screen. A null account is treated as a failure: the
     * connection-error dialog and label are shown, and the avatar is reset to the placeholder
     * unless a refresh is running. A non-null account shows the avatar and name and then loads the
     * media.
     */
    public void onComplete(Authentication instagram) {
        if (instagram == null) {
            if(mProgressDialog!=null) {
                mProgressDialog.dismiss();
            }
            //show the error
            mContainerAccountInfo.setVisibility(View.VISIBLE);
            mMediaContainer.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            //show the error label
            mShareActivity.showConnectionErrorDialog();
            mLblNetworkError.setVisibility(View.VISIBLE);
            // On a refresh the current avatar is kept and the error toast is shown once;
            // otherwise the placeholder avatar is loaded, unless the fragment is detached.
            if(mRefresh){
                if(ShareActivity.mSelectedFragment.equals(TAG)&&!mPause) {
                    Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                }
                mRefresh=false;
            }else if(getContext()!=null) {
                Glide.with(getContext()).load(R.drawable.ic_person_black_24dp).into(mImageView);
            }
        } else {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            mBtnLogin.setVisibility(View.GONE);
            mLblPlaceholderMessage.setVisibility(View.GONE);
            mLblNetworkError.setVisibility(View.GONE);
            if (mProgressDialog != null) {
                //DISMISS THE PROGRESS DIALOG
                mProgressDialog.dismiss();
            }
            //load the profile picture with the label of the logged in user name
            mProgressProfile.setVisibility(View.VISIBLE);
            // A detached fragment (the screen was closed before the account arrived) has no
            // context for Glide and nothing more to show.
            if(getContext()==null) {
                return;
            }
            // On failure, the spinner is hidden and the placeholder loaded through a posted
            // Runnable, which runs after the listener has returned. The context is checked again
            // inside the Runnable because the fragment may have detached in the meantime.
            Glide.with(getContext()).load(instagram.getProfilePicture()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressProfile.setVisibility(View.GONE);
                            if(getContext()!=null) {
                                Glide.with(getContext()).load(R.drawable.ic_person_black_24dp).into(mImageView);
                            }
                        }
                    });
                    // Returning false from either method leaves Glide to finish the request
                    // normally rather than marking it handled.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                    mProgressProfile.setVisibility(View.GONE);
                    return false;
                }
            }).into(mImageView);
            // The name is set and the media request starts without waiting for the avatar. Each
            // finishes on its own.
            mLblFullName.setText(instagram.getUserName());
            getMedia(instagram);
        }
    }
}
