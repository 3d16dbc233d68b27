/*
 * Binds a list of History entries to swipeable RecyclerView rows, each row with a horizontal strip
 * of photo thumbnails that can expand and collapse. The hosting HistoryActivity supplies the data
 * and acts on the user's choices. onBindViewHolder filters each entry's image URIs through its
 * checkImages, then wires taps back to its onDetails, onAddToBasket and onDelete with the bound
 * position. The first URI fills the main thumbnail. Tapping it widens the scroll view and loads
 * the remaining URIs into up to 49 further thumbnails; a close button, clicked by the user or by a
 * 5.6 second CountDownTimer, animates the strip back to its collapsed width. Swipe open and closed
 * state is tracked by the swipe library's item manager, and the last add-to-basket dialog is kept
 * so it can be dismissed from outside.
 */
package eu.seldevex.photoprints.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.HistoryActivity;
import eu.seldevex.photoprints.models.History;

import java.util.ArrayList;

/**
 * Extends the swipe library's RecyclerSwipeAdapter, so each row holds a SwipeLayout whose id
 * getSwipeLayoutResourceId reports. Expansion state is not kept in the adapter. It lives in each
 * row's views (thumbnail1's visibility acts as the flag), in the holder's timer and in the
 * listeners that every bind creates afresh, capturing that bind's URIs, position and collapsed
 * width.
 */
public class HistoryRecyclerAdapter extends RecyclerSwipeAdapter<HistoryRecyclerAdapter.HistoryViewHolder> {
    public static final String TAG = HistoryRecyclerAdapter.class.getSimpleName();

    /**
     * Holds the caller's list itself, not a copy, so getItemCount and onBindViewHolder see any
     * later change the activity makes to it. The positions handed back to the activity through
     * onDetails, onAddToBasket and onDelete index into this same list.
     */
    private ArrayList<History> mListHistory;
    /**
     * Public, so it can be reached from outside the adapter. onBindViewHolder registers each row
     * with it through bindView, and the basket dialog's proceed button calls closeItem on it to
     * close that position's swipe.
     */
    public SwipeItemRecyclerMangerImpl swipeItemRecyclerManger = new SwipeItemRecyclerMangerImpl(this);
    /**
     * Only the most recent add-to-basket dialog is kept; showing another replaces this reference,
     * so dismissDialog can reach only the latest one.
     */
    private AlertDialog mDialog;
    /**
     * Provides the image check, the string resources, the Glide context and the callbacks for
     * details, basket and delete.
     */
    private HistoryActivity mActivity;
    /**
     * Overwritten by every onCreateViewHolder call with the row just inflated. It therefore holds
     * the newest row, not necessarily the one being bound, and the thumbnail expansion reads its
     * measured width as the target width for whichever row is tapped.
     */
    private View mView;

    /**
     * Looks up every view of a row once, when the row is created, so each bind only reads fields.
     * countDownTimer is the one field written later, by onBindViewHolder, so that a recycled row
     * can cancel the timer of the entry it showed before.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * thumbnail shows the entry's first image; thumbnail1 to thumbnail49 show the second to
         * the fiftieth. An entry's images past the fiftieth have no view and are not shown.
         */
        public ImageView thumbnail, thumbnail1, thumbnail2, thumbnail3, thumbnail4, thumbnail5, thumbnail6, thumbnail7,
                thumbnail8, thumbnail9, thumbnail10, thumbnail11, thumbnail12, thumbnail13, thumbnail14, thumbnail15,
                thumbnail16, thumbnail17, thumbnail18, thumbnail19, thumbnail20, thumbnail21, thumbnail22, thumbnail23,
                thumbnail24, thumbnail25, thumbnail26, thumbnail27, thumbnail28, thumbnail29, thumbnail30, thumbnail31,
                thumbnail32, thumbnail33, thumbnail34, thumbnail35, thumbnail36, thumbnail37, thumbnail38, thumbnail39,
                thumbnail40, thumbnail41, thumbnail42, thumbnail43, thumbnail44, thumbnail45, thumbnail46, thumbnail47,
                thumbnail48, thumbnail49;
        public TextView lblTime, lblPhotoQuantity;
        /**
         * Both buttons act on the whole entry at the position captured by the latest bind.
         */
        public Button btnAddToBasket, btnDelete;
        public ImageView btnClose;
        /**
         * Given a fixed pixel width on every frame of both strip animations.
         */
        public RelativeLayout containerPrintInfo;
        public LinearLayout containerThumbnail, containerHistoryItem;
        public HorizontalScrollView horizontalScrollView;
        public SwipeLayout swipeLayout;
        /**
         * Null until the row's first bind. That null is what tells onBindViewHolder to add the
         * window focus listener, which later starts whichever timer is stored here when focus
         * returns.
         */
        public CountDownTimer countDownTimer;

        /**
         * findViewById returns null for an id absent from the inflated view. onBindViewHolder
         * tests thumbnail, the two labels and the two buttons for null; the close button, scroll
         * view, swipe layout, info container and thumbnail container it uses without a test.
         */
        public HistoryViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            thumbnail1 = (ImageView) view.findViewById(R.id.thumbnail_1);
            thumbnail2 = (ImageView) view.findViewById(R.id.thumbnail_2);
            thumbnail3 = (ImageView) view.findViewById(R.id.thumbnail_3);
            thumbnail4 = (ImageView) view.findViewById(R.id.thumbnail_4);
            thumbnail5 = (ImageView) view.findViewById(R.id.thumbnail_5);
            thumbnail6 = (ImageView) view.findViewById(R.id.thumbnail_6);
            thumbnail7 = (ImageView) view.findViewById(R.id.thumbnail_7);
            thumbnail8 = (ImageView) view.findViewById(R.id.thumbnail_8);
            thumbnail9 = (ImageView) view.findViewById(R.id.thumbnail_9);
            thumbnail10 = (ImageView) view.findViewById(R.id.thumbnail_10);
            thumbnail11 = (ImageView) view.findViewById(R.id.thumbnail_11);
            thumbnail12 = (ImageView) view.findViewById(R.id.thumbnail_12);
            thumbnail13 = (ImageView) view.findViewById(R.id.thumbnail_13);
            thumbnail14 = (ImageView) view.findViewById(R.id.thumbnail_14);
            thumbnail15 = (ImageView) view.findViewById(R.id.thumbnail_15);
            thumbnail16 = (ImageView) view.findViewById(R.id.thumbnail_16);
            thumbnail17 = (ImageView) view.findViewById(R.id.thumbnail_17);
            thumbnail18 = (ImageView) view.findViewById(R.id.thumbnail_18);
            thumbnail19 = (ImageView) view.findViewById(R.id.thumbnail_19);
            thumbnail20 = (ImageView) view.findViewById(R.id.thumbnail_20);
            thumbnail21 = (ImageView) view.findViewById(R.id.thumbnail_21);
            thumbnail22 = (ImageView) view.findViewById(R.id.thumbnail_22);
            thumbnail23 = (ImageView) view.findViewById(R.id.thumbnail_23);
            thumbnail24 = (ImageView) view.findViewById(R.id.thumbnail_24);
            thumbnail25 = (ImageView) view.findViewById(R.id.thumbnail_25);
            thumbnail26 = (ImageView) view.findViewById(R.id.thumbnail_26);
            thumbnail27 = (ImageView) view.findViewById(R.id.thumbnail_27);
            thumbnail28 = (ImageView) view.findViewById(R.id.thumbnail_28);
            thumbnail29 = (ImageView) view.findViewById(R.id.thumbnail_29);
            thumbnail30 = (ImageView) view.findViewById(R.id.thumbnail_30);
            thumbnail31 = (ImageView) view.findViewById(R.id.thumbnail_31);
            thumbnail32 = (ImageView) view.findViewById(R.id.thumbnail_32);
            thumbnail33 = (ImageView) view.findViewById(R.id.thumbnail_33);
            thumbnail34 = (ImageView) view.findViewById(R.id.thumbnail_34);
            thumbnail35 = (ImageView) view.findViewById(R.id.thumbnail_35);
            thumbnail36 = (ImageView) view.findViewById(R.id.thumbnail_36);
            thumbnail37 = (ImageView) view.findViewById(R.id.thumbnail_37);
            thumbnail38 = (ImageView) view.findViewById(R.id.thumbnail_38);
            thumbnail39 = (ImageView) view.findViewById(R.id.thumbnail_39);
            thumbnail40 = (ImageView) view.findViewById(R.id.thumbnail_40);
            thumbnail41 = (ImageView) view.findViewById(R.id.thumbnail_41);
            thumbnail42 = (ImageView) view.findViewById(R.id.thumbnail_42);
            thumbnail43 = (ImageView) view.findViewById(R.id.thumbnail_43);
            thumbnail44 = (ImageView) view.findViewById(R.id.thumbnail_44);
            thumbnail45 = (ImageView) view.findViewById(R.id.thumbnail_45);
            thumbnail46 = (ImageView) view.findViewById(R.id.thumbnail_46);
            thumbnail47 = (ImageView) view.findViewById(R.id.thumbnail_47);
            thumbnail48 = (ImageView) view.findViewById(R.id.thumbnail_48);
            thumbnail49 = (ImageView) view.findViewById(R.id.thumbnail_49);
            lblTime = (TextView) view.findViewById(R.id.lbl_time);
            lblPhotoQuantity = (TextView) view.findViewById(R.id.lbl_photo_quantity);
            btnAddToBasket = (Button) view.findViewById(R.id.btn_add_to_basket);
            btnDelete = (Button) view.findViewById(R.id.btn_delete);
            btnClose = (ImageView) view.findViewById(R.id.btn_close);
            containerPrintInfo = (RelativeLayout) view.findViewById(R.id.container_print_info);
            containerThumbnail = (LinearLayout) view.findViewById(R.id.container_thumbnail);
            containerHistoryItem = (LinearLayout) view.findViewById(R.id.container_history_item);
            // Its layout width is what the expand and collapse animations change, and its touch
            // listener is swapped between blocking, timer-restarting and none.
            horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
            // Found by the same id that getSwipeLayoutResourceId returns for the swipe library.
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
        }
    }

    /**
     * Takes the activity rather than a plain Context because binding calls its checkImages,
     * onDetails, onAddToBasket and onDelete methods and loads images with it as Glide's context.
     */
    public HistoryRecyclerAdapter(HistoryActivity activity, ArrayList<History> listHistory) {
        this.mActivity = activity;
        this.mListHistory = listHistory;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context carries its theme into the inflated row.
        Context context = parent.getContext();
        // Inflated against the parent for its layout parameters but not attached, as RecyclerView
        // attaches rows itself; the view is also kept in mView, which the expansion later
        // measures.
        mView = LayoutInflater.from(context).inflate(R.layout.item_history_list_row, parent, false);

        return new HistoryViewHolder(mView);
    }

    /**
     * Rebuilds all per-entry state of a possibly recycled row: it resets the row to collapsed,
     * measures the collapsed width, loads the first image, replaces the row's timer and installs
     * fresh click listeners that capture this entry's URIs and position. Nothing from a previous
     * bind is read except the holder's timer, which is cancelled.
     */
    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
        // position is captured by every listener set below, so each tap reports the position at
        // bind time; a row that is not rebound after the list changes keeps reporting its old
        // position.
        final History history = mListHistory.get(position);
        ArrayList<Uri> listImageUris = new ArrayList<>();

        listImageUris = history.getImageUris();
        // checkImages receives the entry's URIs and its result replaces them. Everything below
        // needs that result to hold at least one URI, because get(0) and remove(0) on an empty
        // ArrayList throw IndexOutOfBoundsException.
        listImageUris = mActivity.checkImages(listImageUris); // CHECK FOR IMAGE EXISTENCE

        // Final locals, so the anonymous listeners and runnables below can capture them; each is
        // the same view object as the holder field of the same name.
        final ImageView thumbnail = holder.thumbnail,   thumbnail1 = holder.thumbnail1,  thumbnail2 = holder.thumbnail2, thumbnail3 = holder.thumbnail3, thumbnail4 = holder.thumbnail4,
                        thumbnail5 = holder.thumbnail5, thumbnail6 = holder.thumbnail6,  thumbnail7 = holder.thumbnail7, thumbnail8 = holder.thumbnail8, thumbnail9 = holder.thumbnail9,
                        thumbnail10 = holder.thumbnail10, thumbnail11 = holder.thumbnail11, thumbnail12 = holder.thumbnail12, thumbnail13 = holder.thumbnail13, thumbnail14 = holder.thumbnail14,
                        thumbnail15 = holder.thumbnail15, thumbnail16 = holder.thumbnail16, thumbnail17 = holder.thumbnail17, thumbnail18 = holder.thumbnail18, thumbnail19 = holder.thumbnail19,
                        thumbnail20 = holder.thumbnail20, thumbnail21 = holder.thumbnail21, thumbnail22 = holder.thumbnail22, thumbnail23 = holder.thumbnail23, thumbnail24 = holder.thumbnail24,
                        thumbnail25 = holder.thumbnail25, thumbnail26 = holder.thumbnail26, thumbnail27 = holder.thumbnail27, thumbnail28 = holder.thumbnail28, thumbnail29 = holder.thumbnail29,
                        thumbnail30 = holder.thumbnail30, thumbnail31 = holder.thumbnail31, thumbnail32 = holder.thumbnail32, thumbnail33 = holder.thumbnail33, thumbnail34 = holder.thumbnail34,
                        thumbnail35 = holder.thumbnail35, thumbnail36 = holder.thumbnail36, thumbnail37 = holder.thumbnail37, thumbnail38 = holder.thumbnail38, thumbnail39 = holder.thumbnail39,
                        thumbnail40 = holder.thumbnail40, thumbnail41 = holder.thumbnail41, thumbnail42 = holder.thumbnail42, thumbnail43 = holder.thumbnail43, thumbnail44 = holder.thumbnail44,
                        thumbnail45 = holder.thumbnail45, thumbnail46 = holder.thumbnail46, thumbnail47 = holder.thumbnail47, thumbnail48 = holder.thumbnail48, thumbnail49 = holder.thumbnail49;

        final TextView lblTime = holder.lblTime, lblPhotoQuantity = holder.lblPhotoQuantity;
        final Button btnAddToBasket = holder.btnAddToBasket, btnDelete = holder.btnDelete;
        final ImageView btnClose = holder.btnClose;
        final SwipeLayout swipeLayout = holder.swipeLayout;
        final HorizontalScrollView scrollView = holder.horizontalScrollView;

        // A recycled row may still be expanded for the entry it showed before, so it starts
        // collapsed, as the close button leaves it.
        for (int c = 1; c < holder.containerThumbnail.getChildCount(); c++)
            holder.containerThumbnail.getChildAt(c).setVisibility(View.GONE);
        // Hiding the close button and dropping any touch listener mirror the end of the collapse
        // runnable. A row recycled during an animation could otherwise keep a listener that
        // consumes every touch on the strip.
        btnClose.setVisibility(View.GONE);
        scrollView.setOnTouchListener(null);
        // The animations leave a fixed pixel width in the layout params, so the width goes back to
        // WRAP_CONTENT here. The measure below then gives the strip's natural width with only the
        // children that are still visible after the reset.
        scrollView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        swipeLayout.setSwipeEnabled(true);

        // UNSPECIFIED with size 0 lets the view report the size it wants, without the screen as a
        // limit; the same spec is passed for width and height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        scrollView.measure(widthSpec, widthSpec);
        // Collapse target. It is measured once per bind and captured by the close listener, so the
        // strip always shrinks back to this width, not to whatever width the row has when close
        // runs.
        final int initialWidth = scrollView.getMeasuredWidth();

        // Captured by both animations, which pin its width on every frame.
        final RelativeLayout containerInfo = holder.containerPrintInfo;

        // Images, the timer and the strip are wired only when the layout has a main thumbnail; the
        // labels and buttons further down are bound either way.
        if(thumbnail != null) {
                // Glide loads asynchronously, so the image may appear after bind returns. It is
                // the first URI left after checkImages.
                Glide.with(mActivity).load(listImageUris.get(0)).into(thumbnail);

                // A separate list holds the extra URIs, so removing the first one leaves
                // listImageUris whole for the main thumbnail's details tap. Example: four URIs a,
                // b, c and d give b, c and d here, shown later in thumbnail1 to thumbnail3.
                final ArrayList<Uri> finalListImageUris = new ArrayList<>();

                for (Uri imageUri : listImageUris)
                    finalListImageUris.add(imageUri);

                // From here on, size 0 means a one-image entry: both the expand branch and the
                // close path test this size and do nothing for such an entry.
                finalListImageUris.remove(0);

                // 5600 ms in total with 1000 ms ticks. Ticks do nothing, so only onFinish matters.
                // It closes the strip through btnClose.performClick, which calls the listener
                // directly, so it runs even while btnClose has been set not clickable.
                CountDownTimer countDownTimer = new CountDownTimer(5600, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // The timer is started by an expansion and restarted by each touch on the
                        // expanded strip, so this fires 5.6 seconds after the last of them. A tap
                        // on an extra thumbnail cancels it.
                        btnClose.performClick();
                    }
                };

                // The timer starts every time the window regains focus, not only after an
                // expansion. If it finishes while the strip is already collapsed, the close path
                // still runs whenever there are extra images, animating the width back to
                // initialWidth and hiding thumbnails that are already GONE. A row gets the focus
                // listener once; on a later bind the timer of its previous entry is stopped and the
                // listener starts the new one.
                if (holder.countDownTimer != null)
                    holder.countDownTimer.cancel();
                else
                    scrollView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                        // Reads holder.countDownTimer when focus changes, not the timer made in
                        // this bind, so one listener per row keeps working across rebinds. Losing
                        // focus, with hasFocus false, leaves a running timer running.
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            if (hasFocus)
                                holder.countDownTimer.start();
                        }
                    });
                // Stored after the cancel above, so the next bind of this row finds this timer and
                // cancels it.
                holder.countDownTimer = countDownTimer;

                // finalCountDownTimer and finalCountDownTimer1 both refer to the timer created in
                // this bind, copied into final locals so the listeners can capture it.
                final CountDownTimer finalCountDownTimer = countDownTimer;
                // Collapses the strip in overlapping steps: scroll back to the start over 300 ms,
                // shrink the width to initialWidth over 600 ms, then after 600 ms hide the extra
                // thumbnails and restore input. A one-image entry skips all of it.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalListImageUris.size() != 0) {
                            // Setting the close button and every thumbnail not clickable first
                            // stops a second close, or a details tap on a thumbnail about to
                            // vanish, while the animations run. The extra thumbnails stay not
                            // clickable after the collapse; the next expansion's
                            // setOnClickListener calls make each one it uses clickable again,
                            // since View.setOnClickListener sets a view clickable.
                            btnClose.setClickable(false);
                            thumbnail.setClickable(false);
                            thumbnail1.setClickable(false);
                            thumbnail2.setClickable(false);
                            thumbnail3.setClickable(false);
                            thumbnail4.setClickable(false);
                            thumbnail5.setClickable(false);
                            thumbnail6.setClickable(false);
                            thumbnail7.setClickable(false);
                            thumbnail8.setClickable(false);
                            thumbnail9.setClickable(false);
                            thumbnail10.setClickable(false);
                            thumbnail11.setClickable(false);
                            thumbnail12.setClickable(false);
                            thumbnail13.setClickable(false);
                            thumbnail14.setClickable(false);
                            thumbnail15.setClickable(false);
                            thumbnail16.setClickable(false);
                            thumbnail17.setClickable(false);
                            thumbnail18.setClickable(false);
                            thumbnail19.setClickable(false);
                            thumbnail20.setClickable(false);
                            thumbnail21.setClickable(false);
                            thumbnail22.setClickable(false);
                            thumbnail23.setClickable(false);
                            thumbnail24.setClickable(false);
                            thumbnail25.setClickable(false);
                            thumbnail26.setClickable(false);
                            thumbnail27.setClickable(false);
                            thumbnail28.setClickable(false);
                            thumbnail29.setClickable(false);
                            thumbnail30.setClickable(false);
                            thumbnail31.setClickable(false);
                            thumbnail32.setClickable(false);
                            thumbnail33.setClickable(false);
                            thumbnail34.setClickable(false);
                            thumbnail35.setClickable(false);
                            thumbnail36.setClickable(false);
                            thumbnail37.setClickable(false);
                            thumbnail38.setClickable(false);
                            thumbnail39.setClickable(false);
                            thumbnail40.setClickable(false);
                            thumbnail41.setClickable(false);
                            thumbnail42.setClickable(false);
                            thumbnail43.setClickable(false);
                            thumbnail44.setClickable(false);
                            thumbnail45.setClickable(false);
                            thumbnail46.setClickable(false);
                            thumbnail47.setClickable(false);
                            thumbnail48.setClickable(false);
                            thumbnail49.setClickable(false);

                            // ofInt with a single value animates scrollX from its current value to
                            // 0, so the strip is scrolled back to its first thumbnail while it
                            // shrinks.
                            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", 0).setDuration(300);
                            objectAnimator.start();
                            // Returning true consumes every touch, so the strip cannot be scrolled
                            // or restart the timer during the collapse; the runnable below removes
                            // this listener.
                            scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            // Starts from the actual current width, so a close that comes in the
                            // middle of an expansion shrinks from wherever the strip is. Example:
                            // with the strip at 1080 px and initialWidth 300 px, the width runs
                            // from 1080 down to 300 over 600 ms, changing fastest at the start
                            // under DecelerateInterpolator.
                            ValueAnimator valueAnimator = ValueAnimator.ofInt(scrollView.getWidth(), initialWidth);
                            valueAnimator.setDuration(600);
                            valueAnimator.setInterpolator(new DecelerateInterpolator());
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    // Each frame writes the new width into the layout params and
                                    // requests layout, which is how the size change reaches the
                                    // screen.
                                    int animatedValue = (int) animation.getAnimatedValue();
                                    scrollView.getLayoutParams().width = animatedValue;
                                    // containerInfo's width is set to its current pixel width on
                                    // every frame, so it keeps the size it had instead of being
                                    // laid out again from its original width rule while the scroll
                                    // view changes.
                                    containerInfo.getLayoutParams().width = containerInfo.getWidth();
                                    containerInfo.requestLayout();
                                    scrollView.requestLayout();
                                }
                            });
                            // Starts in the same frame as the scroll reset, which finishes halfway
                            // through this shrink.
                            valueAnimator.start();

                            // Handler() binds to the calling thread's Looper. Click callbacks and
                            // the timer's onFinish run on the main thread, so the runnable can
                            // touch views. The 600 ms delay matches the width animation, so the
                            // thumbnails disappear once the shrink has ended.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Hiding waits until now so the thumbnails stay visible while
                                    // the strip shrinks over them.
                                    thumbnail1.setVisibility(View.GONE);
                                    thumbnail2.setVisibility(View.GONE);
                                    thumbnail3.setVisibility(View.GONE);
                                    thumbnail4.setVisibility(View.GONE);
                                    thumbnail5.setVisibility(View.GONE);
                                    thumbnail6.setVisibility(View.GONE);
                                    thumbnail7.setVisibility(View.GONE);
                                    thumbnail8.setVisibility(View.GONE);
                                    thumbnail9.setVisibility(View.GONE);
                                    thumbnail10.setVisibility(View.GONE);
                                    thumbnail11.setVisibility(View.GONE);
                                    thumbnail12.setVisibility(View.GONE);
                                    thumbnail13.setVisibility(View.GONE);
                                    thumbnail14.setVisibility(View.GONE);
                                    thumbnail15.setVisibility(View.GONE);
                                    thumbnail16.setVisibility(View.GONE);
                                    thumbnail17.setVisibility(View.GONE);
                                    thumbnail18.setVisibility(View.GONE);
                                    thumbnail19.setVisibility(View.GONE);
                                    thumbnail20.setVisibility(View.GONE);
                                    thumbnail21.setVisibility(View.GONE);
                                    thumbnail22.setVisibility(View.GONE);
                                    thumbnail23.setVisibility(View.GONE);
                                    thumbnail24.setVisibility(View.GONE);
                                    thumbnail25.setVisibility(View.GONE);
                                    thumbnail26.setVisibility(View.GONE);
                                    thumbnail27.setVisibility(View.GONE);
                                    thumbnail28.setVisibility(View.GONE);
                                    thumbnail29.setVisibility(View.GONE);
                                    thumbnail30.setVisibility(View.GONE);
                                    thumbnail31.setVisibility(View.GONE);
                                    thumbnail32.setVisibility(View.GONE);
                                    thumbnail33.setVisibility(View.GONE);
                                    thumbnail34.setVisibility(View.GONE);
                                    thumbnail35.setVisibility(View.GONE);
                                    thumbnail36.setVisibility(View.GONE);
                                    thumbnail37.setVisibility(View.GONE);
                                    thumbnail38.setVisibility(View.GONE);
                                    thumbnail39.setVisibility(View.GONE);
                                    thumbnail40.setVisibility(View.GONE);
                                    thumbnail41.setVisibility(View.GONE);
                                    thumbnail42.setVisibility(View.GONE);
                                    thumbnail43.setVisibility(View.GONE);
                                    thumbnail44.setVisibility(View.GONE);
                                    thumbnail45.setVisibility(View.GONE);
                                    thumbnail46.setVisibility(View.GONE);
                                    thumbnail47.setVisibility(View.GONE);
                                    thumbnail48.setVisibility(View.GONE);
                                    thumbnail49.setVisibility(View.GONE);
                                    // With thumbnail1 GONE again, the next tap on the main
                                    // thumbnail takes the expand branch.
                                    btnClose.setVisibility(View.GONE);
                                    scrollView.setOnTouchListener(null);
                                    // Only the main thumbnail regains clickability here; the close
                                    // button stays not clickable until the next expansion's
                                    // runnable sets it back.
                                    thumbnail.setClickable(true);
                                    // Swipe is re-enabled here or on a new bind. An expansion
                                    // disables it, so the row cannot be swiped open while the
                                    // thumbnail strip is open or animating.
                                    swipeLayout.setSwipeEnabled(true);
                                }
                            }, 600);
                        }
                    }
                });

                // The full list including the first URI, used when the main thumbnail is tapped
                // while the strip is expanded.
                final ArrayList<Uri> finalListImageUrisThumbnail = listImageUris;
                final CountDownTimer finalCountDownTimer1 = countDownTimer;
                // A tap on the main thumbnail does one of two things: while collapsed it expands
                // the strip, while expanded it opens details for the first image.
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // thumbnail1's visibility is the expanded flag, GONE meaning collapsed.
                        // The size test keeps a one-image entry from expanding.
                        if (thumbnail1.getVisibility() == View.GONE&&finalListImageUris.size()!=0) {
                            // Started at expansion, so the strip closes by itself after 5.6
                            // seconds unless a touch on it restarts the count or a tap on an extra
                            // thumbnail cancels it.
                            finalCountDownTimer.start();

                            // Clearing both clickable and enabled stops a second tap during the
                            // 600 ms animation from starting a second expansion; the delayed
                            // runnable below restores both.
                            thumbnail.setClickable(false);
                            thumbnail.setEnabled(false);

                            // Swipe stays disabled until the collapse runnable or a new bind
                            // re-enables it.
                            swipeLayout.setSwipeEnabled(false);
                            // Blocks scrolling during the widening; after 600 ms it is replaced by
                            // a listener that restarts the timer and lets touches through.
                            scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });

                            // The target is mView's measured width, the most recently inflated
                            // row, not holder.itemView. Example: a strip at 300 px with mView
                            // measured at 1080 px widens from 300 to 1080 over 600 ms, then the
                            // frame update below applies each value.
                            ValueAnimator valueAnimator = ValueAnimator.ofInt(scrollView.getWidth(), mView.getMeasuredWidth());
                            valueAnimator.setDuration(600);
                            valueAnimator.setInterpolator(new DecelerateInterpolator());
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int animatedValue = (int) animation.getAnimatedValue();
                                    scrollView.getLayoutParams().width = animatedValue;
                                    // Same per-frame update as the collapse animation, in the
                                    // widening direction.
                                    containerInfo.getLayoutParams().width = containerInfo.getWidth();
                                    containerInfo.requestLayout();
                                    scrollView.requestLayout();
                                }
                            });
                            // Starts before the thumbnails are shown, so they are revealed as the
                            // strip widens.
                            valueAnimator.start();

                            // i starts at 1 and picks the view: the i-th extra URI goes into
                            // thumbnail i, whose click passes finalListImageUris.get(i - 1).
                            // Example: for URIs a, b and c, thumbnail2 shows c and its tap sends a
                            // one-element list holding c. Past i = 49 no branch matches, so later
                            // URIs are counted but not shown.
                            int i = 1;
                            for (final Uri imageUri : finalListImageUris) {
                                if (i == 1) {
                                    // Made visible before the load, so the slot takes its place in
                                    // the strip even before Glide delivers the image.
                                    thumbnail1.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail1);
                                    // Opens details for this one image at the bound position and
                                    // cancels the auto-close timer. If the window later regains
                                    // focus, the focus listener starts the timer again. The
                                    // listener captures finalListImageUris, which stays fixed for
                                    // this bind.
                                    thumbnail1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(0));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 2) {
                                    // Each later branch repeats the i == 1 pattern with the next
                                    // view and index; only thumbnailN and get(N - 1) change.
                                    thumbnail2.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail2);
                                    thumbnail2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(1));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 3) {
                                    thumbnail3.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail3);
                                    thumbnail3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(2));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 4) {
                                    thumbnail4.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail4);
                                    thumbnail4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(3));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 5) {
                                    thumbnail5.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail5);
                                    thumbnail5.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(4));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 6) {
                                    thumbnail6.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail6);
                                    thumbnail6.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(5));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 7) {
                                    thumbnail7.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail7);
                                    thumbnail7.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(6));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 8) {
                                    thumbnail8.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail8);
                                    thumbnail8.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(7));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 9) {
                                    thumbnail9.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail9);
                                    thumbnail9.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(8));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 10) {
                                    thumbnail10.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail10);
                                    thumbnail10.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(9));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 11) {
                                    thumbnail11.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail11);
                                    thumbnail11.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(10));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 12) {
                                    thumbnail12.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail12);
                                    thumbnail12.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(11));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 13) {
                                    thumbnail13.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail13);
                                    thumbnail13.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(12));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 14) {
                                    thumbnail14.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail14);
                                    thumbnail14.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(13));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 15) {
                                    thumbnail15.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail15);
                                    thumbnail15.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(14));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 16) {
                                    thumbnail16.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail16);
                                    thumbnail16.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(15));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 17) {
                                    thumbnail17.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail17);
                                    thumbnail17.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(16));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 18) {
                                    thumbnail18.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail18);
                                    thumbnail18.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(17));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 19) {
                                    thumbnail19.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail19);
                                    thumbnail19.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(18));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 20) {
                                    thumbnail20.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail20);
                                    thumbnail20.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(19));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 21) {
                                    thumbnail21.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail21);
                                    thumbnail21.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(20));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 22) {
                                    thumbnail22.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail22);
                                    thumbnail22.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(21));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 23) {
                                    thumbnail23.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail23);
                                    thumbnail23.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(22));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 24) {
                                    thumbnail24.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail24);
                                    thumbnail24.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(23));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 25) {
                                    thumbnail25.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail25);
                                    thumbnail25.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(24));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 26) {
                                    thumbnail26.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail26);
                                    thumbnail26.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(25));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 27) {
                                    thumbnail27.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail27);
                                    thumbnail27.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(26));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 28) {
                                    thumbnail28.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail28);
                                    thumbnail28.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(27));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 29) {
                                    thumbnail29.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail29);
                                    thumbnail29.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(28));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 30) {
                                    thumbnail30.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail30);
                                    thumbnail30.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(29));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 31) {
                                    thumbnail31.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail31);
                                    thumbnail31.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(30));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 32) {
                                    thumbnail32.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail32);
                                    thumbnail32.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(31));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 33) {
                                    thumbnail33.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail33);
                                    thumbnail33.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(32));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 34) {
                                    thumbnail34.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail34);
                                    thumbnail34.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(33));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 35) {
                                    thumbnail35.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail35);
                                    thumbnail35.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(34));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 36) {
                                    thumbnail36.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail36);
                                    thumbnail36.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(35));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 37) {
                                    thumbnail37.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail37);
                                    thumbnail37.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(36));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 38) {
                                    thumbnail38.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail38);
                                    thumbnail38.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(37));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 39) {
                                    thumbnail39.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail39);
                                    thumbnail39.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(38));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 40) {
                                    thumbnail40.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail40);
                                    thumbnail40.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(39));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 41) {
                                    thumbnail41.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail41);
                                    thumbnail41.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(40));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 42) {
                                    thumbnail42.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail42);
                                    thumbnail42.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(41));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 43) {
                                    thumbnail43.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail43);
                                    thumbnail43.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(42));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 44) {
                                    thumbnail44.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail44);
                                    thumbnail44.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(43));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 45) {
                                    thumbnail45.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail45);
                                    thumbnail45.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(44));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 46) {
                                    thumbnail46.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail46);
                                    thumbnail46.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(45));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 47) {
                                    thumbnail47.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail47);
                                    thumbnail47.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(46));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 48) {
                                    thumbnail48.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail48);
                                    thumbnail48.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(47));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                } else if (i == 49) {
                                    thumbnail49.setVisibility(View.VISIBLE);
                                    Glide.with(mActivity).load(imageUri).into(thumbnail49);
                                    thumbnail49.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ArrayList<Uri> listSelected = new ArrayList<>();
                                            listSelected.add(finalListImageUris.get(48));
                                            mActivity.onDetails(listSelected, position);
                                            finalCountDownTimer1.cancel();
                                        }
                                    });
                                }
                                // Advances for every URI, including any past the 49th that has no
                                // slot.
                                i++;
                            }
                            // Appears at once. After an earlier close it stays not clickable until
                            // the runnable below runs, but the timer can still close the strip
                            // meanwhile through performClick.
                            btnClose.setVisibility(View.VISIBLE);

                            // After the 600 ms widening, the runnable restores the inputs cleared
                            // at the start of the expansion.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                // The annotation silences the lint check that asks touch listeners
                                // to call performClick.
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public void run() {
                                    btnClose.setClickable(true);
                                    thumbnail.setClickable(true);
                                    thumbnail.setEnabled(true);
                                    // Replaces the blocking listener. Each touch on the expanded
                                    // strip cancels and restarts the 5.6 second count, and
                                    // returning false lets the scroll view handle the touch, so
                                    // the strip can be scrolled.
                                    scrollView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            finalCountDownTimer.cancel();
                                            finalCountDownTimer.start();

                                            return false;
                                        }
                                    });
                                }
                            }, 600);
                        } else if (finalListImageUrisThumbnail.size()!=1) {
                            // Runs only while the strip is expanded: a collapsed entry that fails
                            // the first test has exactly one URI, which this test rejects. Only
                            // the first URI is sent, at the bound position, and the timer is left
                            // running.
                            ArrayList<Uri> listSelected = new ArrayList<>();
                            listSelected.add(finalListImageUrisThumbnail.get(0));
                            mActivity.onDetails(listSelected, position);
                        }
                    }
                });
        }

        // Shows the stored timestamp string as it is.
        if (lblTime != null)
            lblTime.setText(history.getTimeStamp());

        if (lblPhotoQuantity != null) {
            String photos;

            // The quantity is a String compared with "1", so only that exact text picks the
            // singular word. Example: "1" gives "1 " followed by photo_lower, "3" gives "3 "
            // followed by photos_lower. The count comes from the History entry, not from the URIs
            // left after checkImages.
            if (history.getPhotoQuantity().equals("1"))
                photos = " " + mActivity.getResources().getString(R.string.photo_lower);
            else
                photos = " " + mActivity.getResources().getString(R.string.photos_lower);

            lblPhotoQuantity.setText(history.getPhotoQuantity() + photos);
        }

        if (btnAddToBasket != null) {
            // Asks for confirmation before anything is added; the dialog carries the position
            // captured at this bind.
            btnAddToBasket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddToBasketDialog(position);
                }
            });
        }

        if (btnDelete != null) {
            // Deletes with no dialog. The adapter removes nothing itself; the activity's onDelete
            // receives the position.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.onDelete(position);
                }
            });
        }

        // Registers the row with the library's manager under this position, the same key closeItem
        // later uses to close this row's swipe.
        swipeItemRecyclerManger.bindView(holder.itemView, position);
    }

    /**
     * Does nothing until the first add-to-basket dialog has been shown. mDialog is never cleared,
     * so later calls reach that last dialog even after one of its buttons has closed it.
     */
    public void dismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Not cancelable, so the back key or a tap outside does not close it; only the two buttons do.
     */
    private void showAddToBasketDialog(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.string_add_items);
        dialog.setMessage(R.string.string_add_selected_items);
        dialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only closes the dialog; the row's swipe state is left as it is.
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dismisses first, then lets the activity add the entry at the captured position,
                // then closes that position's swipe through the manager.
                dialog.dismiss();
                mActivity.onAddToBasket(position);
                swipeItemRecyclerManger.closeItem(position);
            }
        });

        // show() builds and displays the dialog and returns it, which is the reference
        // dismissDialog later uses.
        mDialog = dialog.show();
    }

    /**
     * Reads the size straight from the shared list, so after the activity changes that list the
     * adapter has to be notified before RecyclerView asks for rows again.
     */
    @Override
    public int getItemCount() {
        return mListHistory.size();
    }

    /**
     * The swipe library asks for this id to find each row's SwipeLayout; every position gets the
     * same id, the one the holder also looks up.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }
}
