/*
 * Shows the photos waiting in the basket and drives checkout from it. onCreate takes the basket
 * list and the Order from the launching intent, drops any media whose image file is gone, and
 * shows either the list or an empty-state panel. mBasketList and the Order's two URI lists are
 * kept index-aligned, so every removal touches all three at the same position. Checkout runs
 * through onCheckout, which checks location, Wi-Fi and connectivity and then opens the kiosk
 * search or fetches the system configuration. Those results launch PrintActivity or
 * TransferActivity, and their results come back through onActivityResult, which refreshes the
 * list.
 */
package eu.seldevex.photoprints.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.adapters.CartRecyclerAdapter;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.io.File;
import java.util.ArrayList;

public class BasketActivity extends BaseActivity {
    public static final String TAG = BasketActivity.class.getSimpleName();

    // Layout
    private LinearLayout mContainerError;
    private RecyclerView mRecyclerView;

    // Progress
    private ProgressDialog mProgressDialog;

    // Adapters
    private CartRecyclerAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    // Data
    private Order mOrder;
    private Configuration mConfiguration;
    /**
     * Holds one Media per photo, at the same index as its URI in the Order's image and temp image
     * URI lists.
     */
    private ArrayList<Media> mBasketList = new ArrayList<>();

    // Components
    private boolean mPause;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.toolbarColor)));
        }

        insertContext(this);

        mContainerError = (LinearLayout) findViewById(R.id.container_error);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_cart);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (intent != null) {
            mBasketList = (ArrayList<Media>) bundle.getSerializable("Basket List");
            mOrder = intent.getExtras().getParcelable("Order");
            // Mark media whose image file no longer exists
            for (Uri uri : mOrder.getListImageUris()) {
                File file = new File(uri.getPath());
                if (!file.exists()) {
                    // Position is the URI's index in the Order list, used as an index into
                    // mBasketList; marking happens before any removal so the indices still match,
                    // e.g. URIs [a, b, c] with b missing marks media 1.
                    int position = mOrder.getListImageUris().indexOf(uri);
                    mBasketList.get(position).setDeleted(true);
                }
            }
            ArrayList<Uri> imageUris = mOrder.getListImageUris();
            // Remove the deleted media from the basket
            ArrayList<Media> deletedMedia = new ArrayList<>();
            for (Media media : mBasketList) {
                if (media.isDeleted()) deletedMedia.add(media);
            }
            // Deleted media are collected first and removed afterwards, because removing inside
            // the for-each loop would throw a ConcurrentModificationException.
            mBasketList.removeAll(deletedMedia);
            // The order's URI lists are replaced by what checkImages returns for them.
            mOrder.setListImageUris(checkImages(imageUris));
            mOrder.setListTempImageUris(checkImages(mOrder.getListTempImageUris()));
            // An empty basket shows the error container instead of the list, and no layout manager
            // or adapter is created in that case.
            if (mBasketList == null || mBasketList.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mContainerError.setVisibility(View.VISIBLE);
            } else {
                mLinearLayoutManager = new LinearLayoutManager(this);
                mRecyclerView.setLayoutManager(mLinearLayoutManager);
                mAdapter = new CartRecyclerAdapter(this, mBasketList);
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Returns the current Order and basket to the caller as RESULT_OK; both the back button and
     * the home arrow finish through here, so the caller always gets the edited state back.
     */
    private void onFinish() {
        Intent intent = new Intent();
        intent.putExtra("Order", mOrder);
        intent.putExtra("Basket List", mBasketList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        insertContext(this);
        // The request code is not checked, so results from PrintActivity (13) and TransferActivity
        // (1333) are handled the same way. The basket is only replaced when an Order also came
        // back, and no data at all resets to a new Order and an empty basket.
        if (data != null) {
            if (data.getExtras().getParcelable("Order") != null) {
                mOrder = data.getExtras().getParcelable("Order");
                if (data.getSerializableExtra("Basket List") != null) {
                    mBasketList = (ArrayList<Media>) data.getSerializableExtra("Basket List");
                }
            }
        } else {
            mOrder = new Order();
            mBasketList.clear();
        }
        // The adapter is rebuilt because mBasketList may now be a different list object than the
        // one the old adapter holds.
        updateAdapter();
        if (mBasketList.size() == 0) hideList();
        invalidateOptionsMenu();
    }

    /**
     * Shows a modal, non-cancelable spinner tinted light green on a transparent window; the dialog
     * is kept in mProgressDialog so later steps can dismiss it.
     */
    public void showProgress() {
        mProgressDialog = ProgressDialog.show(this, null, null);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorLightGreen), PorterDuff.Mode.SRC_IN);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setContentView(progressBar);
        mProgressDialog.setCancelable(false);
    }

    public void dismissProgress() {
        mProgressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart_options, menu);
        // Menu items 0 and 1 are hidden while the basket is empty; invalidateOptionsMenu calls
        // after deletions or results rebuild the menu through here.
        if (mBasketList.size() == 0) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        } else {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
        }
        return true;
    }

    private void showDeleteAllCartItemsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.remove_all_items);
        alertDialog.setMessage(R.string.remove_all_basket);
        alertDialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The data is cleared first and the list view is animated out. The adapter is
                // notified and the empty state shown only after 400 ms, so the remove animation
                // can play before the rows disappear.
                removeAllItems();
                invalidateOptionsMenu();
                final Animation animation = startAnimation(mRecyclerView);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        hideList();
                        animation.cancel();
                    }
                };
                handler.postDelayed(runnable, 400);
            }
        });
        alertDialog.show();
    }

    @Override
    public void onConfigurationResult(Configuration configuration) {
        mProgressDialog.dismiss();
        if (configuration != null) {
            Intent intent = new Intent(this, PrintActivity.class);
            intent.putExtra("Order", mOrder);
            intent.putExtra("Configuration", configuration);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Basket List", mBasketList);
            intent.putExtras(bundle);
            startActivityForResult(intent, 13);
        } else {
            if (!mPause) {
                Toast.makeText(this, getResources().getString(R.string.lbl_network_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the chosen kiosk on the Order and opens TransferActivity with request code 1333; its
     * result comes back through onActivityResult.
     */
    public void onKioskResult(String kiosk) {
        Intent intent = new Intent(this, TransferActivity.class);
        mOrder.setKiosk(kiosk);
        intent.putExtra("Order", mOrder);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Basket List", mBasketList);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1333);
    }

    /**
     * Re-enters the checkout flow, which now finds Wi-Fi on and continues to the connectivity
     * check.
     */
    public void onWifiResult() {
        onCheckout();
    }

    public void onCheckout() {
        // A new spinner is shown if there is none yet or if the previous one has been dismissed,
        // so repeated calls do not stack dialogs.
        if (mProgressDialog == null) showProgress();
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            showProgress();
        }
        // Location is checked before Wi-Fi, so with location off the flow stops at the dialog and
        // the spinner stays up.
        if (!isLocationOn()) {
            showTurnLocationOnDialog(false);
        } else {
            if (!isWifiEnabled()) {
                if (!mPause) Toast.makeText(this, R.string.enabling_wifi, Toast.LENGTH_SHORT).show();
                // After enabling Wi-Fi the flow waits in checkWifiEnabled, and checkout resumes
                // through onWifiResult rather than continuing here.
                enableWifi();
                checkWifiEnabled();
            } else {
                boolean connected = isNetworkConnectedFromServer();
                if (connected) {
                    // A connected SSID containing "PhotoPrints" goes to the kiosk search, and any
                    // other network fetches the system configuration, whose answer arrives in
                    // onConfigurationResult.
                    if (mWifiManager.getConnectionInfo().getSSID().contains("PhotoPrints")) {
                        mProgressDialog.dismiss();
                        searchKiosks();
                    } else {
                        getSystemConfiguration();
                    }
                } else {
                    mProgressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // An empty grantResults array counts as denied; a grant restarts checkout from the
                // top.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCheckout();
                } else {
                    Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showCheckoutCartDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.checkout_items);
        alertDialog.setMessage(R.string.checkout_all_items);
        alertDialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                onCheckout();
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids not listed here, so none fall through to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onFinish();
                break;
            }
            case R.id.checkout: {
                // Checkout and delete-all both go through a confirmation dialog first.
                showCheckoutCartDialog();
                break;
            }
            case R.id.trash: {
                showDeleteAllCartItemsDialog();
                break;
            }
        }
        return true;
    }

    /**
     * Creates a new adapter over the current mBasketList and attaches whatever layout manager is
     * current, which onDelete may just have replaced with a scrolled one.
     */
    private void updateAdapter() {
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new CartRecyclerAdapter(this, mBasketList);
        mRecyclerView.setAdapter(mAdapter);
    }

    private Animation startAnimation(View view) {
        // Starts the list_view_remove animation on the given view and returns it so the caller can
        // cancel it after the delay.
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.list_view_remove);
        view.startAnimation(animation);
        return animation;
    }

    private void removeAllItems() {
        // The lists are cleared together to keep them index-aligned.
        mBasketList.clear();
        mOrder.getListImageUris().clear();
        mOrder.getListTempImageUris().clear();
    }

    private void removeItem(int position) {
        // The same position is removed from each list to keep them index-aligned.
        mBasketList.remove(position);
        mOrder.getListImageUris().remove(position);
        mOrder.getListTempImageUris().remove(position);
    }

    /**
     * Switches to the empty state and is never reversed in this class, so an emptied basket stays
     * hidden until the activity is recreated.
     */
    private void hideList() {
        mRecyclerView.setVisibility(View.GONE);
        mContainerError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mPause is true between onPause and onResume and suppresses toasts while the activity is
        // not in the foreground.
        mPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPause) mPause = false;
    }

    public void onDelete(final int position) {
        // The data is removed before the adapter is told, so the row view at that position is
        // still attached and can be animated.
        removeItem(position);
        invalidateOptionsMenu();
        View view = mLinearLayoutManager.findViewByPosition(position);
        startAnimation(view);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                if (mBasketList.size() == 0) hideList();
                else {
                    int to;
                    // After 400 ms the list is rebuilt, scrolled to the previous row. For example,
                    // deleting position 3 scrolls to 2, and deleting position 0 stays at 0.
                    if (position == 0) to = 0;
                    else to = position - 1;
                    mLinearLayoutManager = new LinearLayoutManager(BasketActivity.this);
                    mLinearLayoutManager.scrollToPosition(to);
                    updateAdapter();
                }
            }
        };
        handler.postDelayed(runnable, 400);
    }
}
