package eu.seldevex.photoprints.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.viewpagerindicator.CirclePageIndicator;
import com.yalantis.ucrop.UCrop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Order;

import static android.os.Looper.getMainLooper;
import static eu.seldevex.photoprints.JobSteps.addFirstAgain;
import static eu.seldevex.photoprints.JobSteps.addToBasket;
import static eu.seldevex.photoprints.JobSteps.back;
import static eu.seldevex.photoprints.JobSteps.carry;
import static eu.seldevex.photoprints.JobSteps.checkout;
import static eu.seldevex.photoprints.JobSteps.click;
import static eu.seldevex.photoprints.JobSteps.confirm;
import static eu.seldevex.photoprints.JobSteps.deliverResult;
import static eu.seldevex.photoprints.JobSteps.history;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.menuItem;
import static eu.seldevex.photoprints.JobSteps.openBasket;
import static eu.seldevex.photoprints.JobSteps.rows;
import static eu.seldevex.photoprints.JobSteps.setNetwork;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static eu.seldevex.photoprints.JobSteps.waitForEnd;
import static eu.seldevex.photoprints.JobSteps.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print job from the launcher against the print server stand-in, and the checkout's checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobTest {

    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    @Test
    public void printFromTheBasket() throws Exception {
        setNetwork("\"ShopWiFi\"", true);
        ActivityController<ShareActivity> share = launch();
        List<File> photos = addToBasket(share.get(), Color.RED, Color.GREEN, Color.BLUE);
        ActivityController<BasketActivity> basket = openBasket(share);
        checkout(basket.get());

        // Not a kiosk network: wps.json is fetched and the print settings open
        ShadowActivity.IntentForResult started = waitForStarted(basket.get());
        assertEquals(PrintActivity.class.getName(), started.intent.getComponent().getClassName());
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, carry(started.intent)).setup().get();
        assertEquals("PrinterA", text(print, R.id.btn_printer_one));
        assertEquals("PrinterB", text(print, R.id.btn_printer_two));
        click(print, R.id.btn_printer_two);
        assertEquals(Arrays.asList("8x12", "8x10"), choose(print, R.id.btn_print_size, "8x10"));
        assertEquals(Arrays.asList("luster", "matte", "glossy"), choose(print, R.id.btn_finish_type, "matte"));
        choose(print, R.id.btn_print_quantity, "two");
        click(print, R.id.btn_submit);

        // Crop the first photo: UCrop writes the crop, which then overwrites the photo
        click(print, R.id.btn_crop_photo);
        ShadowActivity.IntentForResult crop = shadowOf(print).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(8f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(10f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File cropped = writePhoto(new File(output.getPath()), Color.YELLOW);
        shadowOf(print).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_overwrite).performClick();
        idle();

        // Remove the second photo: swipe to it, long press, confirm (the page on screen goes)
        ViewPager pager = print.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        pager.findViewById(R.id.image_view).performLongClick();
        confirm();
        assertEquals(Arrays.asList(Uri.fromFile(cropped), Uri.fromFile(photos.get(2))), print.getOrder().getListImageUris());

        // Print: each photo goes up in turn
        click(print, R.id.btn_submit);
        started = shadowOf(print).getNextStartedActivityForResult();
        ActivityController<ConfirmationActivity> confirmation =
                Robolectric.buildActivity(ConfirmationActivity.class, carry(started.intent)).setup();
        waitFor("the first photo", () -> text(confirmation.get(), R.id.status_bar).startsWith("1 of 2 "));
        waitForEnd(confirmation.get());
        assertEquals("2 of 2 " + print.getString(R.string.been_submitted), text(confirmation.get(), R.id.status_bar));
        assertFalse(menuItem(confirmation.get(), R.id.retry).isVisible());

        // The stand-in holds both in the queue of PrinterB's 8x10, named with 2 copies, matte
        File[] queued = new File(mServer.getFolder(), "queue4").listFiles();
        assertEquals(2, queued.length);
        for (File file : queued)
            assertTrue(file.getName(), file.getName().matches("photo\\d{4}--C2--A2--L1\\.png"));
        assertEquals(contents(cropped, photos.get(2)), contents(queued));

        History history = history().get(0);
        assertEquals("PrinterB", history.getPrinterNameText());
        assertEquals("8x10", history.getPrintSizeText());
        assertEquals(2, history.getPrintQuantity());

        // Finish, and back home the basket is empty
        click(confirmation.get(), R.id.btn_action);
        assertTrue(print.isFinishing());
        deliverResult(basket.get(), print);
        basket.get().onBackPressed();
        back(share, basket.get());
        assertTrue(share.get().getBasketList().isEmpty());
        assertEquals(View.VISIBLE, share.get().findViewById(R.id.lbl_basket_empty).getVisibility());
    }

    @Test
    public void checkoutTellsWhatStopsIt() throws Exception {
        setNetwork("\"ShopWiFi\"", false);
        ActivityController<ShareActivity> share = launch();
        List<File> photos = addToBasket(share.get(), Color.RED, Color.GREEN, Color.BLUE);
        // A photo deleted on the device before checkout is dropped from the basket and the order
        assertTrue(photos.get(1).delete());
        BasketActivity basket = openBasket(share).get();
        assertEquals(2, ((RecyclerView) basket.findViewById(R.id.recycler_view_cart)).getAdapter().getItemCount());

        // Location off: the Wi-Fi name cannot be read, so the user is asked to turn it on
        checkout(basket);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(basket.getString(R.string.location_off), text(dialog, R.id.alertTitle));
        assertNull(shadowOf(basket).peekNextStartedActivityForResult());
        dialog.dismiss();

        // Wi-Fi off: it is switched on and checkout goes on to the print settings
        setNetwork("\"ShopWiFi\"", true);
        WifiManager wifi = (WifiManager) basket.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        checkout(basket);
        assertEquals(basket.getString(R.string.enabling_wifi), ShadowToast.getTextOfLatestToast());
        Intent print = waitForStarted(basket).intent;
        assertTrue(wifi.isWifiEnabled());
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(Arrays.asList(Uri.fromFile(photos.get(0)), Uri.fromFile(photos.get(2))),
                ((Order) print.getParcelableExtra("Order")).getListImageUris());

        // The print server does not answer: the user is told and nothing opens
        mServer.stop();
        checkout(basket);
        assertEquals(basket.getString(R.string.server_unreachable), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(basket).peekNextStartedActivityForResult());
    }

    @Test
    public void theBasketsRemovalsKeepTheOrdersListsInStep() throws Exception {
        ActivityController<ShareActivity> share = launch();
        List<File> photos = addToBasket(share.get(), Color.RED, Color.GREEN, Color.BLUE);
        // One photo is gone from the device, and the user swipes another away
        assertTrue(photos.get(1).delete());
        BasketActivity basket = openBasket(share).get();
        basket.onDelete(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        basket.onBackPressed();

        // The print order edits and deletes its photos by the same index in both lists
        Order order = shadowOf(basket).getResultIntent().getParcelableExtra("Order");
        List<Uri> left = Collections.singletonList(Uri.fromFile(photos.get(2)));
        assertEquals(left, order.getListImageUris());
        assertEquals(left, order.getListTempImageUris());
    }

    private static ShadowActivity.IntentForResult waitForStarted(final Activity activity) throws InterruptedException {
        waitFor("a screen started by " + activity, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Opens a settings button's list, picks the row of that text and returns the rows offered.
     */
    private static List<String> choose(Activity activity, int button, String row) {
        click(activity, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> rows = rows(dialog, R.id.list);
        assertTrue(row + " in " + rows, rows.contains(row));
        ((ListView) dialog.findViewById(R.id.list)).performItemClick(null, rows.indexOf(row), rows.indexOf(row));
        assertFalse(dialog.isShowing());
        assertEquals(row, text(activity, button));
        return rows;
    }

    // The files' bytes, in no order
    private static Set<ByteBuffer> contents(File... files) throws IOException {
        Set<ByteBuffer> set = new HashSet<>();
        for (File file : files)
            set.add(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
        return set;
    }

    @Test
    public void theSettingsKeepTheirChoicesAndOutliveARecreation() throws Exception {
        ActivityController<PrintActivity> controller = openPrint(Color.RED);
        PrintActivity print = controller.get();
        // Printer one is shown selected, so the order goes to it unless the other is tapped
        assertEquals("PrinterA", print.getOrder().getPrinter());

        // A finish that is not the list's last one is kept when the settings come back
        click(print, R.id.btn_printer_two);
        choose(print, R.id.btn_finish_type, "matte");
        click(print, R.id.btn_submit);
        click(print, R.id.btn_previous);
        assertEquals("matte", text(print, R.id.btn_finish_type));
        assertEquals(1, print.getOrder().getFinishType());

        // Rotated on the settings, then on the edit screen: the rebuilt fragments find their screen
        controller.recreate();
        idle();
        PrintActivity rotated = controller.get();
        click(rotated, R.id.btn_submit);
        controller.recreate();
        idle();
        assertEquals("PrinterA", text(controller.get(), R.id.btn_printer_one));
        controller.get().onBackPressed();
    }

    @Test
    public void theEditorsWorkIsWhatGetsPrinted() throws Exception {
        PrintActivity print = openPrint(Color.RED).get();
        click(print, R.id.btn_submit);

        // Storage unavailable, so no copy can be made: no editor opens, and the screen stays
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("unmounted", null).toPath());
        click(print, R.id.btn_edit_photo);
        assertNull(shadowOf(print).peekNextStartedActivityForResult());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        // The editor may write the copy, and may answer OK with no intent
        click(print, R.id.btn_edit_photo);
        ShadowActivity.IntentForResult edit = shadowOf(print).getNextStartedActivityForResult();
        assertTrue((edit.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        shadowOf(print).receiveResult(edit.intent, Activity.RESULT_OK, null);
        idle();

        // An editor that saved its work to a file of its own: that work overwrites the photo
        click(print, R.id.btn_edit_photo);
        edit = shadowOf(print).getNextStartedActivityForResult();
        File edited = writePhoto(new File(Environment.getExternalStorageDirectory(), "Edited/IMG_1.png"), Color.YELLOW);
        shadowOf(print).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_overwrite).performClick();
        idle();
        assertEquals(contents(edited), contents(new File(print.getOrder().getListImageUris().get(0).getPath())));
        print.onFinish();
    }

    @Test
    public void eachFailureIsMarkedOnItsOwnPhotoAndACancelHandsThePhotosBack() throws Exception {
        PrintActivity print = openPrint(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).get();
        click(print, R.id.btn_submit);

        // Cancelled at once: the order's photos go back with the result
        click(print, R.id.btn_submit);
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class,
                carry(shadowOf(print).getNextStartedActivityForResult().intent)).setup().get();
        click(confirmation, R.id.btn_action);
        confirm();
        assertTrue(confirmation.isFinishing());
        assertEquals(print.getOrder().getListImageUris(),
                shadowOf(confirmation).getResultIntent().getParcelableArrayListExtra("Order"));

        // Again, and the second and fourth photos are gone before their turn
        click(print, R.id.btn_submit);
        ConfirmationActivity again = Robolectric.buildActivity(ConfirmationActivity.class,
                carry(shadowOf(print).getNextStartedActivityForResult().intent)).setup().get();
        assertTrue(new File(print.getOrder().getListImageUris().get(1).getPath()).delete());
        assertTrue(new File(print.getOrder().getListImageUris().get(3).getPath()).delete());
        waitForEnd(again);
        assertEquals("2 of 4 " + print.getString(R.string.been_submitted), text(again, R.id.status_bar));
        ViewPager pager = again.findViewById(R.id.final_view_pager);
        CirclePageIndicator indicator = again.findViewById(R.id.circle_page_indicator);
        int sent = ContextCompat.getColor(again, R.color.colorSuccess);
        int failed = ContextCompat.getColor(again, R.color.colorFailed);
        List<Integer> colours = new ArrayList<>();
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            idle();
            colours.add(indicator.getFillColor());
        }
        assertEquals(Arrays.asList(sent, failed, sent, failed), colours);
    }

    /**
     * On the shop's Wi-Fi, photos of those colours from the launcher's basket through checkout to
     * the print settings.
     */
    private static ActivityController<PrintActivity> openPrint(int... colors) throws Exception {
        setNetwork("\"ShopWiFi\"", true);
        ActivityController<ShareActivity> share = launch();
        addToBasket(share.get(), colors);
        BasketActivity basket = openBasket(share).get();
        checkout(basket);
        return Robolectric.buildActivity(PrintActivity.class, carry(waitForStarted(basket).intent)).setup();
    }

    @Test
    public void aDestroyedPrintScreenPollsNoMore() throws Exception {
        ActivityController<PrintActivity> print = openPrint(Color.RED);

        // Destroyed by the system (turned, or memory freed); a poll under way still comes back
        print.pause().stop().destroy();
        idle();
        Thread.sleep(500);
        idle();
        // A screen still polling would find the server gone, and close itself
        mServer.stop();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(print.get().isFinishing());
    }

    @Test
    public void aPhotoInTheOrderTwiceLeavesBothPlacesWhenItsFileGoes() throws Exception {
        setNetwork("\"ShopWiFi\"", true);
        ActivityController<ShareActivity> share = launch();
        List<File> photos = addToBasket(share.get(), Color.RED, Color.GREEN);
        addFirstAgain(share.get(), photos.get(0));
        BasketActivity basket = openBasket(share).get();
        checkout(basket);
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, carry(waitForStarted(basket).intent)).setup().get();
        click(print, R.id.btn_printer_two);
        click(print, R.id.btn_submit);

        // Print, and back from the confirmation (as by its retry), the red photo gone meanwhile
        click(print, R.id.btn_submit);
        Intent confirmation = shadowOf(print).getNextStartedActivityForResult().intent;
        assertTrue(photos.get(0).delete());
        shadowOf(print).receiveResult(confirmation, Activity.RESULT_CANCELED, null);
        idle();
        print.onBackPressed();
        print.onBackPressed();
        Intent result = shadowOf(print).getResultIntent();
        assertEquals(Collections.singletonList(Uri.fromFile(photos.get(1))),
                ((Order) result.getParcelableExtra("Order")).getListImageUris());
        assertEquals(1, ((List<?>) result.getSerializableExtra("Basket List")).size());
    }
}
