package eu.seldevex.photoprints.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.adapters.DownloadsRecyclerAdapter;
import eu.seldevex.photoprints.databases.DownloadsOperations;
import eu.seldevex.photoprints.dialogs.FilterDialog;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The files downloaded from the online sources, newest first, filtered by source through
 * FilterDialog. A row can go to the basket or be deleted. The order and basket come in and go
 * back under "Order" and "Basket List"; index i of the basket belongs to URI i of the order.
 */
public class DownloadsActivity extends BaseActivity {

    public static final String TAG = DownloadsActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private View mContainerEmpty;
    private DownloadsRecyclerAdapter mAdapter;

    /**
     * Every row; mListMedia is the part the filter lets through, which the adapter shows.
     */
    private ArrayList<Media> mListAll;
    private ArrayList<Media> mListMedia = new ArrayList<>();
    private Order mOrder;
    private ArrayList<Media> mBasketList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.nav_downloads);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.toolbarColor)));
        }

        mOrder = getIntent().getParcelableExtra("Order");
        mBasketList = (ArrayList<Media>) getIntent().getSerializableExtra("Basket List");

        DownloadsOperations operations = new DownloadsOperations(this);
        operations.open();
        mListAll = operations.getAllDownloads();
        operations.close();
        Collections.reverse(mListAll);
        mListMedia.addAll(mListAll);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mContainerEmpty = findViewById(R.id.container_error);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DownloadsRecyclerAdapter(this, mListMedia);
        mRecyclerView.setAdapter(mAdapter);
        updateList();
    }

    /**
     * Rebinds every row (the adapter's listeners hold their bind-time positions) and shows the
     * empty text for an empty list.
     */
    private void updateList() {
        mAdapter.swipeItemRecyclerManger.closeAllItems();
        mAdapter.notifyDataSetChanged();
        mRecyclerView.setVisibility(mListMedia.size() == 0 ? View.GONE : View.VISIBLE);
        mContainerEmpty.setVisibility(mListMedia.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by FilterDialog with the row tapped: a source keeps the downloads titled with it,
     * all_downloads keeps every one.
     */
    public void applyFilter(View view) {
        int id = view.getId();
        String title = null;

        if (id == R.id.facebook)
            title = "Facebook";
        else if (id == R.id.instagram)
            title = "Instagram";
        else if (id == R.id.flickr)
            title = "Flickr";
        else if (id == R.id.tumblr)
            title = "Tumblr";
        else if (id == R.id.dropbox)
            title = "Dropbox";
        else if (id == R.id.google_drive)
            title = "Google Drive";

        mListMedia.clear();
        for (Media media : mListAll) {
            if (title == null || title.equals(media.getTitle()))
                mListMedia.add(media);
        }
        updateList();
    }

    /**
     * The downloaded file goes to the basket and the order's lists, as PrintActivity.addItem does,
     * while the basket holds fewer than 50.
     */
    public void onAddToBasket(int position) {
        Media download = mListMedia.get(position);
        String path = download.getPath();
        // A row keeps the file's path, with or without the file scheme
        File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);

        if (!file.exists()) {
            Toast.makeText(this, R.string.media_invalid, Toast.LENGTH_SHORT).show();
        } else if (mBasketList.size() >= ShareActivity.BASKET_LIMIT) {
            Toast.makeText(this, R.string.basket_reached_12, Toast.LENGTH_SHORT).show();
        } else {
            appendToBasket(mOrder, mBasketList, file, download.getTitle());
            showAddedToast(1);
        }
    }

    /**
     * Deletes the row from the database; the file stays on the device.
     */
    public void onDelete(int position) {
        Media media = mListMedia.remove(position);

        DownloadsOperations operations = new DownloadsOperations(this);
        operations.open();
        operations.deleteDownloadItem(media.getId());
        operations.close();

        mListAll.remove(media);
        updateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.downloads_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithBasket(mOrder, mBasketList);
                return true;
            case R.id.filter:
                FilterDialog.newInstance(this).show(getSupportFragmentManager(), FilterDialog.TAG);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithBasket(mOrder, mBasketList);
    }
}
