package eu.seldevex.photoprints.activities;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.adapters.HistoryRecyclerAdapter;
import eu.seldevex.photoprints.databases.HistoryOperations;
import eu.seldevex.photoprints.dialogs.HistoryDetailsDialog;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The past prints and transfers, newest first. A row's photos can be looked at, added to the
 * basket again, or the row deleted. The order and basket come in and go back under "Order" and
 * "Basket List"; index i of the basket belongs to URI i of the order.
 */
public class HistoryActivity extends BaseActivity {

    public static final String TAG = HistoryActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private View mContainerEmpty;
    private HistoryRecyclerAdapter mAdapter;
    private HistoryDetailsDialog mDetailsDialog;

    private ArrayList<History> mListHistory = new ArrayList<>();
    private Order mOrder;
    private ArrayList<Media> mBasketList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.nav_history);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.toolbarColor)));
        }

        mOrder = getIntent().getParcelableExtra("Order");
        mBasketList = (ArrayList<Media>) getIntent().getSerializableExtra("Basket List");

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mContainerEmpty = findViewById(R.id.container_error);

        loadHistory();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new HistoryRecyclerAdapter(this, mListHistory);
        mRecyclerView.setAdapter(mAdapter);
        updateEmpty();
    }

    /**
     * The database keeps the paths as a JSON array only; the adapter reads them as URIs of the
     * photos still on the device, with their count. A row none of whose photos is left is not
     * shown.
     */
    private void loadHistory() {
        HistoryOperations operations = new HistoryOperations(this);
        operations.open();
        ArrayList<History> listHistory = operations.getAllHistory();
        operations.close();

        Gson gson = new Gson();

        for (History history : listHistory) {
            ArrayList<Uri> listUris = new ArrayList<>();

            for (String path : gson.fromJson(history.getImagePaths(), String[].class))
                listUris.add(Uri.fromFile(new File(path)));

            listUris = checkImages(listUris);

            if (listUris.size() != 0) {
                history.setImageUris(listUris);
                history.setPhotoQuantity(String.valueOf(listUris.size()));
                mListHistory.add(history);
            }
        }

        Collections.reverse(mListHistory);
    }

    private void updateEmpty() {
        mRecyclerView.setVisibility(mListHistory.size() == 0 ? View.GONE : View.VISIBLE);
        mContainerEmpty.setVisibility(mListHistory.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One details dialog at a time; onRemoveDialog frees the slot when it closes.
     */
    public void onDetails(ArrayList<Uri> listSelected, int position) {
        if (mDetailsDialog == null) {
            mDetailsDialog = HistoryDetailsDialog.newInstance(listSelected, position, this);
            mDetailsDialog.show(getSupportFragmentManager(), HistoryDetailsDialog.TAG);
        }
    }

    public void onRemoveDialog() {
        mDetailsDialog = null;
    }

    /**
     * The photos shown in the details dialog go to the basket; position is the row they came from.
     */
    public void onDetailsAdd(ArrayList<Uri> listImageUris, int position) {
        addUrisToBasket(listImageUris);
    }

    public void onAddToBasket(int position) {
        addUrisToBasket(checkImages(mListHistory.get(position).getImageUris()));
    }

    /**
     * Appends each photo to the basket and to the order's lists, as PrintActivity.addItem does,
     * while the basket holds fewer than 50.
     */
    private void addUrisToBasket(ArrayList<Uri> listUris) {
        int added = 0;

        for (Uri uri : listUris) {
            if (mBasketList.size() >= ShareActivity.BASKET_LIMIT)
                break;

            appendToBasket(mOrder, mBasketList, new File(uri.getPath()), getString(R.string.nav_history));
            added++;
        }

        if (added < listUris.size())
            Toast.makeText(this, R.string.basket_reached_12, Toast.LENGTH_SHORT).show();
        else
            showAddedToast(added);
    }

    /**
     * Deletes the row from the database; its photos stay on the device.
     */
    public void onDelete(int position) {
        HistoryOperations operations = new HistoryOperations(this);
        operations.open();
        operations.deleteHistoryItem(String.valueOf(mListHistory.get(position).getId()));
        operations.close();

        mListHistory.remove(position);
        // Positions shift, so no row may stay swiped open
        mAdapter.swipeItemRecyclerManger.closeAllItems();
        mAdapter.notifyDataSetChanged();
        updateEmpty();
    }

    @Override
    public void onBackPressed() {
        finishWithBasket(mOrder, mBasketList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithBasket(mOrder, mBasketList);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
