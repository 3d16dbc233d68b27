/*
 * Robolectric tests, with native graphics, of sending basket photos to a kiosk. Each sets a kiosk
 * Wi-Fi name through JobSteps.setNetwork, launches ShareActivity, fills the basket and checks out;
 * the kiosk chooser is answered, and any activity started for a result is built by hand with
 * Robolectric from the recorded intent, since Robolectric only records it. The first test follows
 * one order to the confirmation, compares the files in the rule's folder and reads the history.
 * The second removes photos while the transfer screen is away, and the third checks a recreated
 * transfer screen against a network change. toKiosk and submitAndReturn hold the steps the later
 * tests share.
 */
package eu.seldevex.photoprints.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Order;
import eu.seldevex.photoprints.preferences.SharedPreferences;

import static android.os.Looper.getMainLooper;
import static eu.seldevex.photoprints.JobSteps.addFirstAgain;
import static eu.seldevex.photoprints.JobSteps.addToBasket;
import static eu.seldevex.photoprints.JobSteps.carry;
import static eu.seldevex.photoprints.JobSteps.checkout;
import static eu.seldevex.photoprints.JobSteps.click;
import static eu.seldevex.photoprints.JobSteps.confirm;
import static eu.seldevex.photoprints.JobSteps.deliverResult;
import static eu.seldevex.photoprints.JobSteps.getString;
import static eu.seldevex.photoprints.JobSteps.history;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.openBasket;
import static eu.seldevex.photoprints.JobSteps.setNetwork;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static eu.seldevex.photoprints.JobSteps.waitForEnd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transfer job from the launcher: on a kiosk's Wi-Fi, checkout searches the network for
 * kiosks (the print server stand-in answers as one), and the photos go to the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferJobTest {

    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    @Test
    public void transferToTheKioskFoundOnTheNetwork() throws Exception {
        // The Wi-Fi name carries its double quotes, the form in which Android's WifiInfo.getSSID
        // returns a UTF-8 network name.
        setNetwork("\"PhotoPrints-Kiosk\"", true);
        ActivityController<ShareActivity> share = launch();
        // The files come back in this order, which the history's image paths are compared against
        // below.
        List<File> photos = addToBasket(share.get(), Color.RED, Color.GREEN);
        BasketActivity basket = openBasket(share).get();
        checkout(basket);

        // A kiosk network: the kiosks are searched for, no print settings are fetched
        waitFor("the kiosk chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(basket.getString(R.string.choose_kiosk), text(chooser, R.id.alertTitle));
        // Before a kiosk is chosen no activity for a result may have started; peek leaves the
        // queue untouched for the get after the choice.
        assertNull(shadowOf(basket).peekNextStartedActivityForResult());
        ListView kiosks = chooser.getListView();
        assertEquals(1, kiosks.getAdapter().getCount());
        assertEquals("Kiosk-1", kiosks.getAdapter().getItem(0).toString());
        // Position 0 is the only kiosk listed; idle then runs the main looper so the choice takes
        // effect before the prefs and started intent are read.
        kiosks.performItemClick(null, 0, 0);
        idle();
        // The kiosk id stored in the private Prefs file is the rule's address, not the label
        // Kiosk-1 the chooser shows.
        assertEquals(mServer.getAddress(), basket.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
                .getString(SharedPreferences.KIOSK_ID, null));

        ShadowActivity.IntentForResult started = shadowOf(basket).getNextStartedActivityForResult();
        // The intent recorded for the result goes through carry into Robolectric's buildActivity,
        // and setup runs the lifecycle up to a resumed, visible screen.
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class, carry(started.intent)).setup().get();
        assertEquals(basket.getString(R.string.kiosk) + " Kiosk-1", text(transfer, R.id.lbl_kiosk));
        click(transfer, R.id.btn_submit);
        started = shadowOf(transfer).getNextStartedActivityForResult();
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, carry(started.intent)).setup().get();
        waitForEnd(confirmation);
        // Two photos went into the basket, so the status must read "2 of 2" followed by the
        // been_submitted string.
        assertEquals("2 of 2 " + basket.getString(R.string.been_submitted), text(confirmation, R.id.status_bar));

        // The photos land at the kiosk under their own names, and the order is recorded
        for (File photo : photos)
            assertArrayEquals(Files.readAllBytes(photo.toPath()),
                    Files.readAllBytes(new File(mServer.getFolder(), "transfer/" + photo.getName()).toPath()));
        // The only history row of this test stores the image paths as a Gson JSON array in basket
        // order and an empty printer name for a kiosk transfer.
        History history = history().get(0);
        assertEquals(new Gson().toJson(Arrays.asList(photos.get(0).getPath(), photos.get(1).getPath())), history.getImagePaths());
        assertEquals("", history.getPrinterNameText());

        // Finish: the transfer screen closes too, and the basket is empty
        click(confirmation, R.id.btn_action);
        // deliverResult passes the transfer screen's result back to the basket, which must then
        // show container_error.
        deliverResult(basket, transfer);
        assertEquals(View.VISIBLE, basket.findViewById(R.id.container_error).getVisibility());
    }

    @Test
    public void theTransferScreenRemovesThePhotoShownAndClosesWhenNoneIsLeft() throws Exception {
        setNetwork("\"PhotoPrints-Kiosk\"", true);
        ActivityController<ShareActivity> share = launch();
        List<File> photos = addToBasket(share.get(), Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN);
        // Adding the red photo once more gives six basket items over five files, so page 5 below
        // is the last page on Home.
        addFirstAgain(share.get(), photos.get(0));
        // Home stands on the last page, and the basket drops the green photo
        ((ViewPager) share.get().findViewById(R.id.view_pager)).setCurrentItem(5);
        idle();
        BasketActivity basket = openBasket(share).get();
        // onDelete is called directly with basket position 2; the main looper is then advanced 400
        // ms so work the deletion posts with up to that delay has run before checkout.
        basket.onDelete(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));

        // The last photo left shows, and goes
        ActivityController<TransferActivity> transfer = toKiosk(basket);
        ViewPager pager = transfer.get().findViewById(R.id.view_pager);
        // Six items less the deleted one leave five pages, so the transfer screen must open on
        // index 4, the last, matching Home's last page.
        assertEquals(4, pager.getCurrentItem());
        pager.findViewById(R.id.image_view).performLongClick();
        confirm();

        // From the second page to the confirmation and back, the red photo gone meanwhile: the
        // first page (blue) shows, and goes
        pager.setCurrentItem(1);
        idle();
        // The red file is deleted while the transfer screen is stopped; on its return the screen
        // must drop that photo and fall back to page 0.
        submitAndReturn(transfer, photos.get(0));
        assertEquals(0, pager.getCurrentItem());
        pager.findViewById(R.id.image_view).performLongClick();
        confirm();

        // And once the yellow one is gone too, nothing is left: the user is told, the screen closes
        submitAndReturn(transfer, photos.get(3));
        assertTrue(transfer.get().isFinishing());
        assertEquals(getString(R.string.string_unavailable_photos), ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(transfer.get()).getResultIntent();
        // Even with nothing left the result still carries an Order and a Basket List, both empty,
        // so the caller gets the emptied state rather than missing extras.
        assertTrue(((Order) result.getParcelableExtra("Order")).getListImageUris().isEmpty());
        assertTrue(((List<?>) result.getSerializableExtra("Basket List")).isEmpty());
    }

    @Test
    public void aTurnedTransferScreenWatchesTheNetworkNoMore() throws Exception {
        setNetwork("\"PhotoPrints-Kiosk\"", true);
        ActivityController<ShareActivity> share = launch();
        addToBasket(share.get(), Color.RED);
        ActivityController<TransferActivity> transfer = toKiosk(openBasket(share).get());
        // The old instance is kept before recreate, because the controller's get() returns the new
        // instance afterwards.
        TransferActivity turned = transfer.get();
        transfer.recreate();

        // Off the kiosk's Wi-Fi, a screen still watching would close itself
        setNetwork("\"ShopWiFi\"", true);
        // Thread.sleep gives work on other threads 1.5 s of real time, and idle then runs what it
        // posted to the main looper; only the old instance is checked.
        Thread.sleep(1500);
        idle();
        assertFalse(turned.isFinishing());
    }

    // Checkout on the kiosk's Wi-Fi, and the kiosk found chosen: the transfer screen
    private static ActivityController<TransferActivity> toKiosk(BasketActivity basket) throws InterruptedException {
        // Shared by the second and third tests; the caller must already have set a kiosk network
        // and filled the basket, and the first kiosk listed is chosen.
        checkout(basket);
        waitFor("the kiosk chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // The controller is returned rather than the activity, so callers can drive its lifecycle
        // as submitAndReturn does.
        return Robolectric.buildActivity(TransferActivity.class,
                carry(shadowOf(basket).getNextStartedActivityForResult().intent)).setup();
    }

    // Submit, and back from the confirmation (as by its retry), the photo's file deleted meanwhile
    private static void submitAndReturn(ActivityController<TransferActivity> transfer, File gone) {
        click(transfer.get(), R.id.btn_submit);
        // The confirmation's intent is only taken from the queue, never built, so the test decides
        // what result comes back.
        Intent confirmation = shadowOf(transfer.get()).getNextStartedActivityForResult().intent;
        // Pause and stop, restart, receiveResult, resume follow Android's order for an activity
        // whose started activity returns, so the result arrives before onResume.
        transfer.pause().stop();
        // The file goes while the screen is stopped; assertTrue makes sure the delete really
        // happened.
        assertTrue(gone.delete());
        transfer.restart();
        // RESULT_CANCELED with a null data intent is delivered, so nothing from the confirmation
        // itself changes the basket.
        shadowOf(transfer.get()).receiveResult(confirmation, Activity.RESULT_CANCELED, null);
        transfer.resume();
        idle();
    }
}
