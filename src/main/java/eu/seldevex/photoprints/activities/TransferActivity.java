/*
 * Shows the images of an order in a swipeable pager and lets the user submit the transfer, pick a
 * kiosk or remove images, handing the updated order back to the caller. The order arrives as a
 * parcelable extra, with a serializable basket list for non-reprint orders. The basket is kept in
 * step with the order's URI list by index, so both are pruned together when an image file is
 * missing or removed. A timer checks the Wi-Fi network name every second on the main thread and
 * leaves the screen when it no longer matches. Back, home, an empty image list and the network
 * check all leave through onFinish.
 */
package eu.seldevex.photoprints.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.ImageFragment;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TransferActivity extends BaseActivity {

    public static final String TAG = TransferActivity.class.getSimpleName();

    private TextView mLblTitle;
    private TextView mLblKiosk;

    private Button mBtnNext;
    private Button mBtnSubmit;

    private RelativeLayout mBtnKiosks;

    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mViewPager;
    private ImageAdapter mImageAdapter;
    /**
     * Holds the fragment the adapter created most recently, which need not be the page on screen.
     */
    private ImageFragment mImageFragment;

    /**
     * Basket entries in the same order as the order's URI list. For reprint orders it stays the
     * empty list created here.
     */
    private ArrayList<Media> mListBasket = new ArrayList<>();

    private Order mOrder;

    /**
     * True between onPause and onResume; the network check skips its toast while it is set.
     */
    private boolean mPause;

    /**
     * Builds a fresh adapter so the pager recreates its pages from the current URI list, and tells
     * the indicator the page count may have changed. onRemove and onActivityResult call it after
     * changing that list.
     */
    private void initPager()
    {
        mImageAdapter = new ImageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mImageAdapter);
        mViewPager.invalidate();
        mCirclePageIndicator.notifyDataSetChanged();
        mViewPager.setAdapter(mImageAdapter);
    }

    /**
     * Runs when the confirmation screen returns, whatever the request or result code. The file
     * check from onCreate is repeated because images may have gone in the meantime. The network
     * timer is scheduled again because the submit button cancelled it before leaving.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        insertContext(this);

        int pos = 0;
        for (Uri uri : mOrder.getListImageUris()) {
            File file = new File(uri.getPath());

            if (!file.exists()) {
                // pos counts the entries, so with duplicate URIs every basket entry of the missing
                // file is marked. The basket is read at the same index as the URI list.
                deleteImageOffDevice(mOrder.getListImageUris().get(pos).getPath());
                if (!mOrder.isReprint()) {
                    mListBasket.get(pos).setDeleted(true);
                }
            }
            pos++;
        }

        ArrayList<Uri> listImageUris = mOrder.getListImageUris();
        ArrayList<Media> listDeletedPhotos = new ArrayList<>();

        // Deleted entries are collected first and removed after the loop, because removing from a
        // list while iterating over it throws ConcurrentModificationException.
        if (!mOrder.isReprint()) {
            for (Media media : mListBasket) {
                if (media.isDeleted()) {
                    listDeletedPhotos.add(media);
                }
            }
        }

        if (!mOrder.isReprint()) {
            mListBasket.removeAll(listDeletedPhotos);
        }

        // The list returned by checkImages replaces the order's list, and both the empty check and
        // the pager below read that replacement.
        mOrder.setListImageUris(checkImages(listImageUris));

        // If no image survives the check, the user is told and the screen returns its result.
        if (mOrder.getListImageUris().size() == 0) {
            Toast.makeText(this, R.string.string_unavailable_photos, Toast.LENGTH_SHORT).show();
            onFinish();
            return;
        }

        // The new adapter shows the first page, so the order's position goes there too.
        mOrder.setPosition(0);
        initPager();

        // The timer thread only posts to the main looper, so the Wi-Fi lookup, the toast and
        // onFinish all run on the UI thread.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWifiInfo = mWifiManager.getConnectionInfo();

                        // Any network name without the expected text ends the screen. The timer is
                        // cancelled first so that no later tick calls onFinish again.
                        if (!mWifiInfo.getSSID().contains("PhotoPrints"))
                        {
                            if (!mPause) {
                                Toast.makeText(TransferActivity.this, getResources()
                                        .getString(R.string.lbl_network_connection_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                            mTimer.cancel();
                            onFinish();
                        }
                    }
                });
            }
        },0,1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling a timer that onFinish or the submit button already cancelled has no further
        // effect, so this holds on every exit path.
        super.onDestroy();
        mTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPause) {
            mPause = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer);

        insertContext(this);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnKiosks = (RelativeLayout) findViewById(R.id.btn_kiosk);
        mLblKiosk = (TextView) findViewById(R.id.lbl_kiosk);

        // The network check starts before the order is read. It runs once at once and then every
        // 1000 ms.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWifiInfo = mWifiManager.getConnectionInfo();

                        if (!mWifiInfo.getSSID().contains("PhotoPrints"))
                        {
                            if (!mPause) {
                                Toast.makeText(TransferActivity.this, getResources()
                                        .getString(R.string.lbl_network_connection_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                            mTimer.cancel();
                            onFinish();
                        }
                    }
                });
            }
        },0,1000);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,
                    R.color.toolbarColor)));
        }

        // Only a fresh start reads the order. A recreated activity closes itself instead of
        // rebuilding from saved state.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            if (intent != null) {
                mOrder = intent.getExtras().getParcelable("Order");
                // Reprint orders carry no basket, so mListBasket keeps its empty initial value.
                if (!mOrder.isReprint()) {
                    mListBasket = (ArrayList<Media>) intent.getExtras().getSerializable("Basket " +
                            "List");
                }
            }
        }
        else {
            finish();
            // No order is restored, so stop here
            mTimer.cancel();
            return;
        }

        // For each URI whose file no longer exists, the image is deleted from the device and the
        // basket entry at the same index is marked deleted.
        int pos = 0;
        for (Uri uri : mOrder.getListImageUris()) {
            File file = new File(uri.getPath());

            if (!file.exists()) {
                deleteImageOffDevice(mOrder.getListImageUris().get(pos).getPath());
                if (!mOrder.isReprint()) {
                    mListBasket.get(pos).setDeleted(true);
                }
            }
            pos++;
        }

        ArrayList<Uri> listImageUris = mOrder.getListImageUris();
        ArrayList<Media> listDeletedPhotos = new ArrayList<>();

        if (!mOrder.isReprint()) {
            for (Media media : mListBasket) {
                if (media.isDeleted()) {
                    listDeletedPhotos.add(media);
                }
            }
        }

        if (!mOrder.isReprint()) {
            mListBasket.removeAll(listDeletedPhotos);
        }

        mOrder.setListImageUris(checkImages(listImageUris));

        // With no images left, the basket is emptied and the order is returned at once. The views
        // below are not wired in that case.
        if (mOrder.getListImageUris().size() == 0)
        {
            if (!mPause) {
                Toast.makeText(TransferActivity.this, getResources().
                        getString(R.string.string_unavailable_photos),Toast.LENGTH_SHORT).show();
            }
            if (!mOrder.isReprint()) {
                mListBasket.clear();
            }
            onFinish();
        }
        else {
            mLblKiosk.setText(getResources().getString(R.string.kiosk) + " " + mOrder.getKiosk());

            initPager();

            mCirclePageIndicator.setViewPager(mViewPager);
            mViewPager.setCurrentItem(mOrder.getPosition());
            // The pager keeps to the pages there are: a position past the last image (images
            // dropped since it was set) becomes the last page, and the order follows it.
            mOrder.setPosition(mViewPager.getCurrentItem());

            // Swiping keeps the order's position on the visible page, which onRemove later uses as
            // the index to drop.
            mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int
                        positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mOrder.setPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            mBtnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TransferActivity.this,
                            ConfirmationActivity.class);
                    // The timer is stopped before leaving, so the network check cannot finish this
                    // screen while the confirmation screen is open. The order is marked as a
                    // transfer and sent with a receiver that closes this activity when the next
                    // screen sends it any result.
                    mTimer.cancel();
                    mOrder.setTransfer(true);
                    intent.putExtra("Order", mOrder);
                    intent.putExtra("finish", new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            finish();
                        }
                    });
                    startActivityForResult(intent, 1);
                }
            });

            // Kiosk search starts here; onKioskResult later shows the chosen kiosk.
            mBtnKiosks.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchKiosks();
                }
            });
        }
    }

    /**
     * Pages come straight from the order's URI list, and initPager rebuilds this adapter whenever
     * that list changes.
     */
    private class ImageAdapter extends FragmentStatePagerAdapter {
        ImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Each page is a new ImageFragment for the URI at that index; the index and this
            // activity are passed along.
            mImageFragment = ImageFragment.newInstance(mOrder.getListImageUris()
                    .get(pos),TransferActivity.this,pos,false);
            return mImageFragment;
        }

        @Override
        public int getCount() {
            return mOrder.getListImageUris().size();
        }
    }

    /**
     * Common exit: stops the network timer, returns the order, and for non-reprint orders the
     * basket, with RESULT_OK, then closes. Back and home both use it, so the caller receives the
     * current order.
     */
    private void onFinish() {
        mTimer.cancel();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Order",mOrder);

        if (!mOrder.isReprint()) {
            returnIntent.putExtra("Basket List", mListBasket);
        }

        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Drops the image at the current pager position from the basket and the URI list together, so
     * their indices stay aligned, then goes back to the first page. Example: with three images at
     * position 1, the second image goes, two remain and the pager shows the first. Removing the
     * last image returns the order through onFinish.
     */
    public void onRemove() {
        if (!mOrder.isReprint()) {
            mListBasket.remove(mOrder.getPosition());
        }

        mOrder.getListImageUris().remove(mOrder.getPosition());
        mOrder.setPosition(0);

        initPager();

        if (mOrder.getListImageUris().size() == 0)
        {
            onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    /**
     * Shows the chosen kiosk in the same "kiosk name" label format used in onCreate.
     */
    public void onKioskResult(String kiosk) {
        mLblKiosk.setText(getResources().getString(R.string.kiosk) + " " + kiosk);
    }

    /**
     * Home leaves through onFinish, just as back does; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onFinish();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }
}
