/*
 * Shows a Dropbox source screen: a login button when no token is stored, otherwise the account
 * name and a three-column grid of photos or videos. onCreateView picks the starting screen from
 * getStoredToken; a login started here is finished in onResume, which stores the token and calls
 * loadAccount. loadAccount chains three background services (account, then file list, then media),
 * each success starting the next and every failure going to onLoadError. The grid adapter reports
 * its selection through addToList and the button through show and hide, and performClick hands a
 * copy of that selection to the basket. mShareActivity is assigned only in newInstance, and most
 * methods here read it.
 */
package eu.seldevex.photoprints.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.GridRecyclerAdapter;
import eu.seldevex.photoprints.databases.SocialMediaOperations;
import eu.seldevex.photoprints.factory.DropboxClientFactory;
import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.preferences.SharedPreferences;
import eu.seldevex.photoprints.services.dropbox.GetDropboxAccountService;
import eu.seldevex.photoprints.services.dropbox.GetDropboxFilesService;
import eu.seldevex.photoprints.services.dropbox.GetDropboxMediaService;

import java.util.ArrayList;

/**
 * The Dropbox source: login through the Dropbox SDK, the account's name, and a grid of its
 * photos or videos. Selected photos are downloaded into the basket by ShareActivity; a video opens
 * the frame capture through ShareActivity.
 */
public class DropboxFragment extends Fragment {

    public static final String TAG = DropboxFragment.class.getSimpleName();

    /**
     * Length of the add-to-basket button's grow and shrink animation, used by scaleAnimation in
     * both directions.
     */
    private static final int FAB_ANIMATION_DURATION = 200;  // in millis

    private ShareActivity mShareActivity;

    private View mBtnLogin;
    private View mBtnLogout;
    private FloatingActionButton mBtnAddToBasket;
    private TextView mLblFullName;
    private TextView mLblPlaceholderMessage;
    private TextView mLblNoMedia;
    private TextView mLblNetworkError;
    private View mContainerAccountInfo;
    private View mContainerMedia;
    private ImageView mPhotos;
    private ImageView mVideos;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;

    private GridRecyclerAdapter mAdapter;
    /**
     * Photos and videos of the last load; the grid shows the kind of the selected tab.
     */
    private ArrayList<Media> mListMedia = new ArrayList<>();
    /**
     * The grid's own list of selected paths, handed over by addToList.
     */
    private ArrayList<String> mListImagePaths = new ArrayList<>();
    /**
     * mIsVideo is the selected tab (false means photos); mRefresh is set by refreshData so that
     * showRefreshed can toast once; mPause is true between onPause and onResume and suppresses
     * that toast.
     */
    private boolean mIsVideo, mRefresh, mPause;
    /**
     * Set when the SDK's login was started here, so onResume reads its token only then.
     */
    private boolean mLoginStarted;

    /**
     * The only place mShareActivity is set; preferences, the database, the basket and the options
     * menu are all reached through it.
     */
    public static DropboxFragment newInstance(ShareActivity shareActivity) {
        DropboxFragment fragment = new DropboxFragment();
        fragment.mShareActivity = shareActivity;
        return fragment;
    }

    /**
     * The stored token while the "Login" preference says logged in, otherwise null.
     */
    private String getStoredToken() {
        // The preference flag is read first, so the database is not opened while logged out.
        if (!mShareActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
                .getBoolean(SharedPreferences.DROPBOX_LOGIN, false))
            return null;

        // The database is opened and closed around this single read.
        SocialMediaOperations operations = new SocialMediaOperations(mShareActivity);
        operations.open();
        Authentication authentication = operations.getDropboxAccount();
        operations.close();

        // Null also when the flag is set but no account row exists, so callers treat that case as
        // logged out.
        return authentication != null ? authentication.getAccessToken() : null;
    }

    /**
     * Each call reads the preferences and the database again rather than caching the result.
     */
    public boolean isLoggedIn() {
        return getStoredToken() != null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dropbox, container, false);

        mBtnLogin = view.findViewById(R.id.btn_login);
        mBtnLogout = view.findViewById(R.id.container_logout);
        mBtnAddToBasket = (FloatingActionButton) view.findViewById(R.id.btn_add_to_basket);
        mLblFullName = (TextView) view.findViewById(R.id.lbl_full_name);
        mLblPlaceholderMessage = (TextView) view.findViewById(R.id.placeholder_message);
        mLblNoMedia = (TextView) view.findViewById(R.id.lbl_no_photos);
        mLblNetworkError = (TextView) view.findViewById(R.id.lbl_network_error);
        mContainerAccountInfo = view.findViewById(R.id.container_account_info);
        mContainerMedia = view.findViewById(R.id.container_media);
        mPhotos = (ImageView) view.findViewById(R.id.photos);
        mVideos = (ImageView) view.findViewById(R.id.videos);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Three columns per row for the thumbnails.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        // Tints the spinner by multiplying its drawable with the light green colour.
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before leaving for the SDK's login screen; the flag is what tells onResume
                // that a returning token belongs to this fragment.
                mLoginStarted = true;
                Auth.startOAuth2Authentication(getContext(), getString(R.string.dropbox_app_key));
            }
        });

        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not while a load runs, so its result cannot fill the logged-out screen
                if (mProgress.getVisibility() == View.GONE)
                    logout();
            }
        });

        view.findViewById(R.id.container_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(false);
            }
        });

        view.findViewById(R.id.container_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(true);
            }
        });

        mBtnAddToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 118 is the write-storage request ShareActivity answers with performClick()
                if (ShareActivity.mPermissionWriteExternalStorageCheck != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ShareActivity.CODE_PERMISSION_STORAGE);
                else
                    performClick();
            }
        });

        // Chooses the first screen: a stored token starts loading at once, otherwise the login
        // screen shows.
        String token = getStoredToken();

        if (token != null)
            loadAccount(token);
        else
            showLoggedOut();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Checked by showRefreshed, so a refresh that completes while paused shows no toast.
        mPause = true;
    }

    /**
     * The SDK's login comes back here: its token is stored and the account loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPause = false;

        if (mLoginStarted) {
            mLoginStarted = false;
            // Null when the login was cancelled; then nothing is stored and the logged-out screen
            // stays as it was.
            String token = Auth.getOAuth2Token();

            if (token != null) {
                Authentication authentication = new Authentication();
                authentication.setAccessToken(token);

                SocialMediaOperations operations = new SocialMediaOperations(mShareActivity);
                operations.open();
                operations.insertDropboxAccount(authentication);
                operations.close();

                // A client made with an older token would be kept by init
                DropboxClientFactory.setClientNull();
                loadAccount(token);
            }
        }
    }

    /**
     * Account, then the list of files, then a temporary link for each photo or video.
     */
    private void loadAccount(String token) {
        // Must run before the services below, as each one takes its client from
        // DropboxClientFactory.getClient().
        DropboxClientFactory.init(token);

        // Switches to the loading state: login and message views hidden, account and media
        // containers shown with the spinner, and the grid hidden until the media arrive.
        mBtnLogin.setVisibility(View.GONE);
        mLblPlaceholderMessage.setVisibility(View.GONE);
        mLblNetworkError.setVisibility(View.GONE);
        mLblNoMedia.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mContainerAccountInfo.setVisibility(View.VISIBLE);
        mContainerMedia.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        // Rebuilds the options menu so it can reflect that an account is now loaded.
        mShareActivity.invalidateOptionsMenu();

        // First step of the chain; its success sets the name and calls getFiles, and its failure
        // ends in onLoadError.
        new GetDropboxAccountService(DropboxClientFactory.getClient(), new GetDropboxAccountService.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                // The display name of the account, as given by the Dropbox user object.
                mLblFullName.setText(result.getName().getDisplayName());
                getFiles();
            }

            @Override
            public void onError(Exception e) {
                onLoadError();
            }
        }).execute();
    }

    private void getFiles() {
        new GetDropboxFilesService(DropboxClientFactory.getClient(), new GetDropboxFilesService.Callback() {
            @Override
            public void onComplete(ListFolderResult result) {
                ArrayList<String> listFilePaths = new ArrayList<>();

                // Entries that are not files, such as folders, are skipped; the lower-case path of
                // each file is passed on to getMedia.
                for (Metadata metadata : result.getEntries()) {
                    if (metadata instanceof FileMetadata)
                        listFilePaths.add(metadata.getPathLower());
                }

                getMedia(listFilePaths);
            }

            @Override
            public void onError(Exception e) {
                onLoadError();
            }
        }).execute();
    }

    private void getMedia(ArrayList<String> listFilePaths) {
        new GetDropboxMediaService(DropboxClientFactory.getClient(), new GetDropboxMediaService.Callback() {
            @Override
            public void onComplete(ArrayList<Media> listMedia) {
                // Holds both photos and videos; showMedia filters them by the selected tab.
                mListMedia = listMedia;
                mProgress.setVisibility(View.GONE);
                showMedia();
                showRefreshed();
            }

            @Override
            public void onError(Exception e) {
                onLoadError();
            }
        }, listFilePaths).execute();
    }

    private void onLoadError() {
        // Does nothing once the login button is visible, so an error from a load cannot replace
        // the logged-out screen.
        if (mBtnLogin.getVisibility() == View.GONE) {
            mShareActivity.showConnectionErrorDialog();
            // Cleared so a later showMedia cannot show media from an earlier load.
            mListMedia.clear();
            mProgress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mLblNoMedia.setVisibility(View.GONE);
            mLblNetworkError.setVisibility(View.VISIBLE);
            showRefreshed();
        }
    }

    /**
     * The toast is tied to one refresh: mRefresh is cleared even when no toast shows, so a refresh
     * that ends in the background never toasts later.
     */
    private void showRefreshed() {
        if (mRefresh) {
            mRefresh = false;
            // Toasts only when this fragment is the one ShareActivity reports as selected and it
            // is not paused.
            if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause)
                Toast.makeText(getContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
        }
    }

    private void selectTab(boolean isVideo) {
        mIsVideo = isVideo;
        // The chosen tab's icon gets the dark primary tint and the other's tint is removed.
        mPhotos.setColorFilter(isVideo ? null : ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        mVideos.setColorFilter(isVideo ? ContextCompat.getColor(getContext(), R.color.colorPrimaryDark) : null);
        // The new grid starts without a selection
        hide();
        mListImagePaths = new ArrayList<>();

        // The grid is rebuilt here only after a load has finished without error; during a load,
        // getMedia's callback calls showMedia with the new mIsVideo.
        if (mProgress.getVisibility() == View.GONE && mLblNetworkError.getVisibility() == View.GONE)
            showMedia();
    }

    /**
     * A new grid of the selected tab's kind, or the "none" text.
     */
    private void showMedia() {
        // Example: with 3 photos and 2 videos loaded and the videos tab selected, the new grid
        // gets the 2 videos.
        ArrayList<Media> listMedia = new ArrayList<>();

        for (Media media : mListMedia) {
            if (media.isVideo() == mIsVideo)
                listMedia.add(media);
        }

        if (listMedia.size() != 0) {
            mLblNoMedia.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // A fresh adapter each time, so marks from the previous tab or load do not carry over;
            // it receives this fragment and the video flag.
            mAdapter = new GridRecyclerAdapter(this, mShareActivity, getContext(), listMedia, mIsVideo);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mLblNoMedia.setText(mIsVideo ? R.string.no_videos : R.string.no_photos);
            mLblNoMedia.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the account and its media again (the options menu's refresh).
     */
    public void refreshData() {
        // Refresh does nothing while logged out.
        String token = getStoredToken();

        if (token != null) {
            // Set before loading so that either getMedia's success or onLoadError can toast once.
            mRefresh = true;
            hide();
            // The old selection is dropped together with the button, since the grid is rebuilt.
            mListImagePaths = new ArrayList<>();
            loadAccount(token);
        }
    }

    /**
     * Asks before the selected photos go to the basket.
     */
    public void performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);

        // One path gets the singular title and message; any other count, including zero, gets the
        // plural ones.
        if (mListImagePaths.size() == 1) {
            builder.setTitle(R.string.string_add_item);
            builder.setMessage(R.string.string_add_selected_item);
        } else {
            builder.setTitle(R.string.string_add_items);
            builder.setMessage(R.string.string_add_selected_items);
        }

        builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A copy, as the grid's own list is emptied right after
                mShareActivity.addToBasket(new ArrayList<>(mListImagePaths), "Dropbox");
                // The button, the fragment's list and the adapter's marks are all reset, so the
                // grid shows nothing selected after the handover.
                hide();
                mListImagePaths.clear();
                mAdapter.clearMarks();
            }
        });

        builder.show();
    }

    /**
     * Deletes the stored account and clears the factory's client, so the next login builds a
     * client from the new token.
     */
    private void logout() {
        SocialMediaOperations operations = new SocialMediaOperations(mShareActivity);
        operations.open();
        operations.removeDropboxAccount();
        operations.replicateDropboxLogout();
        operations.close();
        DropboxClientFactory.setClientNull();

        // Cleared so a refresh begun before logout cannot toast later.
        mRefresh = false;
        showLoggedOut();
    }

    /**
     * Resets everything a load fills in: media list, tab back to photos with its tint, selection
     * and button, then shows the login screen and rebuilds the options menu.
     */
    private void showLoggedOut() {
        mListMedia = new ArrayList<>();
        mIsVideo = false;
        mPhotos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        mVideos.setColorFilter(null);
        hide();
        mListImagePaths = new ArrayList<>();

        mContainerAccountInfo.setVisibility(View.GONE);
        mContainerMedia.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mLblNoMedia.setVisibility(View.GONE);
        mLblNetworkError.setVisibility(View.GONE);
        mLblPlaceholderMessage.setVisibility(View.VISIBLE);
        mBtnLogin.setVisibility(View.VISIBLE);
        mShareActivity.invalidateOptionsMenu();
    }

    /**
     * The room left in the basket under 50.
     */
    public int getLimit() {
        // BASKET_LIMIT minus the basket's current size; with 12 paths in the basket it returns
        // BASKET_LIMIT minus 12.
        return ShareActivity.BASKET_LIMIT - mShareActivity.getBasketList().size();
    }

    /**
     * Keeps the given list itself rather than a copy, so changes the adapter makes to it are seen
     * here; performClick copies it before handing it on.
     */
    public void addToList(ArrayList<String> listImagePaths) {
        mListImagePaths = listImagePaths;
    }

    /**
     * Animates only when the button was not already visible, so repeated calls do not replay the
     * grow animation.
     */
    public void show() {
        if (mBtnAddToBasket.getVisibility() != View.VISIBLE)
            mBtnAddToBasket.startAnimation(scaleAnimation(0, 1));
        mBtnAddToBasket.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks only a visible button; calls on a hidden one just keep it gone.
     */
    public void hide() {
        if (mBtnAddToBasket.getVisibility() == View.VISIBLE)
            mBtnAddToBasket.startAnimation(scaleAnimation(1, 0));
        mBtnAddToBasket.setVisibility(View.GONE);
    }

    private Animation scaleAnimation(float from, float to) {
        // Scales both axes from the view's centre, since the pivots are half its width and height.
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(FAB_ANIMATION_DURATION);
        // Decelerating cubic curve: fast at the start, slowing towards the end.
        animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic));
        return animation;
    }
}
