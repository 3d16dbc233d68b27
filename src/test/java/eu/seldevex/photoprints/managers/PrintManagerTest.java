/*
 * Drives the confirmation screen and PrintManager against the PrintServerRule server, then checks
 * what landed in the server's queue folders and what the print history recorded. Each test writes
 * solid-colour PNGs under external storage and builds an Order whose image lists point at them. It
 * then either starts ConfirmationActivity, which begins sending at once, or calls a PrintManager
 * directly. The files in queueN, where N is the order's print size, show what was uploaded and how
 * it was named; history() shows which orders were recorded and with which image paths.
 */
package eu.seldevex.photoprints.managers;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.ConfirmationActivity;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.Order;

import static eu.seldevex.photoprints.JobSteps.history;
import static eu.seldevex.photoprints.JobSteps.menuItem;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static eu.seldevex.photoprints.JobSteps.waitForEnd;
import static eu.seldevex.photoprints.JobSteps.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What PrintManager sends and records, run from the confirmation screen against the print server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintManagerTest {

    /**
     * Gives each test a running server with its own folder, whose queueN subfolders receive
     * uploads, and lets a test stop it to make uploads fail.
     */
    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    @Test
    public void uploadNamesCarryTheCopiesAndTheFinish() throws Exception {
        File photo = photo("a.png", Color.RED);

        // Three copies on finematte (3), which the printers know as matte (1)
        waitForEnd(send(order(1, 3, 3, photo)));
        // Print size 1 in the order routes the upload into queue1.
        String[] queued = new File(mServer.getFolder(), "queue1").list();
        assertEquals(1, queued.length);
        // The name is photo plus four digits, then --C3 for the three copies, --A2, and --L1 for
        // the finish as the printers number it.
        assertTrue(queued[0], queued[0].matches("photo\\d{4}--C3--A2--L1\\.png"));

        // One copy: no count in the name
        waitForEnd(send(order(2, 1, 2, photo)));
        queued = new File(mServer.getFolder(), "queue2").list();
        assertEquals(1, queued.length);
        assertTrue(queued[0], queued[0].matches("photo\\d{4}--A2--L2\\.png"));
    }

    @Test
    public void historyHoldsWhatWentThroughButNoReprint() throws Exception {
        File sent = photo("a.png", Color.RED);
        File lost = photo("b.png", Color.GREEN);

        // The second photo is gone by its turn: it fails, the other is printed and recorded
        ConfirmationActivity confirmation = send(order(1, 1, 0, sent, lost));
        // Deleted after sending has begun, so this relies on the second upload not having read its
        // file yet when the delete lands.
        assertTrue(lost.delete());
        waitForEnd(confirmation);
        // The status bar reads "1 <of> 2 <been_submitted>", with the two words taken from string
        // resources.
        assertEquals("1 " + confirmation.getString(R.string.of) + " 2 " + confirmation.getString(R.string.been_submitted),
                text(confirmation, R.id.status_bar));
        assertTrue(menuItem(confirmation, R.id.retry).isVisible());
        assertEquals(1, history().size());
        // The recorded image paths are a Gson JSON array holding only the photo that went through,
        // not the deleted one.
        assertEquals(new Gson().toJson(Collections.singletonList(sent.getPath())), history().get(0).getImagePaths());

        // A reprint is printed but not recorded again
        Order reprint = order(1, 1, 0, sent);
        reprint.setReprint(true);
        waitForEnd(send(reprint));
        // queue1 now holds the first order's upload plus the reprint's, which is two files.
        assertEquals(2, new File(mServer.getFolder(), "queue1").list().length);
        assertEquals(1, history().size());

        // Nothing went through: nothing is recorded
        mServer.stop();
        confirmation = send(order(1, 1, 0, sent));
        waitForEnd(confirmation);
        // With the server stopped, every upload fails and the count starts at zero.
        assertTrue(text(confirmation, R.id.status_bar).startsWith("0 "));
        assertTrue(menuItem(confirmation, R.id.retry).isVisible());
        assertEquals(1, history().size());
    }

    @Test
    public void aManagerSendsAndRecordsOnlyTheOrderAtHand() throws Exception {
        File red = photo("a.png", Color.RED);
        File green = photo("b.png", Color.GREEN);
        File blue = photo("c.png", Color.BLUE);
        ConfirmationActivity confirmation = send(order(1, 1, 0, red));
        waitForEnd(confirmation);
        // A separate manager from the one the activity uses; only its listener increments
        // finished.
        PrintManager manager = new PrintManager();
        // A one-element array, so the lambda can change the count while the variable stays
        // effectively final.
        final int[] finished = {0};
        manager.addListener(() -> finished[0]++);
        manager.enqueuePhotos(order(2, 1, 0, red), new Configuration(), confirmation);
        waitFor("the first order", () -> finished[0] == 1);

        // An order cancelled after its first photo, then a new one: only the new photo follows
        manager.enqueuePhotos(order(2, 1, 0, red, green), new Configuration(), confirmation);
        // Cancelled straight after enqueueing; the check below needs this to take effect before
        // the green photo is uploaded.
        manager.cancelPrint();
        manager.enqueuePhotos(order(2, 1, 0, blue), new Configuration(), confirmation);
        waitFor("the new order", () -> finished[0] == 2);
        ArrayList<Integer> colors = new ArrayList<>();
        // queue2 also holds red copies from the earlier size-2 orders, so the check looks only for
        // blue present and green absent.
        for (File queued : new File(mServer.getFolder(), "queue2").listFiles()) {
            byte[] png = Files.readAllBytes(queued.toPath());
            // The top-left pixel tells the photos apart, since each is one solid colour.
            colors.add(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0));
        }
        assertTrue(colors.toString(), colors.contains(Color.BLUE) && !colors.contains(Color.GREEN));
        // The last history record holds only the blue photo, so neither the cancelled order nor
        // its red photo was recorded with it.
        assertEquals(new Gson().toJson(Collections.singletonList(blue.getPath())),
                history().get(history().size() - 1).getImagePaths());
    }

    private static File photo(String name, int color) throws Exception {
        // Stored under PhotoPrints on external storage; writePhoto fills the image with the given
        // colour.
        return writePhoto(new File(Environment.getExternalStorageDirectory(), "PhotoPrints/" + name), color);
    }

    /**
     * Each photo goes into both the image list and the temp image list; printer and size text are
     * fixed to PrinterA and 4x6.
     */
    private static Order order(int printSize, int quantity, int finishType, File... photos) {
        Order order = new Order();
        for (File photo : photos) {
            order.getListImageUris().add(Uri.fromFile(photo));
            order.getListTempImageUris().add(Uri.fromFile(photo));
        }
        order.setPrintSize(printSize);
        order.setQuantity(quantity);
        order.setFinishType(finishType);
        order.setPrintSizeText("4x6");
        order.setPrinter("PrinterA");
        return order;
    }

    // The confirmation screen as the print screen starts it; it begins sending at once
    private static ConfirmationActivity send(Order order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity.class)
                .putExtra("Order", order)
                .putExtra("Configuration", new Configuration());
        // setup() takes the activity through create, start and resume, which is when it begins
        // sending.
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
        // A finishing activity here would mean it rejected the extras instead of sending.
        assertFalse(confirmation.isFinishing());
        return confirmation;
    }
}
