/*
 * Runs the history screen from the launcher over rows put straight into the history database.
 * write stores a row with its image paths as a JSON list, and photo writes a green image under the
 * app's folder with a running number. Rows must be written before launch so the screen reads them.
 * Tests open the screen, act on the rows, go back to the launcher and check the basket with
 * assertBasket.
 */
package eu.seldevex.photoprints.activities;

import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.databases.HistoryOperations;
import eu.seldevex.photoprints.dialogs.HistoryDetailsDialog;
import eu.seldevex.photoprints.models.History;

import static android.os.Looper.getMainLooper;
import static eu.seldevex.photoprints.JobSteps.assertBasket;
import static eu.seldevex.photoprints.JobSteps.back;
import static eu.seldevex.photoprints.JobSteps.confirm;
import static eu.seldevex.photoprints.JobSteps.getString;
import static eu.seldevex.photoprints.JobSteps.history;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.open;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history of prints and transfers, run from the launcher on rows written as the print and
 * transfer managers write them, over real image files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobTest {

    /**
     * Numbers photo's file names; JUnit makes a new object for each test, so it starts at 0 in
     * every test.
     */
    private int mPhotos;

    @Test
    public void printsAreShownAddedAgainAndDeleted() throws Exception {
        String[] printed = {photo(), photo()};
        String transferred = photo();
        write("10:15 AM 03-01-2026", "PrinterA", printed);
        write("04:40 PM 03-02-2026", "", transferred);
        ActivityController<ShareActivity> share = launch();

        select(share.get(), R.id.nav_history);
        ActivityController<HistoryActivity> history = open(share, HistoryActivity.class);
        RecyclerView list = (RecyclerView) history.get().findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0), oldest = list.getChildAt(1);
        // The row with the later time is listed first.
        assertEquals("04:40 PM 03-02-2026", text(newest, R.id.lbl_time));
        // One photo gives the singular word, two the plural below.
        assertEquals("1 " + getString(R.string.photo_lower), text(newest, R.id.lbl_photo_quantity));
        assertEquals("10:15 AM 03-01-2026", text(oldest, R.id.lbl_time));
        assertEquals("2 " + getString(R.string.photos_lower), text(oldest, R.id.lbl_photo_quantity));

        // The print's first photo opens the strip of the others; the second shows in the details
        oldest.findViewById(R.id.thumbnail).performClick();
        idle();
        // Tapping the first photo shows the strip with the print's other photo.
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.thumbnail_1).getVisibility());
        oldest.findViewById(R.id.thumbnail_1).performClick();
        idle();
        DialogFragment details = (DialogFragment) history.get().getSupportFragmentManager().findFragmentByTag(HistoryDetailsDialog.TAG);
        // The details hold a single page: the second photo only.
        assertEquals(1, ((ViewPager) details.getView().findViewById(R.id.history_view_pager)).getAdapter().getCount());
        details.getView().findViewById(R.id.btn_add_to_basket).performClick();
        idle();
        assertEquals(getString(R.string.added) + " 1 " + getString(R.string.item_to_basket), ShadowToast.getTextOfLatestToast());

        // The transfer, swiped open, goes to the basket again and its row closes
        SwipeLayout swipe = (SwipeLayout) newest.findViewById(R.id.swipe_layout);
        swipe.open(false);
        newest.findViewById(R.id.btn_add_to_basket).performClick();
        confirm();
        // Once its photo is added, the swiped row closes again.
        assertEquals(SwipeLayout.Status.Close, swipe.getOpenStatus());

        // The print is deleted for good
        ((SwipeLayout) oldest.findViewById(R.id.swipe_layout)).open(false);
        oldest.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("04:40 PM 03-02-2026", text(list.getChildAt(0), R.id.lbl_time));
        // The row is gone from the list and from the database.
        assertEquals(1, history().size());

        history.get().onBackPressed();
        back(share, history.get());
        select(share.get(), R.id.nav_home);
        // The basket holds printed[1] from the details, then the transfer's photo; printed[0] was
        // never added.
        assertBasket(share.get(), printed[1], transferred);
    }

    @Test
    public void photosRemovedFromTheDeviceAreLeftOut() throws Exception {
        String[] kept = {photo(), photo()};
        String[] gone = {photo(), photo()};
        write("10:15 AM 03-01-2026", "PrinterA", gone);
        write("11:30 AM 03-01-2026", "PrinterA", kept[0], gone[0], kept[1]);
        // The first row loses all its photos; the second keeps 2 of its 3.
        for (String path : gone)
            assertTrue(new File(path).delete());
        ActivityController<ShareActivity> share = launch();

        select(share.get(), R.id.nav_history);
        ActivityController<HistoryActivity> history = open(share, HistoryActivity.class);
        RecyclerView list = (RecyclerView) history.get().findViewById(R.id.recycler_view);
        // A row with no photo left on the device is not listed.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        // Only the 2 photos still on the device are counted.
        assertEquals("2 " + getString(R.string.photos_lower), text(row, R.id.lbl_photo_quantity));
        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(false);
        row.findViewById(R.id.btn_add_to_basket).performClick();
        confirm();

        history.get().onBackPressed();
        back(share, history.get());
        select(share.get(), R.id.nav_home);
        assertBasket(share.get(), kept);
    }

    @Test
    public void addingStopsAtAFullBasket() throws Exception {
        // 51 photos, one more than the basket's 50.
        String[] photos = new String[51];
        for (int i = 0; i < photos.length; i++)
            photos[i] = photo();
        write("10:15 AM 03-01-2026", "PrinterA", photos);
        ActivityController<ShareActivity> share = launch();

        select(share.get(), R.id.nav_history);
        ActivityController<HistoryActivity> history = open(share, HistoryActivity.class);
        View row = ((RecyclerView) history.get().findViewById(R.id.recycler_view)).getChildAt(0);
        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(false);
        row.findViewById(R.id.btn_add_to_basket).performClick();
        confirm();
        assertEquals(getString(R.string.basket_reached_12), ShadowToast.getTextOfLatestToast());

        history.get().onBackPressed();
        back(share, history.get());
        select(share.get(), R.id.nav_home);
        // Only the first 50, in the row's order, get in.
        assertBasket(share.get(), Arrays.copyOf(photos, 50));
    }

    // A history row as PrintManager (with its printer) or TransferManager (no printer) writes it
    private void write(String time, String printer, String... paths) {
        History history = new History();
        history.setTimeStamp(time);
        // The paths are stored as a JSON list in one field.
        history.setImagePaths(new Gson().toJson(new ArrayList<>(Arrays.asList(paths))));
        history.setPrintSizeText("4x6");
        history.setPrinterNameText(printer);
        history.setPrintSize(0);
        history.setFinishType(0);
        history.setPrintQuantity(1);
        HistoryOperations operations = new HistoryOperations(RuntimeEnvironment.getApplication());
        // The database is opened around the single insert and closed after it.
        operations.open();
        operations.insertHistory(history);
        operations.close();
    }

    // A photo in the app's folder, where the basket's files are
    private String photo() throws Exception {
        // Gives photo0.jpg, photo1.jpg and so on, so no two photos of a test share a file.
        return writePhoto(new File(Environment.getExternalStorageDirectory(), "PhotoPrints/photo" + (mPhotos++) + ".jpg"),
                Color.GREEN).getPath();
    }

    @Test
    public void rowsScrolledAwayComeBackClosed() throws Exception {
        // 12 rows timed 10:00 AM to 10:11 AM by the %02d, two photos each, enough to scroll.
        for (int i = 0; i < 12; i++)
            write(String.format("10:%02d AM 03-01-2026", i), "PrinterA", photo(), photo());
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_history);
        ActivityController<HistoryActivity> history = open(share, HistoryActivity.class);
        RecyclerView list = (RecyclerView) history.get().findViewById(R.id.recycler_view);
        // The first row's strip is opened before scrolling.
        list.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        idle();

        // The rows' views are reused for other entries as the list scrolls
        list.scrollBy(0, 3000);
        list.scrollBy(0, -3000);
        list.scrollBy(0, 3000);
        // Every reused row shows its strip hidden, no close button and swiping on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(View.GONE, row.findViewById(R.id.thumbnail_1).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.btn_close).getVisibility());
            assertTrue(((SwipeLayout) row.findViewById(R.id.swipe_layout)).isSwipeEnabled());
        }

        // Back on the screen, a strip opened 3 s later stays open its full 5.6 s
        list.scrollBy(0, -3000);
        // Focus is lost and regained before the wait.
        history.windowFocusChanged(false).windowFocusChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        View row = list.getChildAt(0);
        row.findViewById(R.id.thumbnail).performClick();
        // The tap came 3 s after the focus change; 3.5 s later the strip is still shown, within
        // its 5.6 s, although 6.5 s have passed since focus returned.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail_1).getVisibility());
    }

    @Test
    public void theDetailsCloseByTheBackKeyAndStayThroughARotation() throws Exception {
        write("10:15 AM 03-01-2026", "PrinterA", photo(), photo());
        ActivityController<ShareActivity> share = launch();
        select(share.get(), R.id.nav_history);
        ActivityController<HistoryActivity> history = open(share, HistoryActivity.class);
        View row = ((RecyclerView) history.get().findViewById(R.id.recycler_view)).getChildAt(0);
        row.findViewById(R.id.thumbnail).performClick();
        idle();
        row.findViewById(R.id.thumbnail_1).performClick();
        idle();
        // The back key closes the details for good
        DialogFragment details = (DialogFragment) history.get().getSupportFragmentManager().findFragmentByTag(HistoryDetailsDialog.TAG);
        // Back on the dialog itself, not on the activity.
        details.getDialog().onBackPressed();
        idle();
        // The fragment is removed, not just hidden.
        assertNull(history.get().getSupportFragmentManager().findFragmentByTag(HistoryDetailsDialog.TAG));

        // Opened again, they keep their photo through a rotation and add it
        row.findViewById(R.id.thumbnail_1).performClick();
        idle();
        // Rebuilt as on a rotation: the details must come back with their one photo.
        history.recreate();
        idle();
        details = (DialogFragment) history.get().getSupportFragmentManager().findFragmentByTag(HistoryDetailsDialog.TAG);
        assertEquals(1, ((ViewPager) details.getView().findViewById(R.id.history_view_pager)).getAdapter().getCount());
        details.getView().findViewById(R.id.btn_add_to_basket).performClick();
        idle();
        assertEquals(getString(R.string.added) + " 1 " + getString(R.string.item_to_basket), ShadowToast.getTextOfLatestToast());
    }
}
