/*
 * Scrolls a single wider child sideways and snaps it to one of two rest positions: closed,
 * scrolled right by the child's overhang, or open, scrolled to 0. Touches in some bands are
 * rejected by isXInProperArea, so they reach children or are consumed without scrolling. When a
 * drag ends, animateToSide posts a delayed choice of side. Every delayed action shares the handler
 * and lastRunnable, and each new post cancels the pending one. The OnScrollListener hears of drag
 * starts, automatic snaps, scroll changes and snap ends until finilize stops snapping and drops
 * it.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.alvovan.lib.utils.AppUtils;

public class PlayHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener {

    /**
     * True once the start of the current drag has been reported; reset on finger up so the next
     * gesture reports again.
     */
    private boolean notificationSent = false;
    /**
     * Detection limits in pixels, converted from dp in init; isXInProperArea compares
     * content-space x and view y against them.
     */
    private int maxDetectingX = 0;
    private int listStartX = 0;
    private int listFinishX = 0;
    private int buttonsLastY = 0;
    /**
     * Target side of the last snap, set as soon as the scroll starts, not when it ends; starts
     * true.
     */
    private boolean closed = true;
    private boolean finilized = false;

    public boolean isClosed() {
        return closed;
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the view,
     * so posted runnables run there.
     */
    Handler handler = new Handler();

    /**
     * Only one delayed action is kept; each new post removes this one first so a stale snap can't
     * run after a newer request.
     */
    Runnable lastRunnable = null;

    public PlayHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public PlayHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Scroll x of the closed position: how far the child overhangs the view, clamped to 0 when the
     * child is narrower. E.g. child 1500 px, view 1080 px gives 420.
     */
    private int getClosedOffset() {
        int width = this.getWidth();
        return Math.max(0, getChildAt(0).getWidth() - width);
    }

    private void init() {
        maxDetectingX = (int) AppUtils.convertDpToPixel(250, getContext().getResources());
        listFinishX = (int) AppUtils.convertDpToPixel(200, getContext().getResources());
        listStartX = (int) AppUtils.convertDpToPixel(50, getContext().getResources());
        buttonsLastY = (int) AppUtils.convertDpToPixel(75, getContext().getResources());

        setOnTouchListener(this);
    }

    private OnScrollListener scrollListener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Rejected areas return false, so the touch goes to children and the view never starts a
        // drag there.
        if (!isXInProperArea((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            animateToSide();
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (scrollListener != null) scrollListener.scrollStarted();
        }
        // An IllegalArgumentException from the superclass is logged and treated as not
        // intercepting.
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * True when a touch may scroll. x is shifted by scrollX into content coordinates; the touch is
     * rejected beyond 250 dp while closed, between 50 and 200 dp, or left of 50 dp within the top
     * 75 dp. E.g. content x 100 dp is rejected at any y; 30 dp at y 100 dp is allowed.
     */
    private boolean isXInProperArea(int x, int y) {
        x += this.getScrollX();
        boolean result = x > maxDetectingX && closed;
        result |= x > listStartX && x < listFinishX;
        result |= x < listStartX && y < buttonsLastY;
        return !result;
    }

    /**
     * Waits 200 ms before snapping; a new finger down in that time cancels it in onTouch.
     */
    public void animateToSide() {
        if (finilized) return;
        if (lastRunnable != null)
            handler.removeCallbacks(lastRunnable);
        lastRunnable = () -> {
            if (scrollListener != null) scrollListener.autoScrollStarted();
            float closeBorderOffset = getClosedOffset();
            // Closed needs a pull past 40% to open, open needs a push past 30% to close. E.g.
            // offset 600: closed threshold 360, so scrollX 400 stays closed; open threshold 180,
            // so scrollX 200 closes.
            if (getScrollX() > closeBorderOffset * (closed ? 0.6f : 0.3f))
                closeNavigationInternal();
            else
                openNavigationInternal();
        };
        handler.postDelayed(lastRunnable, 200);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        requestLayout();
        if (scrollListener != null)
            scrollListener.scrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event so the scroll view's own onTouchEvent never scrolls
        // for it; false lets scrolling proceed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //do not process Start and Finish verticals
            if (!isXInProperArea((int) event.getX(), (int) event.getY())) {
                return true;
            }
            if (scrollListener != null)
                scrollListener.scrollStarted();

            notificationSent = true;
            if (lastRunnable != null)
                handler.removeCallbacks(lastRunnable);
        }
        //fire notification only on 1st scroll, not on every scroll
        if (!notificationSent && event.getAction() != MotionEvent.ACTION_UP) {
            //do not process Start and Finish verticals
            if (!isXInProperArea((int) event.getX(), (int) event.getY())) {
                return true;
            }
            // Reached for a move whose down event wasn't seen here, so the drag start is still
            // reported once.
            if (scrollListener != null)
                scrollListener.scrollStarted();

            notificationSent = true;
            if (lastRunnable != null)
                handler.removeCallbacks(lastRunnable);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //do not process Start and Finish verticals, unless a drag is in progress
            if (!notificationSent && !isXInProperArea((int) event.getX(), (int) event.getY())) {
                return true;
            }
            // A drag in progress is always snapped on release, even if the finger ends in a
            // rejected area.
            animateToSide();
            notificationSent = false;
        }
        return false;
    }

    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Disables the view while the snap runs, then reports scrollFinished after 100 ms plus half
     * the distance, pixels taken as milliseconds: 400 px gives 300 ms.
     */
    private void runScrollFinished(int duration) {
        setEnabled(false);
        if (lastRunnable != null)
            handler.removeCallbacks(lastRunnable);
        lastRunnable = () -> {
            if (scrollListener != null)
                scrollListener.scrollFinished();
            requestLayout();
            setEnabled(true);
        };
        handler.postDelayed(lastRunnable, 100 + duration / 2);
    }

    /**
     * Reports scrollStarted at once and snaps after 50 ms, replacing any pending action.
     */
    public void closeNavigation() {
        if (scrollListener != null)
            scrollListener.scrollStarted();
        if (lastRunnable != null)
            handler.removeCallbacks(lastRunnable);
        lastRunnable = () -> closeNavigationInternal();

        handler.postDelayed(lastRunnable, 50);
    }

    public void openNavigation() {
        if (scrollListener != null)
            scrollListener.scrollStarted();
        if (lastRunnable != null)
            handler.removeCallbacks(lastRunnable);

        lastRunnable = () -> openNavigationInternal();

        handler.postDelayed(lastRunnable, 50);

    }

    /**
     * smoothScrollTo only starts the animation, so closed flips while the scroll is still running.
     */
    private void closeNavigationInternal() {
        if (finilized) return;
        smoothScrollTo(getClosedOffset(), 0);
        runScrollFinished(getClosedOffset() - this.getScrollX());
        closed = true;
    }

    private void openNavigationInternal() {
        if (finilized) return;
        smoothScrollTo(0, 0);
        runScrollFinished(this.getScrollX());
        closed = false;
    }

    /**
     * Same exception handling as onInterceptTouchEvent: on failure the event is reported
     * unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return result;
    }

    /**
     * Irreversible: afterwards pending and new snaps don't scroll and no listener callback fires.
     */
    public void finilize() {
        finilized = true;
        this.scrollListener = null;
    }

    /**
     * scrollStarted can come from both onInterceptTouchEvent and onTouch in one gesture, so
     * receivers should tolerate repeats.
     */
    public interface OnScrollListener {
        void scrollStarted();

        void scrollFinished();

        void autoScrollStarted();

        void scrollChanged(int l, int t, int oldl, int oldt);
    }
}
