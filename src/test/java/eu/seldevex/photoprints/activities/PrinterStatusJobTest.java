package eu.seldevex.photoprints.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;

import static eu.seldevex.photoprints.JobSteps.carry;
import static eu.seldevex.photoprints.JobSteps.click;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.rows;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Printer status from the app menu, against the print server stand-in, which the screen polls on
 * a timer every 2 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterStatusJobTest {

    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    @Test
    public void printersAndTheirJobsFromTheAppMenu() throws Exception {
        // Nothing waits to print yet
        Files.write(html("pending.txt").toPath(), new byte[0]);
        // PrinterB has run out of paper
        File status = html("printer_status.json");
        Files.write(status.toPath(), new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8)
                .replace("\"Printing\"", "\"Out of paper\"").getBytes(StandardCharsets.UTF_8));

        final ShareActivity share = launch().get();
        select(share, R.id.nav_printer_status);
        waitFor("the printer status screen", () -> shadowOf(share).peekNextStartedActivity() != null);
        Intent started = shadowOf(share).getNextStartedActivity();
        final PrinterStatusActivity printers = Robolectric.buildActivity(PrinterStatusActivity.class, carry(started)).setup().get();
        assertEquals("PhotoPrints Server", text(printers, R.id.container_server_name));
        assertEquals("PrinterA", text(printers, R.id.container_printer_one));
        assertLook(printers, R.id.container_printer_one, R.drawable.active_button_style);
        assertEquals("PrinterB", text(printers, R.id.container_printer_two));
        assertLook(printers, R.id.container_printer_two, R.drawable.inactive_button_style);

        // PrinterB's details; a tap closes them
        click(printers, R.id.container_printer_two);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Printer Status: \nOut of paper", text(details, R.id.lbl_printer_status));
        assertEquals("Remaining Media: \n87", text(details, R.id.lbl_remaining_media));
        details.findViewById(R.id.container_printer_status).performClick();
        idle();
        assertTrue(!details.isShowing());

        // The jobs, once the first poll has brought them: completed, pending and failed
        watch(1000);
        click(printers, R.id.container_server_name);
        Dialog jobs = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("photo4821--C2--A2--L1.png", "photo1187--A2--L0.png", "photo5530--A2--L2.png"),
                rows(jobs, R.id.list_completed_jobs));
        assertEquals("Last Updated:\n10:42 AM 06-14-2024", text(jobs, R.id.lbl_last_reported));
        tab(jobs, R.id.navigation_pending);
        assertEquals(jobs.getContext().getString(R.string.lbl_no_pending_jobs), text(jobs, R.id.lbl_last_reported));

        // A job comes to wait on the server: the next poll shows it on the tab showing
        Files.write(html("pending.txt").toPath(), "photo7302--A2--L1.png\n".getBytes(StandardCharsets.UTF_8));
        final Dialog shown = jobs;
        waitFor("the waiting job", () -> rows(shown, R.id.list_pending_jobs).size() == 1);
        assertTrue(jobs.findViewById(R.id.list_pending_jobs).isShown());
        assertEquals(Collections.singletonList("photo7302--A2--L1.png"), rows(jobs, R.id.list_pending_jobs));

        tab(jobs, R.id.navigation_failed);
        assertEquals(Collections.singletonList("photo2964--C3--A2--L0.png"), rows(jobs, R.id.list_failed_jobs));

        // A job fails on the server: the next poll shows it
        Files.write(html("recentfail.txt").toPath(), "photo3318--A2--L1.png\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        waitFor("the new failed job", () -> rows(shown, R.id.list_failed_jobs).size() == 2);
        assertEquals(Arrays.asList("photo2964--C3--A2--L0.png", "photo3318--A2--L1.png"), rows(jobs, R.id.list_failed_jobs));

        // The server stops answering: the screen closes with the network error
        mServer.stop();
        waitFor("the screen to close", printers::isFinishing);
        assertEquals("Network Connection Error", ShadowToast.getTextOfLatestToast());
    }

    private File html(String name) {
        return new File(mServer.getFolder(), "html/" + name);
    }

    // Active or inactive: the drawable the view shows
    private static void assertLook(Activity activity, int id, int drawable) {
        Drawable expected = ContextCompat.getDrawable(activity, drawable);
        assertSame(expected.getConstantState(), activity.findViewById(id).getBackground().getConstantState());
    }

    private static void tab(Dialog dialog, int item) {
        ((BottomNavigationView) dialog.findViewById(R.id.navigation_server)).setSelectedItemId(item);
        idle();
    }

    // The user looks at the screen for a while: the poll runs on real time
    private static void watch(long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }
}
