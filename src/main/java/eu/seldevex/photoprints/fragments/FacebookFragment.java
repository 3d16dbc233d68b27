/*
 * Signs the user in to Facebook, fetches their profile and photo albums through the Graph API, and
 * shows them in a list with the account name and picture above it. onCreateView binds the views,
 * registers the login callbacks and then calls onLoggedIn or onLoggedOut depending on whether an
 * access token exists. onLoggedIn and refreshData both go through load, which chains
 * getUserAccount into getFacebookMedia and finally into loadAlbums, which builds a new adapter
 * over mListMedia. mRefresh, mPause and ShareActivity.mSelectedFragment together decide whether a
 * finished load shows a toast. onActivityResult has to forward to mCallbackManager for the login
 * callbacks to fire.
 */
package eu.seldevex.photoprints.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.adapters.FacebookRecyclerAdapter;
import eu.seldevex.photoprints.listeners.SuccessListener;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.UserAccount;
import eu.seldevex.photoprints.services.internet.CheckInternetService;
import eu.seldevex.photoprints.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment shows all the albums present in the user's facebook
 */
public class FacebookFragment extends Fragment {

    // TAG
    public static final String TAG = FacebookFragment.class.getSimpleName();

    // Views
    private Button mBtnLogin;
    /**
     * The logout click only acts while mProgress is GONE, and refreshData makes it unclickable
     * until a load ends, so the user cannot log out while a request is still filling these views.
     */
    private RelativeLayout mBtnLogout;
    private RecyclerView mRecyclerViewAlbums;
    private TextView mLblName;
    private TextView mLblPlaceholderMessage;
    private TextView mLblError;
    private TextView mLblNoAlbums;
    private ProgressBar mProgress;
    private ProgressBar mProgressBarProfile;
    private View mDividerTop;
    private CircleImageView mImageView;
    private RelativeLayout mContainerAccountInfo;

    // Boolean
    private boolean mLoggingIn;
    /**
     * Set by refreshData. It is cleared once a load finishes, whatever its outcome, and also by
     * onLoggedOut. It decides whether a finished load shows the "refreshed" toast, or the error
     * toast when the account fails.
     */
    private boolean mRefresh;
    /**
     * Set in onPause and cleared in onResume; while true, the refresh and error toasts are
     * suppressed so they do not appear over another screen.
     */
    private boolean mPause;

    // Activity
    private ShareActivity mShareActivity;

    // Variables
    private ArrayList<Media> mListMedia = new ArrayList<>();

    // Adapter
    private FacebookRecyclerAdapter mAdapter;

    //CallbackManager
    private CallbackManager mCallbackManager;

    public FacebookFragment() {
        // Required empty public constructor
    }

    /**
     * The method returns a new instance of the FacebookFragment class
     *
     * @param activity A reference to the 'ShareActivity'
     * @return A new instance of the FacebookFragment
     */
    public static FacebookFragment newInstance(ShareActivity activity) {
        final FacebookFragment fragment = new FacebookFragment();
        // onCreateView sets mShareActivity again, for a fragment the system recreates with the
        // empty constructor. Several callbacks below call showConnectionErrorDialog on it.
        fragment.mShareActivity = activity;
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Boolean set to true
        mPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPause) {
            mPause = false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login activity's result to mCallbackManager, which dispatches it to the
        // FacebookCallback registered in onCreateView; without this, onSuccess, onCancel and
        // onError would never run for a login.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This method creates a new instance of the adapter and sets the adapter for the RecyclerView
     */
    private void loadAlbums() {

        // getContext is null once the fragment is detached, and in that case the whole update is
        // skipped, including clearing mRefresh.
        if (getContext() != null) {
            mProgress.setVisibility(View.GONE);
            mContainerAccountInfo.setVisibility(View.VISIBLE);
            mDividerTop.setVisibility(View.VISIBLE);
            mRecyclerViewAlbums.setVisibility(View.VISIBLE);
            mLblError.setVisibility(View.GONE);
            mLblNoAlbums.setVisibility(View.GONE);
            // A new adapter is built on every load because getFacebookMedia assigns a fresh list
            // to mListMedia, and the old adapter still holds the previous list.
            mAdapter = new FacebookRecyclerAdapter(mShareActivity, FacebookFragment.this, getContext(), mListMedia);
            mRecyclerViewAlbums.setAdapter(mAdapter);
            mBtnLogout.setClickable(true);
            // After a refresh, the flag is cleared whether or not the toast is shown; the toast
            // itself appears only if this fragment is the selected tab and the screen is not
            // paused.
            if (mRefresh) {
                if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause) {
                    Toast.makeText(getContext(), R.string.refreshed, Toast.LENGTH_SHORT).show();
                }
                mRefresh = false;
            }
        }
    }

    /**
     * Runs an internet check where only failure has an effect: it shows the activity's connection
     * dialog and the error label, and keeps the account header visible with the albums hidden.
     */
    public void onConnectionCheck() {
        final CheckInternetService checkInternetService = new CheckInternetService(new SuccessListener() {
            @Override
            public void onSuccess(final String message) {
            }

            @Override
            public void onError() {
                mShareActivity.showConnectionErrorDialog();
                mImageView.setVisibility(View.VISIBLE);
                mRecyclerViewAlbums.setVisibility(View.GONE);
                mLblError.setVisibility(View.VISIBLE);
                mLblNoAlbums.setVisibility(View.GONE);
                mContainerAccountInfo.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                mDividerTop.setVisibility(View.VISIBLE);
            }
        });
        checkInternetService.execute();
    }

    /**
     * Get the User's albums from Facebook
     */
    private void getFacebookMedia() {
        // Requests the albums of the user owning the current token; the callback below either
        // fills mListMedia and calls loadAlbums, or shows the "no albums" state.
        final GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/albums",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null && response.getJSONObject() != null) {
                            Log.d(TAG, response.toString());
                            final JSONObject object = response.getJSONObject();
                            // The list is replaced rather than cleared, so the current adapter
                            // keeps showing the old albums until loadAlbums swaps in a new
                            // adapter.
                            mListMedia = new ArrayList<>();
                            try {
                                // getJSONArray and getString throw when a key is missing, so an
                                // album without a name, id or created_time makes the whole
                                // response fall into the catch below, which shows "no albums" even
                                // if the other albums were valid.
                                final JSONArray array = object.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    final JSONObject jsonObject = array.getJSONObject(i);
                                    final Media media = new Media();
                                    media.setName(jsonObject.getString("name"));
                                    media.setId(jsonObject.getString("id"));
                                    media.setCount(jsonObject.optInt("count"));
                                    media.setCreatedTime(jsonObject.getString("created_time"));
                                    // An empty album may have no count or cover_photo: it counts 0
                                    // and keeps no cover, and the other albums are still shown.
                                    final JSONObject coverPhoto = jsonObject.optJSONObject("cover_photo");
                                    if (coverPhoto != null) {
                                        media.setCoverPhoto(coverPhoto.getString("id"));
                                    }

                                    mListMedia.add(media);
                                }

                                // A parsed but empty data array, for example "data": [], gives the
                                // same view as a parse failure: the spinner is hidden, the
                                // no-albums label is shown and logout is enabled again.
                                if (mListMedia.size() != 0) {
                                    loadAlbums();
                                } else {
                                    mBtnLogout.setClickable(true);
                                    mProgress.setVisibility(View.GONE);
                                    mLblNoAlbums.setVisibility(View.VISIBLE);
                                    mRecyclerViewAlbums.setVisibility(View.GONE);
                                    // A refresh that finds no albums ends silently, without the
                                    // "refreshed" toast.
                                    mRefresh = false;
                                }

                            } catch (JSONException e) {
                                mBtnLogout.setClickable(true);
                                mProgress.setVisibility(View.GONE);
                                mLblNoAlbums.setVisibility(View.VISIBLE);
                                mRecyclerViewAlbums.setVisibility(View.GONE);
                                mRefresh = false;
                            }

                        } else {
                            // A null response, or one without a JSON body, is handled like an
                            // empty album list.
                            mBtnLogout.setClickable(true);
                            mProgress.setVisibility(View.GONE);
                            mLblNoAlbums.setVisibility(View.VISIBLE);
                            mRecyclerViewAlbums.setVisibility(View.GONE);
                            mRefresh = false;
                        }
                    }
                });
        final Bundle params = new Bundle();
        // The fields parameter limits the response to these keys; the parsing above depends on
        // name, id and created_time being among them.
        params.putString("fields", "name,id,created_time,count, cover_photo");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Lets callers tell whether a refresh is still in progress, since the flag stays true until a
     * load finishes or the user logs out.
     */
    public boolean getRefresh() {
        return mRefresh;
    }

    /**
     * Hides the list and disables logout before reloading; load starts a request only when an
     * access token exists, and it is the finishing load that restores clickability.
     */
    public void refreshData() {
        mRefresh = true;
        mRecyclerViewAlbums.setVisibility(View.GONE);
        mBtnLogout.setClickable(false);
        load();
    }

    /**
     * Get the User's details from Facebook
     */
    private void getUserAccount() {
        // The picture.type(large) field asks the Graph API for the large profile picture;
        // JsonUtil.parseFacebookAccount turns the response into a UserAccount.
        final Bundle params = new Bundle();
        params.putString("fields", "id,name,email,cover,picture.type(large)");
        final GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {

                            Log.d(TAG, response.toString());
                            // A null account takes the error branch below, which treats it as a
                            // connection failure.
                            final UserAccount userAccount = JsonUtil.parseFacebookAccount(response);
                            if (userAccount != null) {

                                // The spinner is turned on again because the album request
                                // follows; loadAlbums or the no-albums branch of getFacebookMedia
                                // hides it.
                                mProgress.setVisibility(View.VISIBLE);
                                mContainerAccountInfo.setVisibility(View.VISIBLE);
                                mDividerTop.setVisibility(View.VISIBLE);
                                mLblError.setVisibility(View.GONE);
                                mRecyclerViewAlbums.setVisibility(View.VISIBLE);
                                mLblPlaceholderMessage.setVisibility(View.GONE);
                                mBtnLogin.setVisibility(View.GONE);
                                // Asks the activity to rebuild its options menu, now that the
                                // fragment shows a logged-in account.
                                if (getActivity() != null) {
                                    getActivity().invalidateOptionsMenu();
                                }
                                mProgressBarProfile.setVisibility(View.VISIBLE);
                                // getContext is null once the fragment is detached, for example
                                // when the screen was closed before the request completed.
                                if (userAccount.getProfilePicture() != null && getContext() != null) {
                                    Glide.with(getContext())
                                            .load(userAccount.getProfilePicture())
                                            .listener(new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                    // Posts the fallback to a Handler so the new load
                                                    // into mImageView starts after this listener
                                                    // returns, not from inside the failed request's
                                                    // callback.
                                                    Handler handler = new Handler();
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mProgressBarProfile.setVisibility(View.GONE);
                                                            if (getContext() != null) {
                                                                Glide
                                                                        .with(getContext())
                                                                        .load(R.drawable.ic_person_black_24dp)
                                                                        .into(mImageView);
                                                            }

                                                        }
                                                    });

                                                    // Returning false means the failure is not consumed,
                                                    // so Glide still notifies the target in its usual
                                                    // way.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                    mProgressBarProfile.setVisibility(View.GONE);
                                                    // Returning false lets Glide set the drawable on
                                                    // mImageView itself; this listener only hides the
                                                    // profile spinner.
                                                    return false;
                                                }
                                            })
                                            .into(mImageView);
                                }
                                if (userAccount.getName() != null) {
                                    mLblName.setText(userAccount.getName());
                                } else {
                                    mLblName.setText(R.string.name_unavailable);
                                }

                                // Albums are requested only after the account request succeeds, so
                                // the two requests never run in parallel.
                                getFacebookMedia();
                            } else {
                                // On a failed account load, any albums already in the list are
                                // cleared and the adapter notified, so no stale albums stay behind
                                // the error label.
                                mProgress.setVisibility(View.GONE);
                                mBtnLogout.setClickable(true);
                                if (mAdapter != null) {
                                    mListMedia.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                mRecyclerViewAlbums.setVisibility(View.GONE);
                                mLblError.setVisibility(View.VISIBLE);

                                mShareActivity.showConnectionErrorDialog();

                                // A first load shows the account header with the default person
                                // icon, while a failed refresh keeps the existing header and shows
                                // a toast instead, then clears mRefresh.
                                if (!mRefresh) {

                                    mContainerAccountInfo.setVisibility(View.VISIBLE);
                                    mImageView.setVisibility(View.VISIBLE);
                                    if (getContext() != null) {
                                        Glide.with(getContext())
                                                .load(R.drawable.ic_person_black_24dp)
                                                .into(mImageView);
                                    }
                                    mDividerTop.setVisibility(View.VISIBLE);
                                } else {
                                    if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause) {
                                        Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                                    }
                                    mRefresh = false;
                                }
                            }
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Loads the fragment
     */
    private void load() {

        // With no token, nothing happens and no spinner is shown.
        if (AccessToken.getCurrentAccessToken() != null) {
            mProgress.setVisibility(View.VISIBLE);
            getUserAccount();
        }
    }

    /**
     * CHeck to see if current user is logged in
     */
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Remove all the Views
     */
    private void onLoggedOut() {
        // Resets the screen to the logged-out state; clearing mRefresh also means that a load
        // still pending shows no "refreshed" or error toast.
        mListMedia.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mRefresh = false;
        mContainerAccountInfo.setVisibility(View.GONE);
        mRecyclerViewAlbums.setVisibility(View.GONE);
        mDividerTop.setVisibility(View.GONE);
        mLblNoAlbums.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mLblError.setVisibility(View.GONE);
        mLblPlaceholderMessage.setVisibility(View.VISIBLE);
        mBtnLogin.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Show Views if the user is logged in
     */
    private void onLoggedIn() {
        // The login prompt is hidden before load runs, so the spinner and then the account header
        // take its place.
        mLblPlaceholderMessage.setVisibility(View.GONE);
        mBtnLogin.setVisibility(View.GONE);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        load();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inflater.inflate(R.layout.fragment_facebook, container, false);
        // The hosting activity must be a ShareActivity, or this cast throws; it replaces the
        // reference given to newInstance.
        mShareActivity = (ShareActivity) getActivity();

        // A new CallbackManager is made for each view creation and is used both by
        // onActivityResult and by the login callback registered below.
        mCallbackManager = CallbackManager.Factory.create();

        mBtnLogin = view.findViewById(R.id.btn_login);
        mBtnLogout = view.findViewById(R.id.container_logout);

        mProgressBarProfile = view.findViewById(R.id.progress_bar_profile);
        // The spinner's indeterminate drawable is tinted light green by multiplying its colours.
        mProgressBarProfile.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);

        mRecyclerViewAlbums = view.findViewById(R.id.recycler_view_albums);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerViewAlbums.setLayoutManager(linearLayoutManager);

        mLblName = view.findViewById(R.id.lbl_full_name);
        mLblPlaceholderMessage = view.findViewById(R.id.placeholder_message);
        mLblError = view.findViewById(R.id.lbl_error);
        mLblNoAlbums = view.findViewById(R.id.lbl_no_photos);
        mProgress = view.findViewById(R.id.progress);
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorLightGreen), PorterDuff.Mode.MULTIPLY);
        mDividerTop = view.findViewById(R.id.divider_top);
        mImageView = view.findViewById(R.id.image_view_thumbnail);
        mContainerAccountInfo = view.findViewById(R.id.container_account_info);

        // Login manager
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // mLoggingIn ignores further taps while a connection check or login is in
                // progress; it is cleared when the check fails and in each login callback.
                if (!mLoggingIn) {
                    mLoggingIn = true;
                    mProgress.setVisibility(View.VISIBLE);
                    final CheckInternetService checkInternetService = new CheckInternetService(new SuccessListener() {
                        @Override
                        public void onSuccess(String message) {
                            mProgress.setVisibility(View.GONE);
                            mLoggingIn = true;
                            // The permissions requested include user_photos, which the /me/albums
                            // request relies on.
                            LoginManager.getInstance().logInWithReadPermissions(FacebookFragment.this.getActivity(),
                                    Arrays.asList("user_photos", "user_videos", "public_profile"));
                        }

                        @Override
                        public void onError() {
                            mProgress.setVisibility(View.GONE);
                            mLoggingIn = false;
                            if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause) {
                                Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                            }
                            mShareActivity.showConnectionErrorDialog();

                        }
                    });
                    checkInternetService.execute();
                }
            }
        });

        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible spinner means a load is running, and then the tap does nothing.
                if (mProgress.getVisibility() == View.GONE) {

                    LoginManager.getInstance().logOut();

                    // The views are reset only after confirming that the SDK has cleared the
                    // current token.
                    if (AccessToken.getCurrentAccessToken() == null) {
                        onLoggedOut();
                    }
                }
            }
        });

        // The callbacks are registered on the shared LoginManager instance, and results reach them
        // through mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                mLoggingIn = false;
                // A successful login goes straight into loading the account and albums.
                onLoggedIn();
            }

            @Override
            public void onCancel() {
                mLoggingIn = false;
                // A cancelled login brings back the prompt and button; the spinner was already
                // hidden when the connection check succeeded.
                mLblPlaceholderMessage.setVisibility(View.VISIBLE);
                mBtnLogin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(final FacebookException error) {
                mLoggingIn = false;
                if (ShareActivity.mSelectedFragment.equals(TAG) && !mPause) {
                    Toast.makeText(getContext(), R.string.lbl_network_connection_error, Toast.LENGTH_SHORT).show();
                }
                // Login errors show the connection dialog even when the toast is suppressed
                // because the fragment is paused or not selected.
                mShareActivity.showConnectionErrorDialog();

            }
        });

        // The starting state depends on whether the SDK already has a current access token, so a
        // user who is still signed in goes straight to loading without tapping login.
        if (AccessToken.getCurrentAccessToken() == null) {
            onLoggedOut();
        } else {
            onLoggedIn();
        }

        return view;
    }
}
