/*
 * Draws a vertical list of adapter items with mCurrentItem centred, every item shifted by
 * mScrollOffset during a drag or animation. Touch moves change the offset directly. On release,
 * settle adds a fling allowance and animates the offset to the nearest item, then makes it
 * current, zeroes the offset and tells listeners. A new touch during that animation stops it
 * through stopSettling, and setCurrentItem cancels it through onCurrentItemSet. Item views are
 * built from the adapter when first needed and cached by index until the adapter reports a change.
 */
package com.alvovan.lib.views.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Vertical wheel: the current item sits in the middle between the two selection dividers, the
 * others above and below it, fading towards the edges. Dragging scrolls the items; on release
 * (with the fling carried on) the wheel settles on the nearest item and tells the scrolling
 * listeners.
 */
public class WheelVerticalView extends AbstractWheel {

    /** Pixels a fling of 1 px/s travels on after release. */
    private static final float FLING_FACTOR = 0.15f;
    private static final int SETTLE_DURATION = 300; // ms

    /**
     * Built item views keyed by item index; clearItemViews empties it when the adapter data
     * changes.
     */
    private final SparseArray<View> mItemViews = new SparseArray<>();
    /** Pixels the items are moved down from the resting place of mCurrentItem. */
    private float mScrollOffset;
    private float mLastY;
    /**
     * True from the first move of a drag until the settle ends or is stopped. It decides whether
     * listeners hear a start and whether a release settles.
     */
    private boolean mScrolling;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mSettleAnimator;

    public WheelVerticalView(Context context) {
        super(context);
    }

    @Override
    protected void clearItemViews() {
        mItemViews.clear();
    }

    @Override
    protected void onCurrentItemSet() {
        // Cancelling makes the settle's end callback return early, so the animation cannot
        // overwrite the item that was just set.
        if (mSettleAnimator != null) {
            ValueAnimator animator = mSettleAnimator;
            mSettleAnimator = null;
            animator.cancel();
            mScrolling = false;
        }
        mScrollOffset = 0;
    }

    private View getItemView(int index) {
        View view = mItemViews.get(index);
        if (view == null) {
            view = mViewAdapter.getItem(index, null);
            mItemViews.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        // The view height is shared evenly among the visible items and is never below 1 px, so
        // dividing by it never divides by zero. Example: 250 px with 5 visible items gives 50 px.
        return Math.max(1, getHeight() / Math.max(1, mVisibleItems));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact height, the wanted height is the first item's natural height times the
        // visible count, capped by an AT_MOST limit.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getItemsCount() > 0) {
            View item = getItemView(0);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int wanted = item.getMeasuredHeight() * mVisibleItems;
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        int center = getHeight() / 2;
        int count = getItemsCount();
        // Fractional index of the item at the centre; a positive offset of one item height moves
        // the centre back one index. Example: current item 4, offset 25 px and item height 50 give
        // 3.5.
        float position = mCurrentItem - mScrollOffset / itemHeight;
        // One extra item is taken on each side so items entering the edges while the list moves
        // are already drawn. Example: position 3.5 with 5 visible gives first 0 and last 7, capped
        // at count-1.
        int first = Math.max(0, (int) Math.floor(position - mVisibleItems / 2f) - 1);
        int last = Math.min(count - 1, (int) Math.ceil(position + mVisibleItems / 2f) + 1);
        for (int i = first; i <= last; i++) {
            View view = getItemView(i);
            view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, getWidth(), itemHeight);
            float top = center - itemHeight / 2f + (i - position) * itemHeight;
            // The item centre's distance from the view centre, as a fraction of half the height
            // and capped at 1. Alpha falls from 255 at the centre to (int)(255 * 0.3) = 76 at the
            // edges.
            float distance = Math.min(1f, Math.abs(top + itemHeight / 2f - center) / Math.max(1f, center));
            int saved = canvas.saveLayerAlpha(0, top, getWidth(), top + itemHeight, (int) (255 * (1f - 0.7f * distance)));
            canvas.translate(0, top);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
        if (mSelectionDivider != null) {
            // The dividers sit just above and just below the centre slot, each
            // mSelectionDividerHeight thick.
            int dividerTop = center - itemHeight / 2;
            mSelectionDivider.setBounds(0, dividerTop - mSelectionDividerHeight, getWidth(), dividerTop);
            mSelectionDivider.draw(canvas);
            mSelectionDivider.setBounds(0, dividerTop + itemHeight, getWidth(), dividerTop + itemHeight + mSelectionDividerHeight);
            mSelectionDivider.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopSettling();
                mLastY = event.getY();
                // Keeps parents such as scrolling containers from taking over the gesture while
                // the wheel is being dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    mScrolling = true;
                    notifyScrollingListenersAboutStart();
                }
                scrollBy(event.getY() - mLastY);
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in px per second; FLING_FACTOR turns it into extra travel, so 2000 px/s
                // adds 300 px.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // A tap without any move neither settles nor notifies the listeners.
                if (mScrolling) {
                    settle(velocity * FLING_FACTOR);
                }
                return true;
        }
        return true;
    }

    /**
     * Moves the items by dy px, no further than half an item past either end.
     */
    private void scrollBy(float dy) {
        int itemHeight = getItemHeight();
        // The first item may drop at most half an item below the centre, and the last may rise at
        // most half an item above it. Example: current 2, 10 items and height 50 give max 125 and
        // min -375.
        float max = (mCurrentItem + 0.5f) * itemHeight;
        float min = (mCurrentItem - getItemsCount() + 0.5f) * itemHeight;
        mScrollOffset = Math.max(min, Math.min(max, mScrollOffset + dy));
        invalidate();
    }

    /**
     * Runs the items on by the fling, to the nearest item, makes it current and reports the end.
     */
    private void settle(float fling) {
        int itemHeight = getItemHeight();
        // Example: current 2, offset 60 px, fling 40 px and height 50 give round(2 - 100/50) = 0.
        // The offset then animates to 100 px and item 0 becomes current.
        int target = Math.round(mCurrentItem - (mScrollOffset + fling) / itemHeight);
        target = Math.max(0, Math.min(target, getItemsCount() - 1));
        final int finalTarget = target;
        mSettleAnimator = ValueAnimator.ofFloat(mScrollOffset, (mCurrentItem - target) * itemHeight);
        mSettleAnimator.setDuration(SETTLE_DURATION);
        mSettleAnimator.setInterpolator(new DecelerateInterpolator());
        mSettleAnimator.addUpdateListener(animation -> {
            mScrollOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        mSettleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled settle leaves the current item to the code that cancelled it.
                if (mCancelled) return;
                mSettleAnimator = null;
                mScrolling = false;
                mCurrentItem = finalTarget;
                mScrollOffset = 0;
                invalidate();
                notifyScrollingListenersAboutEnd();
            }
        });
        mSettleAnimator.start();
    }

    /**
     * Stops a running settle where it is: the item nearest the middle becomes current.
     */
    private void stopSettling() {
        if (mSettleAnimator != null) {
            // Rounds the centre position at this moment. Example: current 3, offset 70 px and
            // height 50 give round(1.6) = 2. onCurrentItemSet then cancels the animation and
            // clears mScrolling, so the new drag starts fresh.
            int nearest = Math.round(mCurrentItem - mScrollOffset / getItemHeight());
            mCurrentItem = Math.max(0, Math.min(nearest, getItemsCount() - 1));
            onCurrentItemSet();
            notifyScrollingListenersAboutEnd();
        }
    }
}
