package eu.seldevex.photoprints.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.viewpagerindicator.CirclePageIndicator;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.fragments.TutorialFragment;

/**
 * The help tutorial: one TutorialFragment page per topic (positions 0 to 6), with a circle per
 * page under the pager.
 */
public class HelpActivity extends BaseActivity {

    public static final String TAG = HelpActivity.class.getSimpleName();

    private static final int PAGE_COUNT = 7;

    private ViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.title_help);
        setUpActionBar();

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
        mViewPager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));
        mCirclePageIndicator.setViewPager(mViewPager);
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class TutorialAdapter extends FragmentStatePagerAdapter {
        TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.getInstance(position, HelpActivity.this);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
