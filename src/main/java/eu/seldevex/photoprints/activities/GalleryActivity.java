package eu.seldevex.photoprints.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.adapters.GridRecyclerAdapter;
import eu.seldevex.photoprints.fragments.GalleryPhotosFragment;
import eu.seldevex.photoprints.fragments.GalleryVideosFragment;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import java.util.ArrayList;

/**
 * The photos or videos of one gallery album in a grid. Photos are picked up to "Limit" and go back
 * as "Media Uris" (local paths); a video opens VideoCaptureActivity, whose order and basket go back
 * under "Order" and "Basket List".
 */
public class GalleryActivity extends BaseActivity {

    public static final String TAG = GalleryActivity.class.getSimpleName();

    private static final int FAB_ANIMATION_DURATION = 200;  // in millis
    private static final int CODE_VIDEO_CAPTURE = 1901;

    private RecyclerView mRecyclerView;
    private FloatingActionButton mBtnAddToBasket;

    private ArrayList<String> mListPaths = new ArrayList<>();
    /**
     * The grid's own list of selected paths, handed over by addToList.
     */
    private ArrayList<String> mListImagePaths = new ArrayList<>();
    private String mBucketName;
    private int mLimit;
    private boolean mIsVideo, mPause;

    // Videos only: passed on to the frame capture and handed back from it
    private Order mOrder;
    private ArrayList<Media> mListBasket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        mListPaths = intent.getStringArrayListExtra("Images");
        mBucketName = intent.getStringExtra("Bucket Name");
        mLimit = intent.getIntExtra("Limit", 0);
        mIsVideo = intent.getBooleanExtra("Is Video", false);

        if (mIsVideo) {
            mOrder = intent.getParcelableExtra("Order");
            mListBasket = (ArrayList<Media>) intent.getSerializableExtra("Basket List");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mBucketName);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.toolbarColor)));
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mBtnAddToBasket = (FloatingActionButton) findViewById(R.id.btn_add_to_basket);

        mBtnAddToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        loadGrid();
    }

    private void loadGrid() {
        ArrayList<Media> listMedia = new ArrayList<>();

        for (String path : mListPaths) {
            Media media = new Media();
            media.setPath(path);
            media.setVideo(mIsVideo);
            listMedia.add(media);
        }

        mRecyclerView.setAdapter(new GridRecyclerAdapter(null, this, this, listMedia, mIsVideo));
    }

    private void showAddDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);

        if (mListImagePaths.size() == 1) {
            dialog.setTitle(R.string.string_add_item);
            dialog.setMessage(R.string.string_add_selected_item);
        } else {
            dialog.setTitle(R.string.string_add_items);
            dialog.setMessage(R.string.string_add_selected_items);
        }

        dialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putStringArrayListExtra("Media Uris", new ArrayList<>(mListImagePaths));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        dialog.show();
    }

    /**
     * How many photos may still be picked: the room left in the basket under 50.
     */
    public int getLimit() {
        return mLimit;
    }

    public void addToList(ArrayList<String> listImagePaths) {
        mListImagePaths = listImagePaths;
    }

    public void show() {
        if (mBtnAddToBasket.getVisibility() != View.VISIBLE) {
            mBtnAddToBasket.startAnimation(scaleAnimation(0, 1));
        }
        mBtnAddToBasket.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mBtnAddToBasket.getVisibility() == View.VISIBLE) {
            mBtnAddToBasket.startAnimation(scaleAnimation(1, 0));
        }
        mBtnAddToBasket.setVisibility(View.GONE);
    }

    private Animation scaleAnimation(float from, float to) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(FAB_ANIMATION_DURATION);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.decelerate_cubic));
        return animation;
    }

    /**
     * A video was tapped: its frames are captured in VideoCaptureActivity.
     */
    public void onSelected(String path) {
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Basket List", mListBasket);
        intent.putExtras(bundle);
        intent.putExtra("Order", mOrder);
        intent.putExtra("Bucket Name", mBucketName);
        intent.putExtra("Image Path", path);
        intent.putExtra("isPortrait", isPortrait(path));
        intent.putExtra("isUrl", false);
        startActivityForResult(intent, CODE_VIDEO_CAPTURE);
    }

    /**
     * True when the video shows taller than wide, after its rotation; false when unknown.
     */
    private boolean isPortrait(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();

            // A quarter turn swaps the sides
            if ("90".equals(rotation) || "270".equals(rotation))
                return width > height;

            return height > width;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The frames taken are in the returned order and basket; they go back whichever way this
        // screen is left.
        if (requestCode == CODE_VIDEO_CAPTURE && data != null) {
            mOrder = data.getParcelableExtra("Order");
            mListBasket = (ArrayList<Media>) data.getSerializableExtra("Basket List");

            Intent intent = new Intent();
            intent.putExtra("Order", mOrder);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Basket List", mListBasket);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    /**
     * Back from the frame capture or from the background: the album is read again, and a changed
     * album rebuilds the grid (the selection starts over); an emptied one closes the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mPause) {
            mPause = false;
            ArrayList<String> listPaths = mIsVideo ? GalleryVideosFragment.refreshGrid(mBucketName)
                    : GalleryPhotosFragment.refreshGrid(mBucketName);

            if (listPaths.size() == 0) {
                finish();
            } else if (!listPaths.equals(mListPaths)) {
                mListPaths = listPaths;
                mListImagePaths = new ArrayList<>();
                hide();
                loadGrid();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
