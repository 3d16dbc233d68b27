/*
 * Checks the help tutorial reached from the launcher's help item. Both tests build HelpActivity by
 * hand from the intent the launcher started, then read pages of its ViewPager. Each page's
 * fragment is taken from the adapter only after the pager has moved there and the looper has
 * idled, so its view exists. One test walks all seven pages for their titles and numbered steps;
 * the other rebuilds the screen on page 3.
 */
package eu.seldevex.photoprints.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import eu.seldevex.photoprints.R;

import static eu.seldevex.photoprints.JobSteps.getString;
import static eu.seldevex.photoprints.JobSteps.idle;
import static eu.seldevex.photoprints.JobSteps.launch;
import static eu.seldevex.photoprints.JobSteps.select;
import static eu.seldevex.photoprints.JobSteps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help tutorial, opened from the app menu of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    @Test
    public void theTutorialPagesThroughItsSevenTopicsWithEveryStep() {
        ShareActivity share = launch().get();
        select(share, R.id.nav_help);
        Intent started = shadowOf(share).getNextStartedActivity();
        // The launcher only records the intent it started; the help screen is built from that
        // intent next.
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertEquals(getString(R.string.title_help), help.getTitle().toString());

        int[] titles = {R.string.string_loading_from_camera, R.string.string_loading_from_image_gallery_or_video,
                R.string.string_loading_from_social_media_or_cloud_storage, R.string.string_reviewing_your_basket,
                R.string.string_checking_out, R.string.string_reprinting_images, R.string.string_reprinting_images};
        // Visible steps per page, in page order; the last two pages share the reprinting title.
        int[] steps = {4, 6, 5, 4, 6, 6, 6};
        ViewPager pager = (ViewPager) help.findViewById(R.id.view_pager);
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int page = 0; page < titles.length; page++) {
            pager.setCurrentItem(page, false);
            idle();
            // The page's fragment after setCurrentItem and idle have brought it up, so getView is
            // not null.
            View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();

            assertEquals(getString(titles[page]), text(view, R.id.title));
            // The steps shown under the title, numbered from 1
            ArrayList<String> shown = new ArrayList<>();
            // The title's parent holds the title at index 0 and the step rows after it, so
            // counting starts at 1 and hidden rows are skipped.
            ViewGroup rows = (ViewGroup) view.findViewById(R.id.title).getParent();
            for (int i = 1; i < rows.getChildCount(); i++)
                if (rows.getChildAt(i).getVisibility() == View.VISIBLE)
                    shown.add(((TextView) rows.getChildAt(i)).getText().toString());
            assertEquals("page " + page, steps[page], shown.size());
            for (int i = 0; i < shown.size(); i++)
                assertEquals(shown.get(i), (i + 1) + ".", shown.get(i).substring(0, shown.get(i).indexOf(' ')));
        }
    }

    @Test
    public void aRotatedTutorialKeepsThePagesTopics() {
        ShareActivity share = launch().get();
        select(share, R.id.nav_help);
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class,
                shadowOf(share).getNextStartedActivity()).setup();
        ((ViewPager) help.get().findViewById(R.id.view_pager)).setCurrentItem(3, false);
        // Page 3 is the basket review topic.
        idle();

        // Rebuilt as on a rotation; the pager must come back on page 3 with the same topic.
        help.recreate();
        idle();
        ViewPager pager = (ViewPager) help.get().findViewById(R.id.view_pager);
        assertEquals(3, pager.getCurrentItem());
        View view = ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
        assertEquals(getString(R.string.string_reviewing_your_basket), text(view, R.id.title));
    }
}
