/*
 * Hosts the print flow for one order. It reads the Order, the Configuration and, unless the order
 * is a reprint, a basket list of Media from the launching intent, and drops entries whose image
 * files no longer exist. It then shows either the settings step or, when the configuration reports
 * a compatible system, the edit step directly. A Timer calls getSystemConfiguration every second
 * while the screen is active, and a null configuration result ends the flow. The add and remove
 * methods change the order's image URIs, temporary image URIs and basket list at the same index so
 * the three stay aligned. Confirmation runs in a separate activity; when it returns, the same
 * pruning runs again and polling restarts.
 */
package eu.seldevex.photoprints.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.EditFragment;
import eu.seldevex.photoprints.fragments.SettingsFragment;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PrintActivity extends BaseActivity {

    public static final String TAG = PrintActivity.class.getSimpleName();

    private SettingsFragment mSettingsFragment;
    private EditFragment mEditFragment;
    private Order mOrder;
    private Configuration mConfiguration;
    /**
     * Stays the empty list for reprints; otherwise it holds one Media per image URI at the same
     * index and is handed back to the caller by onFinish.
     */
    private ArrayList<Media> mListBasket = new ArrayList<>();
    private String mTextPrinterNameOne;
    private String mTextPrinterNameTwo;
    private String mTextFinishType;
    private String mTextPhotoSize;
    /**
     * Cancelled in onDestroy and before each exit or hand-off to confirmation, so polling does not
     * outlive this screen.
     */
    private Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        registerWifi();
        insertContext(this);
        // Set up the action bar.
        setUpActionBar();

        // A delay of 0 makes the first poll run at once, then every 1000 ms on the Timer's own
        // thread rather than the UI thread.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getSystemConfiguration();
            }
        }, 0, 1000);

        Intent intent = getIntent();

        if (intent != null) {
            // getExtras() is read without a null check, so the launching intent must carry the
            // Order and Configuration extras.
            mOrder = intent.getExtras().getParcelable("Order");
            mConfiguration = intent.getExtras().getParcelable("Configuration");

            if (!mOrder.isReprint()) {
                // Only non-reprint orders come with a basket; for reprints mListBasket keeps the
                // empty list from its declaration.
                mListBasket = (ArrayList<Media>) intent.getExtras().getSerializable("Basket List");
            }

        }

        // The basket list is index-aligned with the image URIs, so a missing file flags the basket
        // entry at the same index. position counts the entries, so an image listed twice flags
        // both.
        int position = 0;
        for (Uri uri : mOrder.getListImageUris()) {
            File file = new File(uri.getPath());

            if (!file.exists()) {

                deleteImageOffDevice(mOrder.getListImageUris().get(position).getPath());

                if (!mOrder.isReprint()) {
                    mListBasket.get(position).setDeleted(true);
                }
            }
            position++;
        }

        ArrayList<Uri> listImageUris = mOrder.getListImageUris();
        ArrayList<Uri> listTempImageUris = new ArrayList<>();
        ArrayList<Media> listMedia = new ArrayList<>();

        // Missing temporary URIs are collected first and removed afterwards, because removing
        // inside a for-each loop over the same list would throw ConcurrentModificationException.
        for (Uri uri : mOrder.getListTempImageUris()) {
            File file = new File(uri.getPath());

            if (!file.exists()) {
                listTempImageUris.add(uri);
            }
        }

        mOrder.getListTempImageUris().removeAll(listTempImageUris);

        // The same collect-then-remove approach, applied to basket entries flagged by the first
        // loop.
        if (!mOrder.isReprint()) {
            for (Media media : mListBasket) {
                if (media.isDeleted()) {
                    listMedia.add(media);
                }
            }
        }

        if (!mOrder.isReprint()) {
            mListBasket.removeAll(listMedia);
        }

        // The zero-size test below uses the list that checkImages returns.
        mOrder.setListImageUris(checkImages(listImageUris));

        // With no usable image left, the temporary copies are deleted and the screen closes
        // through handleZeroImages instead of showing any step.
        if (mOrder.getListImageUris().size() == 0) {
            deleteAllTempImages(mOrder.getListTempImageUris());
            handleZeroImages();
        } else {
            commitFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }

    @Override
    public void onConfigurationResult(Configuration configuration) {
        // A non-null configuration is ignored here. Only a failed poll matters, and it closes the
        // flow through onFinish so the caller still gets the order back.
        if (configuration == null) {
            Toast.makeText(PrintActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
            mTimer.cancel();
            onFinish();
        }
    }

    // Set up the action bar.
    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Shows a message, stops polling and closes with RESULT_OK but no result Intent, unlike
     * onFinish.
     */
    public void handleZeroImages() {
        Toast.makeText(getApplicationContext(), R.string.lbl_photo_doesnt_exist, Toast.LENGTH_SHORT).show();
        mTimer.cancel();
        setResult(RESULT_OK);
        finish();
    }

    public void commitFragment() {

        // A compatible system skips the settings step. Either fragment goes on the back stack
        // under its tag, which onPrevious later looks up.
        if (mConfiguration.isSystemCompatible()) {
            mEditFragment = EditFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_print, mEditFragment, EditFragment.TAG)
                    .addToBackStack(EditFragment.TAG).commit();
        } else {
            mSettingsFragment = SettingsFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_print, mSettingsFragment, SettingsFragment.TAG)
                    .addToBackStack(SettingsFragment.TAG).commit();
        }
    }

    /**
     * These pass-through methods expose base-activity helpers and state to the fragments, which
     * receive this activity through newInstance.
     */
    public Order retrieveAspectRatio(String size) {
        return getAspectRatio(size);
    }

    public Order getOrder() {
        return mOrder;
    }

    public String retrievePath(Uri uri) {
        return getPath(uri);
    }

    public void onRemoveFile(String path) {
        removeFile(path);
    }

    public Configuration retrieveConfiguration() {
        return mConfiguration;
    }

    /**
     * Removes the item at the order's current position from every aligned list. The temp file is
     * deleted before its URI is removed because its path is read from that list; reversing the two
     * steps would delete the following item's file. The basket is untouched for reprints.
     */
    public void removeItem() {

        mOrder.getListImageUris().remove(mOrder.getPosition());

        deleteImageOffDevice(mOrder.getListTempImageUris().get(mOrder.getPosition()).getPath());

        mOrder.getListTempImageUris().remove(mOrder.getPosition());

        if (!mOrder.isReprint()) {
            mListBasket.remove(mOrder.getPosition());
        }
    }

    public void addItem(int position, Uri uri) {
        mOrder.getListImageUris().add(position, uri);
        mOrder.getListTempImageUris().add(position, uri);

        if (!mOrder.isReprint()) {
            File imageFile = new File(uri.getPath());
            Media media = new Media();
            media.setCreatedTime(getFormattedDate());
            media.setTitle("WPS Print");
            media.setPath("file://" + imageFile.getPath());
            media.setData(imageFile.getPath());
            mListBasket.add(position, media);
        }
    }

    /**
     * Moves from settings to the edit step after logging the chosen size, finish and quantity; the
     * replaced settings fragment stays reachable through the back stack.
     */
    public void onNext() {
        mEditFragment = EditFragment.newInstance(this);
        Log.d(TAG, "Print Size & Queue :: " + mOrder.getPrintSizeText() + " " + mOrder.getPrintSize());
        Log.d(TAG, "Finish Type :: " + mOrder.getFinishType());
        Log.d(TAG, "Print Quantity :: " + mOrder.getQuantity());

        getSupportFragmentManager().beginTransaction().replace(R.id.container_print, mEditFragment, EditFragment.TAG)
                .addToBackStack(EditFragment.TAG).commit();
    }

    /**
     * Clearing mEditFragment makes the next back press leave the flow. An existing settings
     * fragment is put back without a new back-stack entry; otherwise a fresh one is created and
     * pushed.
     */
    public void onPrevious() {
        mEditFragment = null;

        if (getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_print,
                    SettingsFragment.newInstance(this)).addToBackStack(SettingsFragment.TAG).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_print,
                    getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG)).commit();
        }
    }

    /**
     * Polling stops while confirmation is open and restarts in onActivityResult. Request code 1
     * marks this launch, so a cancelled confirmation is not treated like a cancelled crop or edit.
     */
    public void onPrint() {
        mTimer.cancel();
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("Order", mOrder);
        intent.putExtra("Configuration", mConfiguration);
        // The confirmation screen can close this activity through this receiver. Cancelling the
        // Timer here also stops one that onActivityResult has started again.
        intent.putExtra("finish", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mTimer.cancel();
                finish();
            }
        });
        startActivityForResult(intent, 1);
    }

    public void startGalleryAddImage(File file) {
        galleryAddImage(file);
    }

    public void startCopyFile(File src, File dst) throws IOException {
        copyFile(src, dst);
    }

    public Uri startGetImageContentUri(Context context, File file) {
        return getImageContentUri(context, file);
    }

    /**
     * Common exit: sends the current order and, for non-reprint orders, the pruned basket list to
     * the caller with RESULT_OK.
     */
    public void onFinish() {
        mTimer.cancel();
        Intent intent = new Intent();
        intent.putExtra("Order", mOrder);

        if (!mOrder.isReprint()) {
            intent.putExtra("Basket List", mListBasket);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A null mEditFragment means settings is showing, so back leaves the flow; from the edit
        // step, back returns to settings.
        if (mEditFragment == null) {
            onFinish();
        } else {
            mEditFragment = null;
            onPrevious();
        }
    }

    /**
     * Works only while the edit step is current, since mEditFragment is null otherwise.
     */
    public void onRemove() {
        mEditFragment.onRemove();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Every item returns true, so no menu selection reaches the base class.
            case android.R.id.home:
                onFinish();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        insertContext(this);
        // Repeats onCreate's pruning against the files as they now exist on disk, then refreshes
        // the edit step's list.
        int position = 0;
        for (Uri uri : mOrder.getListImageUris()) {
            File file = new File(uri.getPath());

            if (!file.exists()) {

                deleteImageOffDevice(mOrder.getListImageUris().get(position).getPath());

                if (!mOrder.isReprint()) {
                    mListBasket.get(position).setDeleted(true);
                }
            }
            position++;
        }

        ArrayList<Uri> listImageUris = mOrder.getListImageUris();
        ArrayList<Uri> listTempImageUris = new ArrayList<>();
        ArrayList<Media> listMedia = new ArrayList<>();

        for (Uri uri : mOrder.getListTempImageUris()) {
            File file = new File(uri.getPath());

            if (!file.exists()) {
                listTempImageUris.add(uri);
            }
        }

        mOrder.getListTempImageUris().removeAll(listTempImageUris);

        if (!mOrder.isReprint()) {
            for (Media media : mListBasket) {
                if (media.isDeleted()) {
                    listMedia.add(media);
                }
            }
        }

        if (!mOrder.isReprint()) {
            mListBasket.removeAll(listMedia);
        }

        mOrder.setListImageUris(checkImages(listImageUris));

        mEditFragment.updateAdapter();

        // A cancelled Timer cannot schedule again, so a new one is created to resume polling
        // stopped by onPrint; one still running (after a crop or edit) is cancelled first.
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getSystemConfiguration();
            }
        }, 0, 1000);

        // A successful crop hands the UCrop output URI to the edit step, which asks whether to
        // overwrite. A cancelled result from any request other than confirmation (code 1) discards
        // the working file, and an OK result from confirmation does nothing here.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);

            mEditFragment.showOverwriteDialog(resultUri);

        } else if (requestCode != 1 && resultCode == RESULT_CANCELED) {

            mEditFragment.onRemoveFile();
        }
    }
}
