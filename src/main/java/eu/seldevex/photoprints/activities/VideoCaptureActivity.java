/*
 * Lets the user scrub a local or remote video at slow speed, pick a frame and save it as a JPEG
 * that joins the order's basket. onCreate reads the basket, order, path and flags from the
 * launching intent, sizes the seek bar in milliseconds from the FFmpeg retriever's duration, and
 * loads the video asynchronously into the player, while a Timer keeps the seek bar following
 * playback. The capture menu item asks for confirmation; a worker thread then takes the frame at
 * the current position from the retriever, rotates it and writes it through adjustImage. About 1.5
 * seconds later, on the main thread, addToList adds the file to the order and basket. The order
 * and basket list go back to the caller on back or up, and are replaced by whatever the basket
 * screen returns.
 */
package eu.seldevex.photoprints.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.databases.DownloadsOperations;
import eu.seldevex.photoprints.fragments.GalleryVideosFragment;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;
import eu.seldevex.photoprints.utils.VideoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoCaptureActivity extends AppCompatActivity {

    public static final String TAG = VideoCaptureActivity.class.getSimpleName();
    private VideoView mVideoView;
    private SeekBar mSeekBar;
    /**
     * mPause is set in onPause and cleared in onResume; while it is true, addToList shows no
     * toasts, and onResume uses it to tell a real return from the first resume. mIsUrl means mPath
     * is a remote address rather than a file path.
     */
    private boolean mInitial, mNotInitial, mIsFrontFacing, mPause, mIsUrl;
    /**
     * Basket shared with the caller and BasketActivity; it is replaced wholesale from returned
     * intents, and its size is compared with ShareActivity.BASKET_LIMIT before each capture.
     */
    private ArrayList<Media> mListBasket = new ArrayList<>();
    private ArrayList<String> mListImagePaths = new ArrayList<>();
    private TextView mCartCount;
    private Order mOrder;
    /**
     * Request code for BasketActivity, matched in onActivityResult.
     */
    public final int CODE_BASKET = 112;
    /**
     * Cancelled in onPause and whenever the activity leaves; a cancelled Timer cannot be scheduled
     * again, so onResume creates a fresh one.
     */
    private Timer mTimer;
    private boolean mIsPortrait;
    /**
     * mRotation holds the container's "rotate" metadata as a string of degrees, or null when the
     * video has none.
     */
    private String mPath, mBucketName, mRotation;
    private Picasso mPicasso;
    /**
     * Video duration in milliseconds; it is both the seek bar maximum and the upper limit for the
     * capture time.
     */
    private long mMilliseconds;
    private ProgressDialog mProgressDialog;
    private MediaScannerConnection mConnection;
    /**
     * Second item of the options menu, kept so a permission grant can replay its selection.
     */
    private MenuItem mMenuItem;
    /**
     * One retriever serves both the metadata reads in onCreate and the frame grabs during capture;
     * it is released in onDestroy.
     */
    private FFmpegMediaMetadataRetriever mRetriever;

    private GalleryVideosFragment.VideoRequestHandler mHandler;

    private String mTest;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // These extra keys are the same ones written by startBasketIntent, onBackPressed and
            // the up action, so the basket and order round-trip between screens under the same
            // names.
            mListBasket = (ArrayList<Media>) intent.getExtras().getSerializable("Basket List");
            mOrder = intent.getParcelableExtra("Order");
            mBucketName = intent.getStringExtra("Bucket Name");
            mPath = intent.getStringExtra("Image Path");
            mIsPortrait = intent.getBooleanExtra("isPortrait", false);
            mIsUrl = intent.getBooleanExtra("isUrl", false);
        }

        // Orientation follows the caller's isPortrait flag; when the extra is absent it defaults
        // to false, so landscape is requested.
        if (mIsPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_video_frame_selection);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The progress track is tinted gray and the thumb red, both with SRC_IN so only the
        // drawable's own shape is colored.
        mSeekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.toolbarColor)));
        }


        mRetriever = new FFmpegMediaMetadataRetriever();
        // A remote video is handed to the retriever as a plain string, while a local path is
        // wrapped as a file Uri first.
        if (mIsUrl) {
            mRetriever.setDataSource(mPath);
        } else {
            File file = new File(mPath);
            mRetriever.setDataSource(this, Uri.fromFile(file));
        }

        String time = mRetriever.extractMetadata("duration");
        mRotation = mRetriever.extractMetadata("rotate");


        // The "duration" metadata is a millisecond count as a string. It becomes the seek bar
        // range, so seek bar progress is also in milliseconds. A video the retriever can't read
        // has none and can't be captured from.
        if (time == null) {
            Toast.makeText(this, R.string.unavailable_video, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mMilliseconds = Long.parseLong(time);
        // The int cast keeps the range exact for any duration below Integer.MAX_VALUE
        // milliseconds.
        mSeekBar.setMax((int) mMilliseconds);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user cause a seek; the timer's setProgress calls arrive with
                // fromUser false, so they never feed back into the player.
                if (fromUser) {
                    mVideoView.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar seeks at once to the current progress, before any drag movement
                // arrives.
                mVideoView.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The source is loaded off the main thread; once it is ready, playback is set to a fifth
        // of normal speed and the view seeks to 1 ms, the same position onResume uses when
        // progress is 0.
        VideoUtil.uriToMediaSourceAsync(this, Uri.parse(mPath), new VideoUtil.MediaSourceAsyncCallbackHandler() {
            @Override
            public void onMediaSourceLoaded(MediaSource videoSource) {
                mVideoView.setVideoSource(videoSource);
                // change the playback speed
                mVideoView.setPlaybackSpeed(0.2f);
                mVideoView.seekTo(1);
            }

            @Override
            public void onException(Exception e) {
                // A video that loads as metadata but not as a playable source still closes the
                // screen with the same message.
                Toast.makeText(VideoCaptureActivity.this, R.string.unavailable_video, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        mVideoView.setOnSeekListener(new MediaPlayer.OnSeekListener() {
            @Override
            public void onSeek(MediaPlayer player) {
                // Every completed seek switches the player to exact seek mode, so later seeks aim
                // at the requested millisecond instead of a nearby key frame.
                mVideoView.getMediaPlayer().setSeekMode(MediaPlayer.SeekMode.EXACT);
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press and hold plays the video and lifting the finger pauses it; returning true
                // consumes the gesture so the matching ACTION_UP is delivered here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mVideoView.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        mVideoView.pause();
                        break;
                }
                return true;
            }
        });

        // Every millisecond the timer thread copies the player position into the seek bar, so the
        // bar tracks playback and shows the position a capture will use.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mSeekBar.setProgress(mVideoView.getCurrentPosition());
            }
        }, 0, 1);
    }

    /**
     * Builds one basket entry with a title, path and creation timestamp; data is set only when
     * given, leaving the Media default otherwise.
     */
    private void addOrderToBasket(String bucketName, String path, String data) {
        Media media = new Media();
        media.setTitle(bucketName);
        media.setPath(path);
        media.setCreatedTime(getFormattedDate());

        if (data != null) {
            media.setData(data);
        }

        mListBasket.add(media);
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker followed by month, day and four-digit year, in the
     * device's default locale and time zone.
     */
    public String getFormattedDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a MM-dd-yyyy");
        return formatter.format(calendar.getTime());
    }

    private void addToList(final Uri uri) {
        // The update is posted to the main looper so the basket, order and menu are changed on the
        // UI thread whatever thread calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null uri means the frame could not be saved, and only the error toast follows.
                if (uri != null) {
                    if (mListBasket.size() != ShareActivity.BASKET_LIMIT) {
                        mOrder.getListImageUris().add(uri);
                        mOrder.getListTempImageUris().add(uri);
                        addOrderToBasket("PhotoPrints", "file://" + uri.getPath(), uri.getPath());
                        // Rebuilding the menu runs onCreateOptionsMenu again, which calls
                        // updateCart and refreshes the badge count.
                        invalidateOptionsMenu();
                        // Toasts are skipped while the activity is paused, for example when the
                        // delayed add finishes after the user has left.
                        if (!mPause) {
                            Toast.makeText(VideoCaptureActivity.this, getResources().getString(R.string.added) + " 1 " + getResources().getString(R.string.item_to_basket), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!mPause) {
                            Toast.makeText(getApplicationContext(), getString(R.string.lbl_basket_10_initial), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!mPause) {
                        Toast.makeText(getApplicationContext(), R.string.error_capturing_image, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Opens the basket screen with the current list and order; isUrl is always false here, and the
     * edited list and order come back through onActivityResult under CODE_BASKET.
     */
    private void startBasketIntent() {
        Intent intent = new Intent(this, BasketActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("Basket List", mListBasket);
        intent.putExtras(args);
        intent.putExtra("Order", mOrder);
        intent.putExtra("isUrl", false);
        startActivityForResult(intent, CODE_BASKET);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_capture_options, menu);
        // The first item's action view carries the cart badge and opens the basket when clicked.
        MenuItem item = menu.getItem(0);
        mMenuItem = menu.getItem(1);
        View view = item.getActionView();
        mCartCount = (TextView) view.findViewById(R.id.cart_badge);
        // The badge is filled right after inflation, so a rebuilt menu always shows the current
        // count.
        updateCart();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBasketIntent();

            }
        });
        return true;
    }

    private void updateCart() {
        // mCartCount is null until the menu has been created; an empty basket hides the badge
        // instead of showing 0.
        if (mCartCount != null) {
            if (mListBasket.size() == 0)
                mCartCount.setVisibility(View.GONE);
            else {
                mCartCount.setText(String.valueOf(mListBasket.size()));
                mCartCount.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only results that carry data replace the state; a result without an intent leaves the
        // current order and basket untouched.
        if (requestCode == CODE_BASKET && returnedIntent != null) {
            mOrder = returnedIntent.getExtras().getParcelable("Order");
            mListBasket = (ArrayList<Media>) returnedIntent.getExtras().getSerializable("Basket List");
            // The menu rebuild refreshes the badge for the returned list.
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer here stops the seek bar updates while the screen is hidden; onResume
        // starts a new timer.
        mPause = true;
        mTimer.cancel();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the retriever's native resources; no frame grab may run after this.
        mRetriever.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume mPause is still false, so this block only runs after a pause.
        if (mPause) {
            File file = new File(mPath);
            // A local file deleted while the screen was hidden closes it; for a remote video the
            // file check is skipped.
            if (!file.exists() && !mIsUrl) {
                mTimer.cancel();
                Toast.makeText(this, R.string.unavailable_video, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Progress 0 is mapped to 1 ms, matching the first seek made when the source
                // loaded; any other progress restores the position the user left.
                if (mSeekBar.getProgress() == 0) {
                    mSeekBar.setProgress(1);
                    mVideoView.seekTo(1);

                } else {
                    mVideoView.seekTo(mSeekBar.getProgress());
                }
                mPause = false;
                mTimer = new Timer();
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        mSeekBar.setProgress(mVideoView.getCurrentPosition());
                    }

                }, 0, 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the possibly grown basket and order as RESULT_OK under the same keys the caller
        // passed in, and stops the timer before finishing.
        Intent intent = new Intent();
        intent.putExtra("Order", mOrder);
        Bundle args = new Bundle();
        args.putSerializable("Basket List", mListBasket);
        intent.putExtras(args);
        setResult(RESULT_OK, intent);
        mTimer.cancel();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up navigation returns the same result as the back button.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("Order", mOrder);
                Bundle args = new Bundle();
                args.putSerializable("Basket List", mListBasket);
                intent.putExtras(args);
                setResult(RESULT_OK, intent);
                mTimer.cancel();
                finish();
                break;

            case R.id.capture:
                // Capturing writes to external storage, so without permission the request is made
                // with code 119 and onRequestPermissionsResult replays the selection when it is
                // granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // A capture is offered only while the basket has slots left below
                    // ShareActivity.BASKET_LIMIT.
                    if ((ShareActivity.BASKET_LIMIT - mListBasket.size()) != 0) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(VideoCaptureActivity.this);
                                // The dialog can't be dismissed by tapping outside, so the user
                                // must pick cancel or proceed.
                                alert.setCancelable(false);
                                alert.setTitle(getResources().getString(R.string.string_add_item));
                                alert.setMessage(R.string.proceed_video_frame);
                                alert.setNegativeButton(getResources().getString(R.string.lbl_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alert.setPositiveButton(getResources().getString(R.string.proceed),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The frame grab and file write run on this worker
                                                // thread; the progress dialog is shown through the
                                                // main looper because views must be touched on the
                                                // UI thread.
                                                Thread t = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        Handler handler = new Handler(Looper.getMainLooper());
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mProgressDialog = ProgressDialog.show(VideoCaptureActivity.this, null, null);
                                                                ProgressBar progressBar = new ProgressBar(VideoCaptureActivity.this, null, android.R.attr.progressBarStyle);
                                                                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(VideoCaptureActivity.this, R.color.colorLightGreen), PorterDuff.Mode.SRC_IN);
                                                                mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                mProgressDialog.setContentView(progressBar);
                                                                mProgressDialog.setCancelable(false);
                                                                mProgressDialog.show();
                                                            }
                                                        });


                                                        // frame time in microseconds, limited to the video duration
                                                        long time;
                                                        // With a 10000 ms video and the player at 10040 ms,
                                                        // the time is capped to 10000000 microseconds; at
                                                        // 4200 ms it is 4200000.
                                                        if ((mMilliseconds * 1000) < (mVideoView.getCurrentPosition() * 1000L)) {
                                                            time = (mMilliseconds * 1000);
                                                        } else {
                                                            time = (mVideoView.getCurrentPosition() * 1000L);
                                                        }

                                                        // OPTION_CLOSEST asks for the frame nearest the
                                                        // given time, not only the nearest sync frame.
                                                        Bitmap bitmap = mRetriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);

                                                        Matrix matrix = new Matrix();
                                                        // The frame comes back unrotated. Applying the
                                                        // container's "rotate" metadata here gives the saved
                                                        // image the same orientation as playback. A video
                                                        // without it is not turned.
                                                        matrix.postRotate(mRotation != null ? Float.valueOf(mRotation) : 0);
                                                        // The filtered copy carries the rotation, so with a
                                                        // rotate value of 90 a 1920x1080 frame becomes
                                                        // 1080x1920.
                                                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                                        File fileFrame = null;
                                                        try {
                                                            // A new random name ending in ".jpg" is made inside
                                                            // the PhotoPrints directory; if that throws,
                                                            // fileFrame stays null.
                                                            fileFrame = createFile("PhotoPrints", null, true, false);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // A media scan is broadcast for the path before the
                                                        // JPEG is written, and a second scan follows in the
                                                        // delayed step once the file exists.
                                                        galleryAddImage(fileFrame);
                                                        adjustImage(fileFrame, rotatedBitmap);

                                                        Handler handlerImage = new Handler(Looper.getMainLooper());
                                                        // The final copy is needed because the anonymous
                                                        // Runnable below can only capture an effectively
                                                        // final variable, and fileFrame is reassigned in the
                                                        // try block.
                                                        File finalFileFrame = fileFrame;
                                                        // adjustImage has written the JPEG when it returns, or
                                                        // left no file when it could not, and then the frame
                                                        // is not added.
                                                        handlerImage.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // An existing file is added to the order and basket;
                                                                // a missing one turns into the error toast in
                                                                // addToList.
                                                                addToList(finalFileFrame.exists() ? Uri.fromFile(finalFileFrame) : null);
                                                                // For a remote video the saved frame is also
                                                                // recorded in the downloads database, with the
                                                                // bucket name as title and the source address as
                                                                // data.
                                                                if (mIsUrl && finalFileFrame.exists()) {
                                                                    DownloadsOperations downloadsOperations = new DownloadsOperations(VideoCaptureActivity.this);
                                                                    downloadsOperations.open();
                                                                    Media media = new Media();
                                                                    media.setTitle(mBucketName);
                                                                    media.setPath(finalFileFrame.getPath());
                                                                    media.setData(mPath);
                                                                    media.setCreatedTime(getFormattedDate());
                                                                    downloadsOperations.insertDownload(media);
                                                                    downloadsOperations.close();
                                                                }
                                                                galleryAddImage(finalFileFrame);
                                                                Handler handler1 = new Handler(Looper.getMainLooper());
                                                                // Dismissal is posted once more to the main queue,
                                                                // so it runs after the add and scan work queued
                                                                // before it.
                                                                handler1.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mProgressDialog.dismiss();
                                                                    }
                                                                });
                                                            }
                                                        }, 1500);


                                                    }
                                                };
                                                // start runs the worker body on its own thread,
                                                // unlike adjustImage, which runs its body on the
                                                // calling thread.
                                                t.start();
                                            }
                                        });
                                alert.show();
                            }
                        });
                    } else {
                        // A full basket gets a message and no confirmation dialog.
                        Toast.makeText(this, R.string.basket_reached_12, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Code 119 is the one onRequestPermissionsResult checks.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    /**
     * Sends a scan request for the file Uri so the media store indexes the image and it appears in
     * galleries.
     */
    public void galleryAddImage(File photoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photoFile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    public File createFile(String bucketName, File file, boolean actualFile, boolean isProcessedFile) throws IOException {
        // The bucket directory sits at the root of external storage and is created together with
        // any missing parents.
        File bucketMediaDirectory = new File(Environment.getExternalStorageDirectory(), bucketName);
        if (!bucketMediaDirectory.exists()) {
            bucketMediaDirectory.mkdirs();
        } else {
            bucketMediaDirectory.createNewFile();
        }
        // actualFile true makes a new name from a random UUID without hyphens, which is 32 hex
        // characters, with a suffix chosen by isProcessedFile; false reuses the given file's name,
        // so file must then be non-null.
        if (actualFile) {
            if (isProcessedFile) {
                return new File(bucketMediaDirectory, "/" + UUID.randomUUID().toString().replace("-", "") + "wpsprint3edit.bmp");
            } else {
                return new File(bucketMediaDirectory, "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg");
            }
        } else {
            return new File(bucketMediaDirectory, "/" + file.getName());
        }
    }

    /**
     * Compresses to JPEG at quality 90 and writes it on the caller's thread (the capture's worker),
     * so the file is complete when this returns. When writing fails, no file is left.
     */
    private void adjustImage(File file, Bitmap bitmap) {
        Thread t = new Thread() {
            @Override
            public void run() {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(file);
                    try {
                        // The whole JPEG is held in memory and written in one call; the finally
                        // block closes the stream even when the write throws.
                        fos.write(stream.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
            }
        };
        // run executes the body on the calling thread instead of starting a new one, which is why
        // the file is done when this method returns.
        t.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 119:
                // An empty result, as with a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored second menu item is passed back to onOptionsItemSelected,
                    // repeating that item's action now that storage access is granted.
                    onOptionsItemSelected(mMenuItem);
                } else {
                    Toast.makeText(this, R.string.storage_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
