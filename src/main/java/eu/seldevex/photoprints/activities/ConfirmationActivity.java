/*
 * Shows the progress of sending an order's photos, either by transfer or by printing, and reports
 * the outcome. onCreate reads the Order and Configuration and passes the image URIs through
 * checkImages. If none remain, it signals the "finish" ResultReceiver and closes at once;
 * otherwise it shows ConfirmationFragment and enqueues the photos on the manager matching
 * Order.isTransfer(). The managers call back into onImageSubmit and onFinish, which update the
 * fragment and the mFinish/mFail flags. Those flags decide when back is allowed and when the retry
 * menu item shows.
 */
package eu.seldevex.photoprints.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.ConfirmationFragment;
import eu.seldevex.photoprints.listeners.PrintManagerListener;
import eu.seldevex.photoprints.managers.PrintManager;
import eu.seldevex.photoprints.managers.TransferManager;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.Order;

import java.io.File;
import java.util.ArrayList;

public class ConfirmationActivity extends BaseActivity implements PrintManagerListener {

    public static final String TAG = ConfirmationActivity.class.getSimpleName();

    // Managers
    private PrintManager mPrintManager;
    private TransferManager mTransferManager;

    // Components
    private ConfirmationFragment mConfirmationFragment;

    // Information
    private Order mOrder;
    private Configuration mConfiguration;

    // Components
    private boolean mPause;
    /**
     * mFinish allows the back press and, with mFail, controls the retry item; mFail stays true
     * once any image has failed.
     */
    private boolean mFinish;
    private boolean mFail;
    private boolean mIsTransfer;

    /**
     * Both managers are created and this activity registers on each, but only the one matching the
     * order is used.
     */
    private void initializeManagers() {
        mPrintManager = new PrintManager();
        mPrintManager.addListener(this);
        mTransferManager = new TransferManager();
        mTransferManager.addListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPause) mPause = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while photos are sent; onFinish clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_confirmation);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.toolbarColor));

        initializeManagers();
        Intent intent = getIntent();
        if (intent != null) {
            mOrder = intent.getExtras().getParcelable("Order");
            mConfiguration = intent.getExtras().getParcelable("Configuration");
        }
        mOrder.setListImageUris(checkImages(mOrder.getListImageUris()));
        if (mOrder.getListImageUris().size() == 0) {
            if (!mPause)
                Toast.makeText(this, R.string.lbl_photo_doesnt_exist, Toast.LENGTH_SHORT).show();
            mFinish = true;
            // The launcher is told through the "finish" ResultReceiver with code 1 and an empty
            // bundle, the same signal onBackPressed sends after success.
            ResultReceiver receiver = getIntent().getParcelableExtra("finish");
            Bundle b = new Bundle();
            receiver.send(1, b);
            ShareActivity.confirmation = true;
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mConfirmationFragment = ConfirmationFragment.newInstance(mOrder, this);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_confirmation, mConfirmationFragment, ConfirmationFragment.TAG).commit();
            if (mOrder.isTransfer())
                mTransferManager.enqueuePhotos(mOrder, this);
            else
                mPrintManager.enqueuePhotos(mOrder, mConfiguration, this);
        }
    }


    public Uri startGetImageContentUri(Context context, File imageFile) {
        // Exposes the inherited getImageContentUri under a public name.
        return getImageContentUri(context, imageFile);
    }

    /**
     * Cancels on whichever manager the order was enqueued on, mirroring the branch in onCreate.
     */
    public void cancelTransaction() {
        if (mOrder.isTransfer()) {
            mTransferManager.cancelTransfer();
        } else {
            mPrintManager.cancelPrint();
        }
    }

    @Override
    public void onBackPressed() {
        // Until mFinish is set, back presses are ignored, so the user cannot leave while photos
        // are being sent.
        if (mFinish) {
            ResultReceiver receiver = getIntent().getParcelableExtra("finish");
            Bundle b = new Bundle();
            receiver.send(1, b);
            super.onBackPressed();
        }
    }

    @Override
    public void onFinish() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mConfirmationFragment.onFinish();
        ShareActivity.confirmation = true;
        mFinish = true;
        invalidateOptionsMenu();
    }

    public void onImageSubmit(boolean failed) {
        // A failure is recorded in mFail and shown by the fragment; success only updates the
        // fragment.
        if (failed) {
            mConfirmationFragment.onFail();
            mFail = true;
        } else mConfirmationFragment.onSuccess();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.retry: {
                // Retry cancels the running job and closes this screen, returning to the previous
                // one.
                cancelTransaction();
                finish();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.confirmation_options, menu);
        // The retry item is shown only when the job has finished and at least one image failed.
        if (mFinish && mFail) menu.getItem(0).setVisible(true);
        else menu.getItem(0).setVisible(false);
        return true;
    }

}
