/*
 * Checks ShareActivity.addToBasket end to end against files served by the local print server.
 * setUp writes two small byte files into the served folder before launching the activity, and each
 * test passes URLs to them. The downloads finish asynchronously, so each test polls with waitFor
 * until the basket reaches the expected size. It then checks four things: the basket list, the
 * order's image URIs, the downloads table read through JobSteps.downloads, and the view pager's
 * adapter, along with the latest toast.
 */
package eu.seldevex.photoprints.activities;

import android.net.Uri;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.DropboxFragment;
import eu.seldevex.photoprints.models.Media;

import static eu.seldevex.photoprints.JobSteps.downloads;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * ShareActivity.addToBasket, which the Instagram, Flickr and Dropbox grids call with the URLs of
 * the selected items; the print server stand-in serves the images on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToBasketTest {

    /**
     * The rule is an instance field, so each test gets its own temporary folder and port, and the
     * files written in setUp do not carry over between tests.
     */
    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    /**
     * The two arrays differ in length and content, so a byte comparison shows which URL a basket
     * file came from.
     */
    private final byte[] mPhotoA = {1, 2, 3};
    private final byte[] mPhotoB = {4, 5, 6, 7};
    private ShareActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The files are written before launch, under html/, which url() maps the requests onto.
        Files.write(new File(mServer.getFolder(), "html/a.jpg").toPath(), mPhotoA);
        Files.write(new File(mServer.getFolder(), "html/b.jpg").toPath(), mPhotoB);
        mActivity = launch().get();
    }

    @Test
    public void downloadsEachUrlIntoTheBasketWithADownloadsRow() throws Exception {
        mActivity.addToBasket(new ArrayList<>(Arrays.asList(url("a.jpg"), url("b.jpg"))), "Instagram");
        // addToBasket returns before the downloads finish, so the checks wait on the basket size
        // instead of running at once.
        waitFor("the two downloads", () -> mActivity.getBasketList().size() == 2);

        // Index 1 must be b.jpg, so the basket keeps the order of the URLs passed in, whatever
        // order the downloads complete in.
        Media second = mActivity.getBasketList().get(1);
        assertEquals("Instagram", second.getTitle());
        assertArrayEquals(mPhotoB, Files.readAllBytes(new File(second.getData()).toPath()));
        // The order must refer to the same downloaded file, as a file URI, at the same index.
        assertEquals(Uri.fromFile(new File(second.getData())), mActivity.getOrder().getListImageUris().get(1));
        assertEquals(Arrays.asList("Instagram", "Instagram"), downloadTitles());
        assertEquals(2, ((ViewPager) mActivity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.added) + " 2 " + mActivity.getString(R.string.share_items_to_basket),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBasketHoldsAtMostFifty() throws Exception {
        // 52 copies of one URL against a limit of 50: the wait is for exactly 50, so the two extra
        // entries are expected to be left out.
        mActivity.addToBasket(new ArrayList<>(Collections.nCopies(52, url("a.jpg"))), "Dropbox");
        waitFor("a full basket", () -> mActivity.getBasketList().size() == 50);

        // The grids let no more be picked, and a further add is refused at once
        select(mActivity, R.id.nav_dropbox);
        // getLimit is how many more the grid may pick: 50 held out of 50 leaves 0.
        assertEquals(0, ((DropboxFragment) mActivity.getSupportFragmentManager().findFragmentByTag(DropboxFragment.TAG)).getLimit());
        // This add is refused before any download starts, so the toast and sizes are checked at
        // once, without waitFor.
        mActivity.addToBasket(new ArrayList<>(Collections.singletonList(url("b.jpg"))), "Flickr");
        assertEquals(mActivity.getString(R.string.basket_reached_12), ShadowToast.getTextOfLatestToast());
        assertEquals(50, mActivity.getBasketList().size());
        assertEquals(50, mActivity.getOrder().getListImageUris().size());
    }

    @Test
    public void aUrlThatFailsIsLeftOut() throws Exception {
        // setUp never writes missing.jpg, so that request fails, and the URL after it must still
        // be downloaded.
        mActivity.addToBasket(new ArrayList<>(Arrays.asList(url("missing.jpg"), url("a.jpg"))), "Flickr");
        waitFor("the one download", () -> mActivity.getBasketList().size() == 1);
        assertArrayEquals(mPhotoA, Files.readAllBytes(new File(mActivity.getBasketList().get(0).getData()).toPath()));
        assertEquals(Collections.singletonList("Flickr"), downloadTitles());

        // Nothing downloaded: the user is told, and the basket stays as it was
        mActivity.addToBasket(new ArrayList<>(Collections.singletonList(url("missing.jpg"))), "Flickr");
        // This is polled because the error toast appears only after the failed request returns.
        waitFor("the network error", () -> mActivity.getString(R.string.lbl_network_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, mActivity.getBasketList().size());
        assertEquals(1, downloadTitles().size());
    }

    private String url(String name) {
        // Joins the rule's base address with html/, the folder whose files the server serves.
        return mServer.getAddress() + "/html/" + name;
    }

    private static ArrayList<String> downloadTitles() {
        // Reduces the downloads rows to their titles in the order JobSteps.downloads returns them,
        // so one list comparison checks both the count and the source of each row.
        ArrayList<String> titles = new ArrayList<>();
        for (Media media : downloads())
            titles.add(media.getTitle());
        return titles;
    }
}
