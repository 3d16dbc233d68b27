/*
 * Shows a three-column grid of media passed in by the starting intent and lets the user send a
 * selection of image paths back to the caller. The selection arrives through addToList, while show
 * and hide animate the add-to-basket button in and out. Pressing that button checks the
 * write-storage permission, asking for it first if needed, and then asks for confirmation. Both
 * routes end in addToBasket, which makes a Graph API call for the current user and, if an account
 * can be parsed, returns the collected paths with RESULT_OK. The mPause flag, set in onPause and
 * cleared in onResume, keeps error toasts from appearing while the screen is in the background.
 */
package eu.seldevex.photoprints.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.adapters.GridRecyclerAdapter;
import eu.seldevex.photoprints.listeners.SuccessListener;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.UserAccount;
import eu.seldevex.photoprints.services.internet.CheckInternetService;
import eu.seldevex.photoprints.utils.JsonUtil;

import java.util.ArrayList;

public class SelectionActivity extends BaseActivity {

    public static final String TAG = SelectionActivity.class.getSimpleName();

    /**
     * Length in milliseconds of the scale animation and of the translation used when the button is
     * shown or hidden.
     */
    private static final int FAB_ANIMATION_DURATION = 200;  // in millis

    // Permissions
    public final static int PERMISSION_REQUEST_SOCIAL_MEDIA = 108;

    // Media
    private ArrayList<Media> mListMedia = new ArrayList<>();
    /**
     * Paths of the selected images, replaced as a whole by addToList. It starts empty, so before
     * any selection the dialog uses the singular text and addToBasket would return an empty list.
     */
    private  ArrayList<String> mListImagePaths = new ArrayList<>();

    // Views
    private RecyclerView mRecyclerView;
    private GridRecyclerAdapter mAdapter;

    /**
     * Floating button that starts the add-to-basket flow; hide and show change only its
     * visibility, scale and translation.
     */
    private FloatingActionButton mBtnAddToBasket;

    // Toast
    private Toast mToast;

    // Selection
    private int mSelectionLimit;

    // Misc
    private boolean mIsShowing;
    /**
     * Last result of the write-storage permission check. The click handler reads it again before
     * each use, because the permission can change while the screen is open and the value from
     * onCreate may no longer hold.
     */
    private int mPermissionWriteExternalStorageCheck;
    /**
     * True between onPause and onResume; error toasts are skipped while it is set.
     */
    private boolean mPause;
    /**
     * Spinner dialog shown while the Graph request runs and dismissed from its callback.
     */
    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_photo);

        mPermissionWriteExternalStorageCheck = ContextCompat.checkSelfPermission(
                SelectionActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,
                    R.color.toolbarColor)));
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The list arrives as a serializable extra under this key, and the limit defaults to 0
            // when the caller sends none. The views below are wired only when there is an intent.
            mListMedia = (ArrayList<Media>) intent.getSerializableExtra("Images Object List");
            mSelectionLimit = intent.getIntExtra("Limit",0);

            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            mBtnAddToBasket = (FloatingActionButton) findViewById(R.id.btn_add_to_basket);

            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
            mRecyclerView.setLayoutManager(layoutManager);
            // The grid is filled from mListMedia, the same list object the intent delivered.
            mAdapter = new GridRecyclerAdapter(null, SelectionActivity.this,
                    SelectionActivity.this,mListMedia,false);
            mRecyclerView.setAdapter(mAdapter);

            mBtnAddToBasket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Check permissions
                    mPermissionWriteExternalStorageCheck = ContextCompat.checkSelfPermission(
                            SelectionActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // When the permission is missing, the outcome of the request arrives in
                    // onRequestPermissionsResult, which shows the same confirmation dialog if it
                    // is granted. Otherwise the dialog is shown right away.
                    if (mPermissionWriteExternalStorageCheck != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(SelectionActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_SOCIAL_MEDIA);
                    }
                    else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SelectionActivity.this);
                        dialog.setCancelable(false);
                        // Plural texts are used only for more than one path, so zero or one
                        // selected path both get the singular title and message.
                        if (mListImagePaths.size() > 1) {
                            dialog.setTitle(R.string.string_add_items);
                            dialog.setMessage(R.string.string_add_selected_items);
                        } else {
                            dialog.setTitle(R.string.string_add_item);
                            dialog.setMessage(R.string.string_add_selected_item);
                        }

                        dialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // Only the positive button continues; cancel just closes the dialog and
                        // leaves the selection as it is.
                        dialog.setPositiveButton(R.string.proceed, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                addToBasket();
                            }
                        });

                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Stores a toast so the home button can cancel it before leaving.
     */
    public void setToast(Toast toast) {
        mToast = toast;
    }

    /**
     * Returns the selection limit read from the intent, or 0 if none was sent.
     */
    public int getLimit() {
        return  mSelectionLimit;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    /**
     * Runs the internet check in the background and closes the screen only when it reports an
     * error; success is ignored.
     */
    public void onConnectionCheck() {
        new CheckInternetService(new SuccessListener() {
            @Override
            public void onSuccess(String message) {}

            @Override
            public void onError() {
                finish();
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets toasts show again once the screen is back in front.
        if (mPause) {
            mPause = false;
        }
    }

    /**
     * finish only schedules the close, so the toast below is still raised in this call when the
     * screen was in front.
     */
    public void onConnectionError() {
        finish();
        if (!mPause) {
            Toast.makeText(SelectionActivity.this, getString(R.string.lbl_network_connection_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a blocking spinner, then asks the Graph API for the current user's profile fields with
     * the stored access token. The parsed account is not kept. A non-null result returns the
     * selected paths under "Media Uris" with RESULT_OK. A null result shows a connection error and
     * closes with no result set, which the caller receives as RESULT_CANCELED.
     */
    private void addToBasket()
    {
        mProgressDialog = ProgressDialog.show(this, null, null);
        // The tinted spinner sits in a transparent window so only the circle shows over the grid,
        // and setCancelable(false) keeps the user from dismissing it while the request runs.
        ProgressBar spinner = new ProgressBar(this, null,
                android.R.attr.progressBarStyle);
        spinner.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setContentView(spinner);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Bundle params = new Bundle();
        params.putString("fields", "id,name,email,cover,picture.type(large)");

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            Log.d(TAG, response.toString());
                            UserAccount userAccount =
                                    JsonUtil.parseFacebookAccount(response);
                            if (userAccount != null) {
                                mProgressDialog.dismiss();
                                Intent cartIntent = new Intent();
                                cartIntent.putStringArrayListExtra("Media Uris",mListImagePaths);
                                setResult(Activity.RESULT_OK,cartIntent);
                                finish();
                            }
                            else {
                                mProgressDialog.dismiss();
                                if (!mPause) {
                                    Toast.makeText(SelectionActivity.this, getResources()
                                            .getString(R.string.lbl_network_connection_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Shrinks the button to nothing when it is visible. In every case the method ends with the
     * button gone.
     */
    public void hide() {
        if(mBtnAddToBasket.getVisibility() == View.VISIBLE) {
            // The pivot is shifted by the current translation. With a pivot of (28, 28) and a
            // translation of (0, 40), the scale centers on (28, 68).
            float pivotX = mBtnAddToBasket.getPivotX() + mBtnAddToBasket.getTranslationX();
            float pivotY = mBtnAddToBasket.getPivotY() + mBtnAddToBasket.getTranslationY();
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, pivotX, pivotY);
            scaleAnimation.setDuration(FAB_ANIMATION_DURATION);
            scaleAnimation.setInterpolator(getInterpolator());

            mBtnAddToBasket.startAnimation(scaleAnimation);
        }

        mBtnAddToBasket.setVisibility(View.GONE);
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list are
     * seen here and in what addToBasket returns.
     */
    public void addToList(ArrayList<String> listImagePaths) {
        Log.d(TAG,listImagePaths.toString());
        mListImagePaths = listImagePaths;
    }

    /**
     * Shows the button back at its untranslated position.
     */
    public void show() {
        show(0f, 0f);
    }

    /**
     * Moves the button to the given translation and grows it from zero size only if it was not yet
     * visible. The final setVisibility makes it visible either way.
     */
    private void show(float translationX, float translationY) {
        setTranslation(translationX, translationY);

        if (mBtnAddToBasket.getVisibility() != View.VISIBLE)
        {
            float pivotX = mBtnAddToBasket.getPivotX() + translationX;
            float pivotY = mBtnAddToBasket.getPivotY() + translationY;
            ScaleAnimation scaleAnimation;

            // A pivot coordinate of 0, such as before the view has a size, would scale from an
            // edge, so the view's own center is used instead. Otherwise the pivot plus translation
            // is used, as in hide.
            if (pivotX == 0 || pivotY == 0) {
                scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                        Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            }
            else {
                scaleAnimation = new ScaleAnimation(0, 1, 0, 1, pivotX, pivotY);
            }

            scaleAnimation.setDuration(FAB_ANIMATION_DURATION);
            scaleAnimation.setInterpolator(getInterpolator());
            mBtnAddToBasket.startAnimation(scaleAnimation);
        }
        mBtnAddToBasket.setVisibility(View.VISIBLE);
    }

    /**
     * The property animator starts by itself at the next frame, so no start call is needed. The
     * button glides to the given translation rather than jumping.
     */
    private void setTranslation(float x, float y) {
        mBtnAddToBasket.animate()
                .setInterpolator(getInterpolator())
                .setDuration(FAB_ANIMATION_DURATION)
                .translationX(x)
                .translationY(y);
    }

    /**
     * Loads the platform's decelerating cubic curve each time it is called.
     */
    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(this, android.R.interpolator.decelerate_cubic);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home button is handled: it cancels the stored toast, if any, so the toast does
        // not linger after the screen, then closes it. Every item, handled or not, returns true.
        switch (id) {
            case android.R.id.home:
                if (mToast != null) {
                    mToast.cancel();
                }
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_SOCIAL_MEDIA: {
                // An empty result array, as when the request is interrupted, counts as denied and
                // gets the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same confirmation dialog as the button handler, shown once the permission is
                    // granted so the user need not press the button again.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SelectionActivity.this);
                    dialog.setCancelable(false);
                    if (mListImagePaths.size() > 1) {
                        dialog.setTitle(R.string.string_add_items);
                        dialog.setMessage(R.string.string_add_selected_items);
                    }
                    else {
                        dialog.setTitle(R.string.string_add_item);
                        dialog.setMessage(R.string.string_add_selected_item);
                    }

                    dialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setPositiveButton(R.string.proceed, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            addToBasket();
                        }
                    });

                    dialog.show();
                }
                else {
                    Toast.makeText(this, R.string.storage_denied,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
