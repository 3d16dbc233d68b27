/*
 * Drives DownloadsActivity the way a user reaches it from the launcher. The download helper
 * inserts rows straight into the downloads table over solid yellow image files on external
 * storage. Each test then launches ShareActivity and opens the downloads screen from its
 * navigation. The filter and add helpers hold the dialog and swipe gestures, with each step
 * followed by idling the main looper. After going back, the home screen's basket is compared with
 * the file paths that download returned.
 */
package eu.seldevex.photoprints.activities;

import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.databases.DownloadsOperations;
import eu.seldevex.photoprints.dialogs.FilterDialog;
import eu.seldevex.photoprints.models.Media;

import static eu.seldevex.photoprints.JobSteps.assertBasket;
import static eu.seldevex.photoprints.JobSteps.back;
import static eu.seldevex.photoprints.JobSteps.confirm;
import static eu.seldevex.photoprints.JobSteps.downloads;
import static eu.seldevex.photoprints.JobSteps.getString;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.open;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloads from the online sources, run from the launcher on rows written as
 * ShareActivity.addToBasket writes them, over real image files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsJobTest {

    @Test
    public void downloadsAreFilteredAddedAndDeleted() throws Exception {
        // The rows are inserted oldest first and the list shows the newest first, so the row
        // written last is at index 0 and the first at index 2.
        download("Instagram", "09:00 AM 03-01-2026");
        String flickr = download("Flickr", "09:30 AM 03-01-2026");
        download("Dropbox", "10:00 AM 03-01-2026");
        ActivityController<ShareActivity> share = launch();

        select(share.get(), R.id.nav_downloads);
        ActivityController<DownloadsActivity> downloads = open(share, DownloadsActivity.class);
        RecyclerView list = (RecyclerView) downloads.get().findViewById(R.id.recycler_view);
        // getChildCount counts the row views laid out, so these counts equal the row counts only
        // while every row fits on the screen.
        assertEquals(3, list.getChildCount());
        assertEquals("Dropbox", text(list.getChildAt(0), R.id.lbl_title));
        assertEquals("10:00 AM 03-01-2026", text(list.getChildAt(0), R.id.lbl_time));
        assertEquals("Instagram", text(list.getChildAt(2), R.id.lbl_title));

        filter(downloads.get(), R.id.flickr);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Flickr", text(row, R.id.lbl_title));
        add(row);
        assertEquals(getString(R.string.added) + " 1 " + getString(R.string.item_to_basket), ShadowToast.getTextOfLatestToast());
        // After the confirmed add, the row is expected to close again.
        assertEquals(SwipeLayout.Status.Close, ((SwipeLayout) row.findViewById(R.id.swipe_layout)).getOpenStatus());

        filter(downloads.get(), R.id.all_downloads);
        assertEquals(3, list.getChildCount());
        ((SwipeLayout) list.getChildAt(2).findViewById(R.id.swipe_layout)).open(false);
        list.getChildAt(2).findViewById(R.id.btn_delete).performClick();
        // Runs what the delete posted to the main looper before the rows are counted.
        idle();
        assertEquals(2, list.getChildCount());
        // Deleting index 2, the oldest row, leaves the middle row at index 1, and the table drops
        // to two rows.
        assertEquals("Flickr", text(list.getChildAt(1), R.id.lbl_title));
        assertEquals(2, downloads().size());

        // Back leaves the downloads screen, back() then resumes the share activity, and the home
        // item shows the basket, which holds only the one file added.
        downloads.get().onBackPressed();
        back(share, downloads.get());
        select(share.get(), R.id.nav_home);
        assertBasket(share.get(), flickr);
    }

    @Test
    public void theFilterKeepsTheRowsOfOneSource() throws Exception {
        // Two rows share one source, and one source name contains a space, which download strips
        // from the file name.
        download("Facebook", "09:00 AM 03-01-2026");
        download("Instagram", "09:10 AM 03-01-2026");
        download("Google Drive", "09:20 AM 03-01-2026");
        download("Instagram", "09:30 AM 03-01-2026");
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_downloads);
        ActivityController<DownloadsActivity> downloads = open(share, DownloadsActivity.class);
        RecyclerView list = (RecyclerView) downloads.get().findViewById(R.id.recycler_view);
        View empty = downloads.get().findViewById(R.id.container_error);

        filter(downloads.get(), R.id.instagram);
        assertEquals(2, list.getChildCount());
        // Within one source the rows stay newest first: 09:30 comes before 09:10.
        assertEquals("09:30 AM 03-01-2026", text(list.getChildAt(0), R.id.lbl_time));
        assertEquals("09:10 AM 03-01-2026", text(list.getChildAt(1), R.id.lbl_time));

        filter(downloads.get(), R.id.google_drive);
        assertEquals(1, list.getChildCount());
        assertEquals("Google Drive", text(list.getChildAt(0), R.id.lbl_title));

        // A source with no rows hides the list and shows the error container instead of an empty
        // list.
        filter(downloads.get(), R.id.tumblr);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        filter(downloads.get(), R.id.all_downloads);
        assertEquals(4, list.getChildCount());
        // Clearing the filter must hide the error container again.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aMissingFileOrAFullBasketAddsNothing() throws Exception {
        String kept = download("Dropbox", "09:00 AM 03-01-2026");
        String gone = download("Instagram", "09:30 AM 03-01-2026");
        // The row stays in the table while its file is removed; being newer, it sits at index 0.
        assertTrue(new File(gone).delete());
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_downloads);
        ActivityController<DownloadsActivity> downloads = open(share, DownloadsActivity.class);
        RecyclerView list = (RecyclerView) downloads.get().findViewById(R.id.recycler_view);

        add(list.getChildAt(0));
        assertEquals(getString(R.string.media_invalid), ShadowToast.getTextOfLatestToast());

        // The same download may go in again, until the basket holds 50
        for (int i = 0; i < 50; i++)
            add(list.getChildAt(1));
        // The reset makes sure the toast checked next comes from the 51st add and not from one
        // left over from the loop.
        ShadowToast.reset();
        add(list.getChildAt(1));
        assertEquals(getString(R.string.basket_reached_12), ShadowToast.getTextOfLatestToast());

        downloads.get().onBackPressed();
        back(share, downloads.get());
        select(share.get(), R.id.nav_home);
        // The basket holds fifty entries, all pointing to the kept file, because the refused add
        // and the missing file added nothing.
        assertBasket(share.get(), Collections.nCopies(50, kept).toArray(new String[0]));
    }

    // A download row as ShareActivity.addToBasket writes it, over the file it downloaded
    private String download(String source, String time) throws Exception {
        // The file name is the source with its spaces removed plus the time with every non-word
        // character removed, so "09:20 AM" becomes "0920AM" and each row gets its own file.
        File file = writePhoto(new File(Environment.getExternalStorageDirectory(),
                "PhotoPrints/" + source.replace(" ", "") + time.replaceAll("\\W", "") + ".jpg"), Color.YELLOW);
        Media media = new Media();
        media.setTitle(source);
        media.setCreatedTime(time);
        // The path field takes the file URI form and the data field the plain path, which is what
        // this helper returns for the basket checks.
        media.setPath("file://" + file.getAbsolutePath());
        media.setData(file.getAbsolutePath());
        DownloadsOperations operations = new DownloadsOperations(RuntimeEnvironment.getApplication());
        // The table is opened for this one insert and closed again before the activity reads it.
        operations.open();
        operations.insertDownload(media);
        operations.close();
        return file.getAbsolutePath();
    }

    // The filter of the toolbar, and a choice in its dialog
    private static void filter(DownloadsActivity downloads, int choice) {
        // clickMenuItem returns false when no filter item is shown, so the test fails here rather
        // than at the dialog lookup.
        assertTrue(shadowOf(downloads).clickMenuItem(R.id.filter));
        // The dialog is shown through a fragment transaction, so the looper must run before it can
        // be found by its tag.
        idle();
        DialogFragment dialog = (DialogFragment) downloads.getSupportFragmentManager().findFragmentByTag(FilterDialog.TAG);
        dialog.getView().findViewById(choice).performClick();
        // Lets the chosen filter reach the list before the caller counts the rows.
        idle();
    }

    // The row swiped open, its add tapped and confirmed
    private static void add(View row) {
        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(false);
        // The add needs the dialog's confirmation, which confirm() supplies, before anything
        // reaches the basket.
        row.findViewById(R.id.btn_add_to_basket).performClick();
        confirm();
    }

    @Test
    public void theFilterStillFiltersAfterARotation() throws Exception {
        download("Dropbox", "09:00 AM 03-01-2026");
        download("Flickr", "09:30 AM 03-01-2026");
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_downloads);
        ActivityController<DownloadsActivity> downloads = open(share, DownloadsActivity.class);

        // The filter dialog, open while the screen rotates
        assertTrue(shadowOf(downloads.get()).clickMenuItem(R.id.filter));
        idle();
        // recreate destroys and rebuilds the activity, as a rotation does; the restored dialog
        // must then deliver its choice to the new activity's list.
        downloads.recreate();
        idle();
        DialogFragment dialog = (DialogFragment) downloads.get().getSupportFragmentManager().findFragmentByTag(FilterDialog.TAG);
        dialog.getView().findViewById(R.id.flickr).performClick();
        idle();
        // The list is looked up again, because the earlier view belonged to the destroyed
        // activity.
        RecyclerView list = (RecyclerView) downloads.get().findViewById(R.id.recycler_view);
        assertEquals(1, list.getChildCount());
        assertEquals("Flickr", text(list.getChildAt(0), R.id.lbl_title));
    }
}
