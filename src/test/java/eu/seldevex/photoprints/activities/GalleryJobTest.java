/*
 * Drives the gallery, video-frame and camera flows under Robolectric, starting each test from the
 * launcher screen and checking what ends up in the basket. setUp registers the fake media provider
 * and grants storage and camera permissions before every test, so tests can insert media rows and
 * then write the files themselves. insertImage and insertVideo fill the store through insert,
 * which returns the file path the provider picked; albums waits for a gallery tab's list to load;
 * takePhoto plays the camera app; tapVideo opens the first video of the video tab. The JobSteps
 * helpers move between screens and let queued work run.
 */
package eu.seldevex.photoprints.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.adapters.GridRecyclerAdapter;
import eu.seldevex.photoprints.fragments.GalleryPhotosFragment;
import eu.seldevex.photoprints.fragments.GalleryVideosFragment;
import eu.seldevex.photoprints.models.Media;

import static eu.seldevex.photoprints.JobSteps.assertBasket;
import static eu.seldevex.photoprints.JobSteps.back;
import static eu.seldevex.photoprints.JobSteps.click;
import static eu.seldevex.photoprints.JobSteps.confirm;
import static eu.seldevex.photoprints.JobSteps.getString;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.open;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static eu.seldevex.photoprints.JobSteps.writePhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery (photos and video frames) and the camera, run from the launcher on media the test
 * puts into the media store (Robolectric's FakeMediaProvider) as real files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobTest {

    /**
     * Set in setUp; insert uses its content resolver, so setUp must run before any media is
     * inserted.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Registering the fake under the media store's authority sends the app's queries and this
        // test's inserts to the same store; without it the gallery tabs would find no albums.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Granted up front so no screen stops to ask; anOnlineAlbumsPickGoesOnOnceStorageIsGranted
        // relies on this when it expects no permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void photosPickedInAnAlbumGoToTheBasket() throws Exception {
        insertImage("a.png");
        insertImage("b.png");
        insertImage("c.png");
        ActivityController<ShareActivity> share = launch();

        select(share.get(), R.id.nav_gallery);
        // Tab of the photos; its first album is the folder of the three images inserted above,
        // hence the count of 3.
        RecyclerView albums = albums(share.get(), GalleryPhotosFragment.class);
        View album = albums.getChildAt(0);
        assertEquals("Pictures", text(album, R.id.lbl_title));
        assertEquals("3 " + getString(R.string.photos_lower), text(album, R.id.lbl_count));

        album.performClick();
        ActivityController<GalleryActivity> gallery = open(share, GalleryActivity.class);
        // The paths the album handed to the grid, in grid order; positions 0 and 2 are the ones
        // picked below.
        ArrayList<String> paths = gallery.get().getIntent().getStringArrayListExtra("Images");
        RecyclerView grid = (RecyclerView) gallery.get().findViewById(R.id.recycler_view);
        assertEquals(3, grid.getChildCount());
        View fab = gallery.get().findViewById(R.id.btn_add_to_basket);
        // The add button is hidden while nothing is picked and shows after the first pick.
        assertEquals(View.GONE, fab.getVisibility());

        grid.getChildAt(0).findViewById(R.id.image_view).performClick();
        grid.getChildAt(2).findViewById(R.id.image_view).performClick();
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        confirm();
        back(share, gallery.get());

        // Two of the three photos were picked, so the toast says 2.
        assertEquals(getString(R.string.added) + " 2 " + getString(R.string.share_items_to_basket), ShadowToast.getTextOfLatestToast());
        select(share.get(), R.id.nav_home);
        // The basket holds copies of its own, since a print order deletes its files
        String first = share.get().getBasketList().get(0).getData();
        String second = share.get().getBasketList().get(1).getData();
        // Same bytes under a different path; the basket keeps the picks in grid order, 0 then 2.
        assertArrayEquals(Files.readAllBytes(new File(paths.get(0)).toPath()), Files.readAllBytes(new File(first).toPath()));
        assertArrayEquals(Files.readAllBytes(new File(paths.get(2)).toPath()), Files.readAllBytes(new File(second).toPath()));
        assertBasket(share.get(), first, second);
    }

    @Test
    public void aFrameCapturedFromAVideoGoesToTheBasket() throws Exception {
        String video = insertVideo("clip.mp4");
        ActivityController<ShareActivity> share = launch();

        select(share.get(), R.id.nav_gallery);
        ((TabLayout) share.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 holds the videos; its only album holds the one clip inserted above.
        View album = albums(share.get(), GalleryVideosFragment.class).getChildAt(0);
        assertEquals("Movies", text(album, R.id.lbl_title));
        assertEquals("1 " + getString(R.string.video_lower), text(album, R.id.lbl_count));

        album.performClick();
        ActivityController<GalleryActivity> gallery = open(share, GalleryActivity.class);
        RecyclerView grid = (RecyclerView) gallery.get().findViewById(R.id.recycler_view);
        grid.getChildAt(0).findViewById(R.id.image_view).performClick();
        ActivityController<VideoCaptureActivity> capture = open(gallery, VideoCaptureActivity.class);
        // The capture screen gets the video's file path under "Image Path", the same path
        // insertVideo returned.
        assertEquals(video, capture.get().getIntent().getStringExtra("Image Path"));
        // Lets the screen load the video before the capture item is pressed.
        idle();

        assertTrue(shadowOf(capture.get()).clickMenuItem(R.id.capture));
        idle();
        confirm();
        // The frame is written on threads of its own and added a moment later
        final VideoCaptureActivity screen = capture.get();
        waitFor("the frame in the basket", () -> screen.findViewById(R.id.cart_badge).getVisibility() == View.VISIBLE);
        assertEquals("1", text(screen, R.id.cart_badge));
        assertEquals(getString(R.string.added) + " 1 " + getString(R.string.item_to_basket), ShadowToast.getTextOfLatestToast());

        capture.get().onBackPressed();
        back(gallery, capture.get());
        gallery.get().onBackPressed();
        back(share, gallery.get());

        select(share.get(), R.id.nav_home);
        String frame = share.get().getBasketList().get(0).getData();
        assertBasket(share.get(), frame);
        // The frame turned by the video's rotation, saved as a JPEG
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read (type and size) and no pixels are decoded.
        options.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File(frame).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // Worked: the shadow frame is 40 wide and 30 high; the 90 degree rotation set in
        // insertVideo swaps the sides, giving 30 by 40.
        assertEquals(30, options.outWidth);
        assertEquals(40, options.outHeight);
    }

    @Test
    public void aPhotoFromTheCameraGoesToTheBasket() throws Exception {
        ActivityController<ShareActivity> share = launch();

        String photo = takePhoto(share.get());

        // After the camera answers, the launcher is back on its home container.
        assertEquals(View.VISIBLE, share.get().findViewById(R.id.container_home).getVisibility());
        assertEquals(getString(R.string.added) + " 1 " + getString(R.string.item_to_basket), ShadowToast.getTextOfLatestToast());
        assertBasket(share.get(), photo);
    }

    @Test
    public void theBasketHoldsAtMost50() throws Exception {
        insertImage("a.png");
        insertImage("b.png");
        insertImage("c.png");
        insertVideo("clip.mp4");
        ActivityController<ShareActivity> share = launch();
        // 48 photos leave room for 2 more of the 50; 50 − 48 = 2 is the "Limit" the album passes
        // to the grid below.
        for (int i = 0; i < 48; i++)
            takePhoto(share.get());

        // The album lets 2 of its photos be picked, and says so at the third
        select(share.get(), R.id.nav_gallery);
        albums(share.get(), GalleryPhotosFragment.class).getChildAt(0).performClick();
        ActivityController<GalleryActivity> gallery = open(share, GalleryActivity.class);
        assertEquals(2, gallery.get().getIntent().getIntExtra("Limit", 0));
        RecyclerView grid = (RecyclerView) gallery.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < 3; i++)
            grid.getChildAt(i).findViewById(R.id.image_view).performClick();
        assertEquals(getString(R.string.limit_of) + " 2 " + getString(R.string.items_can_added), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) grid.getChildAt(2).findViewById(R.id.checkbox)).isChecked());
        gallery.get().findViewById(R.id.btn_add_to_basket).performClick();
        confirm();
        back(share, gallery.get());
        assertEquals(50, share.get().getBasketList().size());
        // Basket and order agree at 50: 48 camera photos plus the 2 picks.
        assertEquals(50, share.get().getOrder().getListImageUris().size());

        // A full basket starts no camera
        select(share.get(), R.id.nav_camera);
        // Nothing was started for a result, so no camera app ran.
        assertNull(shadowOf(share.get()).getNextStartedActivityForResult());
        assertEquals(getString(R.string.basket_reached_12), ShadowToast.getTextOfLatestToast());
        assertEquals("50", text(share.get(), R.id.cart_badge));

        // Nor takes a frame from a video
        select(share.get(), R.id.nav_gallery);
        ((TabLayout) share.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 was selected just before, so this is the video album.
        albums(share.get(), GalleryVideosFragment.class).getChildAt(0).performClick();
        ActivityController<GalleryActivity> videos = open(share, GalleryActivity.class);
        ((RecyclerView) videos.get().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.image_view).performClick();
        ActivityController<VideoCaptureActivity> capture = open(videos, VideoCaptureActivity.class);
        assertTrue(shadowOf(capture.get()).clickMenuItem(R.id.capture));
        idle();
        // The full basket stops the capture with the same toast as the camera.
        assertEquals(getString(R.string.basket_reached_12), ShadowToast.getTextOfLatestToast());
        capture.get().onBackPressed();
    }

    // The camera app: it writes a photo into the file it was given and answers OK
    private String takePhoto(ShareActivity share) throws Exception {
        select(share, R.id.nav_camera);
        // The intent the app started for the camera; it carries the URI the photo has to be
        // written to.
        ShadowActivity.IntentForResult camera = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file behind the shared URI: the app shares its external storage as "photos"
        assertEquals(share.getPackageName() + ".fileprovider", output.getAuthority());
        // The URI path is "/photos/" followed by the file's path under external storage; dropping
        // that prefix gives the real file, filled red.
        writePhoto(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/photos/".length())), Color.RED);
        // RESULT_OK with no data, as a camera answers once it has written to EXTRA_OUTPUT; idle
        // then lets the app add the file.
        shadowOf(share).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        // The newest basket entry is the photo just added; its data is the path the basket holds.
        return share.getBasketList().get(share.getBasketList().size() - 1).getData();
    }

    // The album list of a gallery tab, once it has loaded
    private static RecyclerView albums(ShareActivity share, Class<? extends Fragment> tab) throws Exception {
        // Searches every attached fragment; the first one of the given class is the tab.
        for (Fragment fragment : share.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                final RecyclerView albums = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view_albums);
                // The albums load after the tab is shown, so the list is polled until it has a
                // row.
                waitFor("the albums", () -> albums.getChildCount() > 0);
                return albums;
            }
        }
        // No fragment of that class is attached: the test fails here with its name rather than on
        // a null.
        throw new AssertionError("no " + tab.getSimpleName());
    }

    private String insertImage(String name) throws Exception {
        // The row is filed under "Pictures/Holiday"; the red image is then written at the path the
        // provider chose.
        String path = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/png", "Pictures/Holiday");
        writePhoto(new File(path), Color.RED);
        return path;
    }

    // Stands for a video: the platform's retriever (Robolectric's) gives what it would read from
    // it, its length, rotation and a frame at 1 ms, where the player stands once the video is loaded
    private String insertVideo(String name) throws Exception {
        String path = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", "Movies/Trip");
        try (OutputStream out = new FileOutputStream(path)) {
            // A few bytes so the file exists and is not empty; what the app learns of the video
            // comes from the shadow retriever, not from these bytes.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // The shadow retriever's data is keyed by this string, so it must match the source the app
        // hands the retriever: the file URI form of the path.
        String source = Uri.fromFile(new File(path)).toString();
        // A length of 4000 ms.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Frame times are in microseconds: 1000 µs is the 1 ms named above; the frame is 40 wide,
        // 30 high and blue.
        ShadowMediaMetadataRetriever.addFrame(source, 1000, frame);
        return path;
    }

    // A media store row; the provider chooses the file's path (its folder names the album)
    private String insert(Uri collection, String name, String mimeType, String folder) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // The new row's URI is queried next for the file path the provider assigned to it.
        Uri row = mApp.getContentResolver().insert(collection, values);
        try (Cursor cursor = mApp.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Only the DATA column was asked for, so column 0 is the path.
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            // The folders are made here so the caller can create the file under them.
            file.getParentFile().mkdirs();
            return file.getPath();
        }
    }

    @Test
    public void albumsFoundOnReturnShowAfterAnEmptyLoadOrARebuild() throws Exception {
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_gallery);
        for (Fragment tab : share.get().getSupportFragmentManager().getFragments()) {
            if (tab instanceof GalleryPhotosFragment || tab instanceof GalleryVideosFragment) {
                final View none = tab.getView().findViewById(R.id.container_error);
                // Each tab settles on its error container while no media exists, which proves the
                // empty load finished before anything is inserted.
                waitFor("no albums", () -> none.getVisibility() == View.VISIBLE);
            }
        }
        insertImage("a.png");
        insertVideo("clip.mp4");

        // Leaving and returning is what makes the tabs load again and show the albums added since.
        share.pause().resume();
        assertEquals("Pictures", text(albums(share.get(), GalleryPhotosFragment.class).getChildAt(0), R.id.lbl_title));
        assertEquals("Movies", text(albums(share.get(), GalleryVideosFragment.class).getChildAt(0), R.id.lbl_title));

        // The screen rebuilt, as on turning the device, then left and shown again
        share.recreate();
        share.pause().resume();
        // The rebuilt screen is put on the gallery again before its tabs are looked up.
        select(share.get(), R.id.nav_gallery);
        assertEquals("Pictures", text(albums(share.get(), GalleryPhotosFragment.class).getChildAt(0), R.id.lbl_title));
        assertEquals("Movies", text(albums(share.get(), GalleryVideosFragment.class).getChildAt(0), R.id.lbl_title));
    }

    @Test
    public void aPickScrolledAwayKeepsItsTintAndIsCleared() throws Exception {
        // 36 photos, more than one screen, so a 3000 px scroll moves item 0 off screen and its
        // view gets reused.
        for (int i = 0; i < 36; i++)
            insertImage("p" + i + ".png");
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_gallery);
        albums(share.get(), GalleryPhotosFragment.class).getChildAt(0).performClick();
        ActivityController<GalleryActivity> gallery = open(share, GalleryActivity.class);
        RecyclerView grid = (RecyclerView) gallery.get().findViewById(R.id.recycler_view);
        grid.getChildAt(0).findViewById(R.id.image_view).performClick();

        // The rows' views are reused for other photos as the grid scrolls
        grid.scrollBy(0, 3000);
        // Item 0 is now off screen, so this checks that reused views carry no stale check or tint.
        assertPicked(grid, 0);
        grid.scrollBy(0, -3000);
        // Scrolled back, item 0 shows checked and tinted again.
        assertPicked(grid, 0);

        // Marks cleared while the pick is off the screen
        grid.scrollBy(0, 3000);
        ((GridRecyclerAdapter) grid.getAdapter()).clearMarks();
        grid.scrollBy(0, -3000);
        // Passing −1 expects no shown item to be checked or tinted after clearMarks.
        assertPicked(grid, -1);
    }

    // Of the photos on the screen, only the one at that position is checked and tinted
    private static void assertPicked(RecyclerView grid, int position) {
        // Every laid-out child is checked: its box must match whether it sits at the given adapter
        // position.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            boolean picked = grid.getChildAdapterPosition(item) == position;
            assertEquals(picked, ((CheckBox) item.findViewById(R.id.checkbox)).isChecked());
            // The tint is read as a color filter on the image: one is set only on the picked item.
            assertEquals(picked, ((ImageView) item.findViewById(R.id.image_view)).getColorFilter() != null);
        }
    }

    @Test
    public void aFrameGoesToTheBasketOnlyOnceItsFileIsWritten() throws Exception {
        String video = insertVideo("clip.mp4");
        // A video that tells no rotation
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(video)).toString(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, null);
        ActivityController<ShareActivity> share = launch();
        // The capture screen for the only video, reached through the video tab.
        final VideoCaptureActivity capture = open(tapVideo(share), VideoCaptureActivity.class).get();
        idle();

        // A file stands where the app's folder goes: the frame can't be written, and is not added
        File folder = new File(Environment.getExternalStorageDirectory(), "PhotoPrints");
        // createNewFile succeeds only if nothing existed there; a plain file now takes the
        // folder's name, so the folder cannot be created.
        assertTrue(folder.createNewFile());
        assertTrue(shadowOf(capture).clickMenuItem(R.id.capture));
        idle();
        confirm();
        // The write fails on other threads, so the error toast is polled for.
        waitFor("the error", () -> getString(R.string.error_capturing_image).equals(ShadowToast.getTextOfLatestToast()));
        // The badge stays hidden: nothing went into the basket.
        assertEquals(View.GONE, capture.findViewById(R.id.cart_badge).getVisibility());

        // Once the folder can be made, the frame goes in, as the video gives it
        assertTrue(folder.delete());
        assertTrue(shadowOf(capture).clickMenuItem(R.id.capture));
        idle();
        confirm();
        waitFor("the frame in the basket", () -> capture.findViewById(R.id.cart_badge).getVisibility() == View.VISIBLE);
        assertEquals("1", text(capture, R.id.cart_badge));
        // The folder holds only this one frame, so the first entry is it.
        byte[] jpeg = Files.readAllBytes(folder.listFiles()[0].toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 40 by 30 as the shadow frame gives it: with no rotation the sides are not swapped,
        // unlike the 30 by 40 of the rotated video.
        assertEquals(40, frame.getWidth());
        assertEquals(30, frame.getHeight());
    }

    @Test
    public void theFrameScreenClosesWhenItsVideoIsGone() throws Exception {
        insertVideo("clip.mp4");
        ActivityController<ShareActivity> share = launch();
        ActivityController<GalleryActivity> gallery = tapVideo(share);
        // peek leaves the started intent in place so open can still take it; the path is needed to
        // delete the video.
        File video = new File(shadowOf(gallery.get()).peekNextStartedActivityForResult().intent.getStringExtra("Image Path"));
        ActivityController<VideoCaptureActivity> capture = open(gallery, VideoCaptureActivity.class);

        // Deleted while the screen was in the background
        capture.pause().stop();
        assertTrue(video.delete());
        // Coming back to the front, the screen finds the file gone, shows the toast and finishes.
        capture.restart().resume();
        idle();
        assertEquals(getString(R.string.unavailable_video), ShadowToast.getTextOfLatestToast());
        assertTrue(capture.get().isFinishing());

        // Opened again from the album: the player can't load it
        back(gallery, capture.get());
        // Cleared so the toast checked below must be a new one.
        ShadowToast.reset();
        ((RecyclerView) gallery.get().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.image_view).performClick();
        final VideoCaptureActivity again = open(gallery, VideoCaptureActivity.class).get();
        // This time the screen gets as far as the player, which fails to load the missing file, so
        // closing is polled.
        waitFor("the screen to close", again::isFinishing);
        assertEquals(getString(R.string.unavailable_video), ShadowToast.getTextOfLatestToast());

        // A video the retriever reads no length from
        ShadowToast.reset();
        // An empty file with no metadata registered for it, so the retriever gives it no length.
        File unread = new File(video.getParent(), "unread.mp4");
        assertTrue(unread.createNewFile());
        // The last screen's intent with only the path swapped.
        Intent intent = new Intent(again.getIntent()).putExtra("Image Path", unread.getPath());
        // The unreadable video is caught during create: the screen is already finishing.
        assertTrue(Robolectric.buildActivity(VideoCaptureActivity.class, intent).create().get().isFinishing());
        assertEquals(getString(R.string.unavailable_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOnlineAlbumsPickGoesOnOnceStorageIsGranted() throws Exception {
        // An album of the Facebook tab, and a photo picked in its grid (as the grid calls these;
        // its items need a Facebook session)
        Intent intent = new Intent(mApp, SelectionActivity.class).putExtra("Limit", 50)
                .putExtra("Images Object List", new ArrayList<Media>());
        // setup runs the screen through create, start and resume; Limit 50 and an empty media list
        // are the extras passed to it.
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class, intent).setup().get();
        // One online photo is added, then show is called, as the grid would call them.
        selection.addToList(new ArrayList<>(Collections.singletonList("https://graph.facebook.com/1/picture")));
        selection.show();

        // Write access is granted already: the dialog to proceed, and no request for it
        click(selection, R.id.btn_add_to_basket);
        // setUp granted storage, so the add goes on without asking for permission.
        assertNull(shadowOf(selection).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog that opens asks to add the selected item.
        assertEquals(getString(R.string.string_add_selected_item), text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    // The video album of the gallery tab opened, and its first video tapped
    private static ActivityController<GalleryActivity> tapVideo(ActivityController<ShareActivity> share) throws Exception {
        select(share.get(), R.id.nav_gallery);
        ((TabLayout) share.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        albums(share.get(), GalleryVideosFragment.class).getChildAt(0).performClick();
        ActivityController<GalleryActivity> gallery = open(share, GalleryActivity.class);
        ((RecyclerView) gallery.get().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.image_view).performClick();
        // The capture screen is started but not built; callers pass the gallery to open, or peek
        // at its intent first.
        return gallery;
    }
}
