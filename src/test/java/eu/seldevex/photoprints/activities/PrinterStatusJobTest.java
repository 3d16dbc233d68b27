/*
 * Robolectric tests that open the printer status screen from the share screen's menu and follow it
 * while the PrintServerRule serves files from its folder. Each test changes what the next poll
 * returns by editing those files (printer status JSON, pending and recent-failure lists) through
 * html() and rewrite(). Because polling runs on real time, the tests wait with waitFor and watch()
 * rather than only idling the looper. A test makes later polls fail by calling the rule's stop().
 * Test code that depends on polling ends by destroying the screen so its poll stops.
 */
package eu.seldevex.photoprints.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.dialogs.PrinterJobsDialog;
import eu.seldevex.photoprints.fragments.PendingJobsFragment;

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

    /**
     * Gives each test a server whose folder html() edits; stop() makes every later request go
     * unanswered.
     */
    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    /**
     * The files are edited before launch so the screen's first fetch already sees an empty pending
     * list and the changed status.
     */
    @Test
    public void printersAndTheirJobsFromTheAppMenu() throws Exception {
        // Nothing waits to print yet
        Files.write(html("pending.txt").toPath(), new byte[0]);
        // PrinterB has run out of paper
        File status = html("printer_status.json");
        // String.replace swaps every quoted "Printing" value. The assertions below expect only
        // PrinterB to read Out of paper and to get the inactive style.
        Files.write(status.toPath(), new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8)
                .replace("\"Printing\"", "\"Out of paper\"").getBytes(StandardCharsets.UTF_8));

        final ShareActivity share = launch().get();
        select(share, R.id.nav_printer_status);
        // Choosing the menu item starts the screen asynchronously. Peeking does not consume the
        // recorded start; getNextStartedActivity then takes it.
        waitFor("the printer status screen", () -> shadowOf(share).peekNextStartedActivity() != null);
        Intent started = shadowOf(share).getNextStartedActivity();
        // The shadow only records the started intent, so the screen is built from it here with
        // Robolectric.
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
        // Tapping inside the details closes them; idling lets the dismissal run before isShowing
        // is checked.
        details.findViewById(R.id.container_printer_status).performClick();
        idle();
        assertTrue(!details.isShowing());

        // The jobs, once the first poll has brought them: completed, pending and failed
        watch(1000);
        // The jobs arrive with a poll, so a second of real time passes first; opening the dialog
        // sooner could show empty lists.
        click(printers, R.id.container_server_name);
        Dialog jobs = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("photo4821--C2--A2--L1.png", "photo1187--A2--L0.png", "photo5530--A2--L2.png"),
                rows(jobs, R.id.list_completed_jobs));
        // On the completed tab this label shows when the server last reported. On the pending tab
        // with nothing waiting, the same label shows the no-pending text instead.
        assertEquals("Last Updated:\n10:42 AM 06-14-2024", text(jobs, R.id.lbl_last_reported));
        tab(jobs, R.id.navigation_pending);
        assertEquals(jobs.getContext().getString(R.string.lbl_no_pending_jobs), text(jobs, R.id.lbl_last_reported));

        // A job comes to wait on the server: the next poll shows it on the tab showing
        Files.write(html("pending.txt").toPath(), "photo7302--A2--L1.png\n".getBytes(StandardCharsets.UTF_8));
        final Dialog shown = jobs;
        // Pending was written empty at the start, so one row can only come from a poll after the
        // file changed.
        waitFor("the waiting job", () -> rows(shown, R.id.list_pending_jobs).size() == 1);
        // isShown confirms the update reached the list on the tab currently showing, not a hidden
        // copy.
        assertTrue(jobs.findViewById(R.id.list_pending_jobs).isShown());
        assertEquals(Collections.singletonList("photo7302--A2--L1.png"), rows(jobs, R.id.list_pending_jobs));
        // A refresh without a time still shows the jobs it brings
        PendingJobsFragment pending = (PendingJobsFragment) printers.getFragmentManager().findFragmentByTag(PrinterJobsDialog.TAG)
                .getChildFragmentManager().findFragmentByTag(PendingJobsFragment.TAG);
        // A null time is passed on purpose. The list still has to refresh, and getCount reads the
        // adapter, so it shows both names.
        pending.onRefresh(new ArrayList<>(Arrays.asList("photo7302--A2--L1.png", "photo7303--A2--L1.png")), null, printers);
        assertEquals(2, ((ListView) jobs.findViewById(R.id.list_pending_jobs)).getCount());

        // Switching tabs goes through the bottom navigation, as a user tap would.
        tab(jobs, R.id.navigation_failed);
        assertEquals(Collections.singletonList("photo2964--C3--A2--L0.png"), rows(jobs, R.id.list_failed_jobs));

        // A job fails on the server: the next poll shows it
        Files.write(html("recentfail.txt").toPath(), "photo3318--A2--L1.png\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The failed file was appended to, so its first job stays and the new one follows it in
        // file order, giving two rows.
        waitFor("the new failed job", () -> rows(shown, R.id.list_failed_jobs).size() == 2);
        assertEquals(Arrays.asList("photo2964--C3--A2--L0.png", "photo3318--A2--L1.png"), rows(jobs, R.id.list_failed_jobs));

        // The server stops answering: the screen closes with the network error
        mServer.stop();
        // Once polls go unanswered, the screen finishes itself and shows the network error toast.
        waitFor("the screen to close", printers::isFinishing);
        assertEquals("Network Connection Error", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server's served files live under html/ in the rule's folder.
     */
    private File html(String name) {
        return new File(mServer.getFolder(), "html/" + name);
    }

    // Active or inactive: the drawable the view shows
    private static void assertLook(Activity activity, int id, int drawable) {
        // Drawables loaded from one resource share a ConstantState, so assertSame tells which
        // style the background came from without comparing pixels.
        Drawable expected = ContextCompat.getDrawable(activity, drawable);
        assertSame(expected.getConstantState(), activity.findViewById(id).getBackground().getConstantState());
    }

    /**
     * setSelectedItemId fires the navigation listener like a tap; idling lets the tab's content
     * switch before rows are read.
     */
    private static void tab(Dialog dialog, int item) {
        ((BottomNavigationView) dialog.findViewById(R.id.navigation_server)).setSelectedItemId(item);
        idle();
    }

    // The user looks at the screen for a while: the poll runs on real time
    private static void watch(long millis) throws InterruptedException {
        // The poll's timer runs on the wall clock rather than Robolectric's looper clock, so the
        // condition only turns true once real time has passed.
        final long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    @Test
    public void aRotationKeepsTheDialogsAndEndsTheOldPoll() throws Exception {
        final ActivityController<PrinterStatusActivity> printers = printerStatus();
        PrinterStatusActivity old = printers.get();

        // PrinterA's details, shown again after a rotation
        click(old, R.id.container_printer_one);
        // recreate stands for a rotation. The details dialog must come back on the new screen as
        // the latest dialog.
        printers.recreate();
        idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Printer Name: \nPrinterA", text(details, R.id.lbl_printer_name));
        details.findViewById(R.id.container_printer_status).performClick();
        idle();

        // Only the new screen polls: the old one no longer sees a renamed printer
        watch(500);
        // replaceAll renames every occurrence of PrinterA in the status file.
        rewrite("PrinterA", "PrinterC");
        waitFor("the renamed printer", () -> text(printers.get(), R.id.container_printer_one).equals("PrinterC"));
        // 2100 ms is longer than one 2 s poll period. A poll still running for the old screen
        // would have shown the rename by now.
        watch(2100);
        assertEquals("PrinterA", text(old, R.id.container_printer_one));

        // The jobs on their completed, pending and failed tabs, each after a rotation
        click(printers.get(), R.id.container_server_name);
        printers.recreate();
        idle();
        // Each recreate here checks that the dialog and its selected tab survive and still hold
        // the served jobs.
        assertEquals(3, rows(ShadowDialog.getLatestDialog(), R.id.list_completed_jobs).size());
        tab(ShadowDialog.getLatestDialog(), R.id.navigation_pending);
        printers.recreate();
        idle();
        assertEquals(Collections.singletonList("photo7302--A2--L1.png"), rows(ShadowDialog.getLatestDialog(), R.id.list_pending_jobs));
        tab(ShadowDialog.getLatestDialog(), R.id.navigation_failed);
        printers.recreate();
        idle();
        assertEquals(Collections.singletonList("photo2964--C3--A2--L0.png"), rows(ShadowDialog.getLatestDialog(), R.id.list_failed_jobs));
        // Destroying the screen stops its polling so it does not carry on after the test.
        printers.pause().stop().destroy();
    }

    @Test
    public void theSecondPrinterGoesWhileItsDetailsShow() throws Exception {
        ActivityController<PrinterStatusActivity> printers = printerStatus();
        final PrinterStatusActivity screen = printers.get();
        click(screen, R.id.container_printer_two);
        // The pattern deletes a comma followed by the brace-delimited object that names PrinterB.
        // It therefore only matches when that object has no nested braces and is not first in the
        // array.
        rewrite("(?s),\\s*\\{[^{}]*\"PrinterB\"[^{}]*\\}", "");
        waitFor("PrinterB to go", () -> screen.findViewById(R.id.container_printer_two).getVisibility() == View.GONE);
        // Losing one printer only hides its button; the screen stays open even with that printer's
        // details showing.
        assertTrue(!screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.container_printer_status).performClick();
        idle();

        // No printer left: the screen closes as when the server doesn't answer
        rewrite("(?s)\\[.*\\]", "[]");
        // The greedy pattern replaces everything from the first [ to the last ] with [], emptying
        // the printer list. The screen then closes with the same error as an unanswered poll.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("Network Connection Error", ShadowToast.getTextOfLatestToast());
        // Destroying the screen ends the polling that is still running.
        printers.pause().stop().destroy();
    }

    // The printer status screen, opened from the app menu
    private static ActivityController<PrinterStatusActivity> printerStatus() throws InterruptedException {
        final ShareActivity share = launch().get();
        select(share, R.id.nav_printer_status);
        waitFor("the printer status screen", () -> shadowOf(share).peekNextStartedActivity() != null);
        // These are the same launch steps as in the first test, with the started intent replayed
        // into a built screen.
        return Robolectric.buildActivity(PrinterStatusActivity.class, carry(shadowOf(share).getNextStartedActivity())).setup();
    }

    // The server's printer status, its matches of the pattern replaced
    private void rewrite(String regex, String replacement) throws Exception {
        // The whole file is read as UTF-8, rewritten and written back. Files.write truncates by
        // default, so no old tail remains after a shorter result.
        File status = html("printer_status.json");
        Files.write(status.toPath(), new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8)
                .replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
