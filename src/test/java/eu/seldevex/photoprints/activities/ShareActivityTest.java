/*
 * Robolectric tests of the launcher activity ShareActivity, each run with a PrintServerRule in
 * place. The first launches it and checks the home state: the toolbar title, the empty-basket
 * label, the hidden pager, the checkout button and basket icon that both start BasketActivity, and
 * the twelve app menu titles in their order. The second grants camera and storage permissions,
 * then walks the app menu through JobSteps.select. Tab entries must set the static
 * ShareActivity.mSelectedFragment to the fragment's TAG and show that fragment without starting an
 * activity, while screen entries must start their activity or intent. Both tests get the activity
 * through the private launch helper.
 */
package eu.seldevex.photoprints.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.seldevex.photoprints.JobSteps;
import eu.seldevex.photoprints.PrintServerRule;
import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.DropboxFragment;
import eu.seldevex.photoprints.fragments.FacebookFragment;
import eu.seldevex.photoprints.fragments.FlickrFragment;
import eu.seldevex.photoprints.fragments.GalleryPhotosFragment;
import eu.seldevex.photoprints.fragments.InstagramFragment;
import eu.seldevex.photoprints.fragments.PinterestFragment;

import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: started as Android starts it, with its home, app menu and basket icon, and each
 * app menu entry opening its tab or screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    /**
     * The test's Robolectric application, used for the package manager lookup in launch and for
     * granting permissions in the second test.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void startsFromTheLauncherWithHomeAppMenuAndBasketIcon() {
        ShareActivity activity = launch();

        // mSelectedFragment is static and read from the class, not the instance; right after
        // launch it must hold ShareActivity's own TAG, the same value the home entry sets again in
        // the second test.
        assertEquals(ShareActivity.TAG, ShareActivity.mSelectedFragment);
        assertEquals("Home", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.lbl_basket_empty).isShown());
        // With an empty basket the pager must be GONE, not merely INVISIBLE, while the empty label
        // is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager).getVisibility());
        Button checkout = (Button) activity.findViewById(R.id.btn_checkout);
        assertTrue(checkout.isShown());
        // getNextStartedActivity consumes the recorded intent, so the basket icon check below sees
        // only the intent its own click starts.
        checkout.performClick();
        assertEquals(BasketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Menu appMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        // Titles are gathered by index from the NavigationView's menu, so the list comparison
        // checks both the entries and their order.
        for (int i = 0; i < appMenu.size(); i++)
            titles.add(appMenu.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Home", "Camera", "Gallery", "Facebook", "Instagram", "Flickr", "Pinterest",
                "Dropbox", "History", "Downloads", "Printer status", "Help"), titles);

        // The basket icon: no count on an empty basket, and a tap opens the basket
        View basket = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.basket).getActionView();
        assertTrue(basket.isShown());
        assertEquals(View.GONE, basket.findViewById(R.id.cart_badge).getVisibility());
        basket.performClick();
        assertEquals(BasketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachAppMenuEntryOpensItsTabOrScreen() throws Exception {
        // The permissions are granted before launch, so the gallery tab and the camera entry run
        // with them already held.
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity activity = launch();

        // Tabs: the entry and the TAG of the fragment it shows
        Object[][] tabs = {
                {R.id.nav_gallery, GalleryPhotosFragment.TAG},
                {R.id.nav_facebook, FacebookFragment.TAG},
                {R.id.nav_instagram, InstagramFragment.TAG},
                {R.id.nav_flickr, FlickrFragment.TAG},
                {R.id.nav_pinterest, PinterestFragment.TAG},
                {R.id.nav_dropbox, DropboxFragment.TAG},
        };
        // Each row pairs a menu id with a TAG; after select the static field must hold that TAG, a
        // fragment of that class must be on screen, and no activity may have been started.
        for (Object[] tab : tabs) {
            select(activity, (int) tab[0]);
            assertEquals(tab[1], ShareActivity.mSelectedFragment);
            // The message is prefixed with the TAG so a failing row names its tab.
            assertTrue(tab[1] + " on screen", shownFragment(activity, (String) tab[1]));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Home is selected after the tabs, so this also checks that leaving a tab for home resets
        // mSelectedFragment and shows the empty-basket label again.
        select(activity, R.id.nav_home);
        assertEquals(ShareActivity.TAG, ShareActivity.mSelectedFragment);
        assertTrue(activity.findViewById(R.id.lbl_basket_empty).isShown());

        // Screens: the entry and the activity it starts
        Object[][] screens = {
                {R.id.nav_history, HistoryActivity.class},
                {R.id.nav_downloads, DownloadsActivity.class},
                {R.id.nav_help, HelpActivity.class},
        };
        // getNextStartedActivity consumes each intent, so every row checks only the activity its
        // own entry started.
        for (Object[] screen : screens) {
            select(activity, (int) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The camera entry starts an implicit capture intent rather than an app class, so its
        // action is compared instead of a component.
        select(activity, R.id.nav_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        // Printer status asks the server for its configuration, then the printers' status
        select(activity, R.id.nav_printer_status);
        // The wait uses peekNextStartedActivity because it leaves the intent in place for
        // getNextStartedActivity just below.
        waitFor("the printer status screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertNotNull(status);
        assertEquals(PrinterStatusActivity.class.getName(), status.getComponent().getClassName());
        // The PrinterStatus extra is read as a serialized ArrayList, and the test expects exactly
        // two entries in it.
        assertEquals(2, ((ArrayList<?>) status.getSerializableExtra("PrinterStatus")).size());
    }

    // Resolves the launcher intent as Android does, and starts what it names
    private ShareActivity launch() {
        // The launch intent comes from the manifest through the package manager, so this fails if
        // another activity becomes the launcher; the activity returned is the one
        // JobSteps.launch's controller holds.
        Intent launcher = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        assertEquals(ShareActivity.class.getName(), launcher.getComponent().getClassName());
        return JobSteps.launch().get();
    }

    // Whether a fragment of the class the TAG names is on screen
    private static boolean shownFragment(ShareActivity activity, String tag) {
        // Fragments are matched by simple class name, which works while each TAG equals its
        // class's simple name; a fragment counts only when it has a view and that view is shown,
        // so an attached but hidden tab returns false.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.getClass().getSimpleName().equals(tag) && fragment.getView() != null && fragment.getView().isShown())
                return true;
        return false;
    }
}
