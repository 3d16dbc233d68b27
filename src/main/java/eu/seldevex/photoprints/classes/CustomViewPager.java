package eu.seldevex.photoprints.classes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose smooth scrolls (setCurrentItem(item, true)) can be slowed down. ViewPager has
 * no setting for it, so its private scroller is swapped for one that stretches each duration.
 */
public class CustomViewPager extends ViewPager {
    public static final String TAG = CustomViewPager.class.getSimpleName();

    private ScrollerCustomDuration mScroller;

    public CustomViewPager(Context context) {
        super(context);
        initScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Puts a ScrollerCustomDuration, with ViewPager's own interpolator, in ViewPager's "mScroller"
     * field. Should the field be missing, the pager keeps its normal speed.
     */
    private void initScroller() {
        try {
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, mScroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "Cannot set the scroller", e);
            mScroller = new ScrollerCustomDuration(getContext(), null);
        }
    }

    /**
     * factor multiplies every smooth scroll's duration: 4.0 makes page changes four times slower.
     */
    public void setScrollDuration(double factor) {
        mScroller.mScrollFactor = factor;
    }

    private static class ScrollerCustomDuration extends Scroller {
        private double mScrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
