/*
 * Runs the server services against PrintServerRule's sample data and checks what each reports to
 * its listener and what it leaves in the server's folder. Every service is an AsyncTask: finish()
 * waits for its background work and then runs its onPostExecute, after which a Recorder holds the
 * listener calls and their data in order. The tests cover reading the configuration and uploading
 * into a size's queue, reading printer status and the completed, pending and failed job lists,
 * transferring a file, and failing upload and transfer once the server is stopped.
 */
package eu.seldevex.photoprints.services.server;

import android.os.AsyncTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.listeners.PrintJobsListener;
import eu.seldevex.photoprints.listeners.PrintListener;
import eu.seldevex.photoprints.listeners.PrintServiceListener;
import eu.seldevex.photoprints.listeners.TransferListener;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.PrinterStatus;
import eu.seldevex.photoprints.utils.JsonUtil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server services against the print server stand-in, run in this process on 127.0.0.1 with a
 * copy of its sample folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServerServicesTest {

    /**
     * Holds the local files to upload or transfer; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Serves a copy of the sample folder, so writes into queues, pending.txt and transfer stay
     * within one test.
     */
    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    @Test
    public void printFetchesConfigurationAndUploadsIntoTheSizesQueue() throws Exception {
        Recorder configuration = new Recorder();
        // The configuration arrives as raw text in the Recorder's data and is parsed here the way
        // the app parses it.
        finish(new GetSystemConfigurationService(configuration).execute());
        assertEquals(1, configuration.calls.size());
        Configuration config = JsonUtil.parseSystemConfiguration(configuration.data.get(0));

        assertEquals("PrinterA", config.getPrinterNameOne());
        assertEquals("PrinterB", config.getPrinterNameTwo());
        assertEquals(Arrays.asList("4x6", "5x7", "6x8"), config.getListPrintSizes());
        assertEquals(Arrays.asList("8x10", "8x12"), config.getListPrintSizesTwo());
        assertEquals(Arrays.asList("glossy", "matte"), config.getListFinishTypes());
        assertEquals(Arrays.asList("glossy", "matte", "luster"), config.getListFinishTypesTwo());

        // Printer two's last size is queue 5, numbered after printer one's three
        int printSize = config.getListPrintSizes().size() + config.getListPrintSizesTwo().size();
        // Arbitrary bytes; the check below compares the stored file with them byte for byte.
        byte[] photo = {1, 2, 3, 4, 5};
        File file = mTemp.newFile("upload.png");
        Files.write(file.toPath(), photo);
        Recorder upload = new Recorder();
        // Sizes are numbered across both printers: 3 from printer one plus 2 from printer two
        // gives queue 5 for the 8x12 size.
        finish(new PhotoUploadService(upload, printSize, file, "photo4821--C2--A2--L1.png").execute());

        assertEquals(Collections.singletonList("onPrintSuccess"), upload.calls);
        // The upload is stored under the name it was given, unchanged.
        assertArrayEquals(photo, Files.readAllBytes(new File(mServer.getFolder(), "queue5/photo4821--C2--A2--L1.png").toPath()));
        // The sample's pending entry comes first and the new name is appended after it.
        assertEquals(Arrays.asList("photo7302--A2--L1.png", "photo4821--C2--A2--L1.png"),
                Files.readAllLines(new File(mServer.getFolder(), "html/pending.txt").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void printerStatusReadsBothPrintersAndTheThreeJobLists() throws Exception {
        Recorder status = new Recorder();
        finish(new GetPrinterStatusService(status, true).execute());
        assertEquals(1, status.calls.size());
        // The sample holds two printers, in the order A then B.
        ArrayList<PrinterStatus> printers = JsonUtil.parsePrinterStatus(status.data.get(0));
        assertEquals(2, printers.size());
        assertEquals("PrinterA", printers.get(0).getPrinterName());
        assertEquals("Idle", printers.get(0).getStatus());
        assertEquals("PrinterB", printers.get(1).getPrinterName());
        assertEquals("Printing", printers.get(1).getStatus());

        Recorder completed = new Recorder();
        Recorder pending = new Recorder();
        Recorder failed = new Recorder();
        finish(new GetJobsService(completed, "Completed").execute());
        finish(new GetJobsService(pending, "Pending").execute());
        finish(new GetJobsService(failed, "Failed").execute());
        // The completed and failed lists begin with a timestamp line ahead of the file names,
        // while the pending list is names only; onResponse adds every entry to data.
        assertEquals(Arrays.asList("10:42 AM 06-14-2024", "photo4821--C2--A2--L1.png",
                "photo1187--A2--L0.png", "photo5530--A2--L2.png"), completed.data);
        assertEquals(Collections.singletonList("photo7302--A2--L1.png"), pending.data);
        assertEquals(Arrays.asList("10:42 AM 06-14-2024", "photo2964--C3--A2--L0.png"), failed.data);
    }

    @Test
    public void transferLandsAtTheKiosk() throws Exception {
        byte[] photo = {9, 8, 7};
        File file = mTemp.newFile("IMG_0001.jpg");
        Files.write(file.toPath(), photo);
        Recorder transfer = new Recorder();
        // The target is the server's own address, and the file keeps its local name in the
        // transfer folder.
        finish(new TransferService(file.getPath(), mServer.getAddress(), transfer).execute());

        assertEquals(Collections.singletonList("onSuccess"), transfer.calls);
        assertArrayEquals(photo, Files.readAllBytes(new File(mServer.getFolder(), "transfer/IMG_0001.jpg").toPath()));
    }

    @Test
    public void uploadAndTransferFailWhenTheServerIsStopped() throws Exception {
        // Stopped before any call, so both services find nothing listening.
        mServer.stop();
        File file = mTemp.newFile("photo.png");
        Files.write(file.toPath(), new byte[]{1});

        Recorder upload = new Recorder();
        finish(new PhotoUploadService(upload, 1, file, "photo.png").execute());
        Recorder transfer = new Recorder();
        finish(new TransferService(file.getPath(), mServer.getAddress(), transfer).execute());

        // The two services report failure through different callbacks: onError for the upload and
        // onFail for the transfer.
        assertEquals(Collections.singletonList("onError"), upload.calls);
        assertEquals(Collections.singletonList("onFail"), transfer.calls);
    }

    // Waits for the executed task's background, which runs on a real thread, then delivers its
    // onPostExecute on the paused main looper.
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until doInBackground returns and throws TimeoutException after ten seconds, so a
        // hung request fails the test.
        task.get(10, TimeUnit.SECONDS);
        // Running the looper's queued tasks delivers the listener callbacks that onPostExecute
        // makes.
        shadowOf(getMainLooper()).idle();
        // FINISHED is set only once onPostExecute has run.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    // Records the listener calls, and the data they carry
    private static class Recorder implements PrintServiceListener, PrintJobsListener, PrintListener,
            TransferListener {
        /**
         * Callback names in the order they arrived, so a test can check both which callback came
         * and that it came only once.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Payloads only; success and failure callbacks add a name here but no data.
         */
        final List<String> data = new ArrayList<>();

        @Override
        public void onGetPrinterStatus(String text) {
            calls.add("onGetPrinterStatus");
            data.add(text);
        }

        @Override
        public void onGetSystemConfiguration(String text) {
            calls.add("onGetSystemConfiguration");
            data.add(text);
        }

        @Override
        public void onResponse(ArrayList<String> jobIds) {
            calls.add("onResponse");
            // Every job id is appended, so data holds one entry per id across all onResponse
            // calls.
            data.addAll(jobIds);
        }

        @Override
        public void onError() {
            calls.add("onError");
        }

        @Override
        public void onPrintSuccess() {
            calls.add("onPrintSuccess");
        }

        @Override
        public void onSuccess() {
            calls.add("onSuccess");
        }

        @Override
        public void onFail() {
            calls.add("onFail");
        }
    }
}
