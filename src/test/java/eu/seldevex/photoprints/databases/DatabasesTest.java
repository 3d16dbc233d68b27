/*
 * Robolectric tests of the database operations classes for history, downloads and online accounts,
 * against the test application's context. Each test opens its operations object first, writes a
 * model, reads it back field by field, deletes it and checks that nothing is left, then closes it
 * last.
 */
package eu.seldevex.photoprints.databases;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import eu.seldevex.photoprints.models.Authentication;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies the Android context and database support the operations classes need off a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyIsWrittenReadAndDeleted() {
        HistoryOperations operations = new HistoryOperations(context);
        operations.open();
        History history = new History();
        history.setTimeStamp("10:00 AM 12-17-2026");
        history.setImagePaths("[\"/sdcard/a.jpg\"]");
        // The int fields printSize, finishType and printQuantity get distinct values 2, 1 and 3,
        // so a swapped column would fail the reads below.
        history.setPrintSize(2);
        history.setPrintSizeText("5x7");
        history.setPrinterNameText("DS40");
        history.setFinishType(1);
        history.setPrintQuantity(3);
        operations.insertHistory(history);

        ArrayList<History> all = operations.getAllHistory();
        // One row is expected because this is the test's only insert.
        assertEquals(1, all.size());
        History read = all.get(0);
        assertEquals("[\"/sdcard/a.jpg\"]", read.getImagePaths());
        assertEquals("5x7", read.getPrintSizeText());
        assertEquals("DS40", read.getPrinterNameText());
        assertEquals(2, read.getPrintSize());
        assertEquals(1, read.getFinishType());
        assertEquals(3, read.getPrintQuantity());

        // The id comes from the row read back, which carries the stored id, and deleteHistoryItem
        // takes it as a String.
        operations.deleteHistoryItem(String.valueOf(read.getId()));
        assertTrue(operations.getAllHistory().isEmpty());
        operations.close();
    }

    @Test
    public void downloadIsWrittenReadAndDeleted() {
        DownloadsOperations operations = new DownloadsOperations(context);
        operations.open();
        Media media = new Media();
        media.setTitle("Dropbox");
        media.setCreatedTime("10:00 AM 12-17-2026");
        media.setPath("file:///sdcard/b.jpg");
        media.setData("/sdcard/b.jpg");
        operations.insertDownload(media);

        ArrayList<Media> all = operations.getAllDownloads();
        assertEquals(1, all.size());
        assertEquals("Dropbox", all.get(0).getTitle());
        assertEquals("file:///sdcard/b.jpg", all.get(0).getPath());
        assertEquals("/sdcard/b.jpg", all.get(0).getData());

        // deleteDownloadItem takes getId's value as it is, unlike the history delete above.
        operations.deleteDownloadItem(all.get(0).getId());
        assertTrue(operations.getAllDownloads().isEmpty());
        operations.close();
    }

    @Test
    public void accountsAreStoredAndForgotten() {
        SocialMediaOperations operations = new SocialMediaOperations(context);
        operations.open();
        // Before any insert the lookup returns null, not an empty Authentication.
        assertNull(operations.getInstagramAccount());

        // The constructor's second value is read back as the access token and its third as the
        // user id.
        operations.insertInstagramAccount(new Authentication("code", "token", "42", null));
        Authentication instagram = operations.getInstagramAccount();
        assertEquals("token", instagram.getAccessToken());
        assertEquals("42", instagram.getUserId());

        Authentication dropbox = new Authentication();
        dropbox.setAccessToken("dbx");
        // Only the access token is set on the Dropbox account, and only it is read back.
        operations.insertDropboxAccount(dropbox);
        assertEquals("dbx", operations.getDropboxAccount().getAccessToken());

        operations.removeInstagramAccount();
        assertNull(operations.getInstagramAccount());
        operations.close();
    }
}
