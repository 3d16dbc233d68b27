package eu.seldevex.photoprints.fragments;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import eu.seldevex.photoprints.activities.ShareActivity;

import java.util.ArrayList;

/**
 * Tumblr source. Nothing fetches Tumblr media and no screen hosts this fragment, so it holds only
 * the members GridRecyclerAdapter calls on a source fragment (getLimit, addToList, hide, show),
 * written as InstagramFragment has them. It has no view yet: hide and show need mBtnAddToCart,
 * which the view that hosting brings must bind.
 */
public class TumblrFragment extends Fragment {

    public static final String TAG = TumblrFragment.class.getSimpleName();

    private static final int FAB_ANIMATION_DURATION = 200;
    private ShareActivity mShareActivity;
    private FloatingActionButton mBtnAddToCart;
    private ArrayList<String> mListImagePaths = new ArrayList<>();

    public TumblrFragment() {
        // Required empty public constructor
    }

    /**
     * mShareActivity is set only here; getLimit needs it.
     */
    public static TumblrFragment newInstance(ShareActivity sa) {
        TumblrFragment tumblrFragment = new TumblrFragment();
        tumblrFragment.mShareActivity = sa;
        return tumblrFragment;
    }

    /**
     * 50 minus the items already in the basket. For example, 12 in the basket gives 38.
     */
    public int getLimit() {
        return ShareActivity.BASKET_LIMIT - mShareActivity.getBasketList().size();
    }

    public void addToList(ArrayList<String> mListImagePaths) {
        // Stores the caller's list itself, not a copy.
        this.mListImagePaths = mListImagePaths;
    }

    public void hide() {
        // Shrinks the button around the point where it is drawn, only when it is visible.
        if (mBtnAddToCart.getVisibility() == View.VISIBLE) {
            float cx = mBtnAddToCart.getPivotX() + mBtnAddToCart.getTranslationX();
            float cy = mBtnAddToCart.getPivotY() + mBtnAddToCart.getTranslationY();
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, cx, cy);
            animation.setDuration(FAB_ANIMATION_DURATION);
            animation.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(animation);
        }
        mBtnAddToCart.setVisibility(View.GONE);
    }

    public void show() {
        show(0, 0);
    }

    private void show(float x, float y) {
        setTranslation(x, y);
        if (mBtnAddToCart.getVisibility() != View.VISIBLE) {
            float cx = mBtnAddToCart.getPivotX() + x;
            float cy = mBtnAddToCart.getPivotY() + y;

            ScaleAnimation a;
            // A zero pivot (a button not laid out yet) grows from the view's centre instead.
            if (cx != 0 && cy != 0) {
                a = new ScaleAnimation(0, 1, 0, 1, cx, cy);
            } else {
                a = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            a.setDuration(FAB_ANIMATION_DURATION);
            a.setInterpolator(getInterpolator());
            mBtnAddToCart.startAnimation(a);
        }
        mBtnAddToCart.setVisibility(View.VISIBLE);
    }

    private void setTranslation(float x, float y) {
        mBtnAddToCart.animate().setInterpolator(getInterpolator()).setDuration(FAB_ANIMATION_DURATION)
                .translationX(x).translationY(y);
    }

    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
    }
}
