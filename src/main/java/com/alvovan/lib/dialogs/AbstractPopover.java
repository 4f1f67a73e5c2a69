/*
 * Base for popovers that inflate a subclass layout into an LpPopoverView and show it over an
 * anchor view group. The popover is placed either on the frame of a given root view or at x, y
 * coordinates. safeShowPopover builds the popover only when no populated one exists, then darkens
 * the backdrop. safeHidePopover makes the backdrop transparent again and dismisses the popover.
 * Subclasses supply the layout through getLayoutId and wire its widgets in setupPopoverViews,
 * which runs once the popover is shown and held in mPopoverView.
 */
package com.alvovan.lib.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.views.popovers.PopoverView;

public abstract class AbstractPopover {
    protected LpPopoverView mPopoverView;
    private final Context mContext;
    /**
     * Content size given to each new popover view. The default is 336 by 372 dp converted to
     * pixels, or 310 by 310 used as raw pixels when no context is given.
     */
    private Point mPoint;
    protected OnFinishListener listener;

    public AbstractPopover(Context context) {
        mContext = context;
        if (context != null) {
            mPoint = new Point((int) AppUtils.convertDpToPixel(336, context.getResources()), (int) AppUtils.convertDpToPixel(372, context.getResources()));
        } else {
            mPoint = new Point(310, 310);
        }
    }

    public AbstractPopover(Context context, Point point) {
        mContext = context;
        mPoint = point;
    }

    void safeShowPopover(ViewGroup anchorView, View rootView, int x, int y, OnFinishListener listener) {
        // A call made while the current popover still has children does nothing, so the popover is
        // never built twice. In that case the stored listener keeps its earlier value.
        if (popoverEmpty()) {
            showPopover(anchorView, rootView, x, y);
            mPopoverView.setColorsDark();
            this.listener = listener;
        }
    }

    protected void safeHidePopover() {
        if (mPopoverView != null) {
            mPopoverView.setColorsDefault();
            mPopoverView.dissmissPopover(true);
        }
    }

    private boolean popoverEmpty() {
        return (mPopoverView == null || mPopoverView.getChildCount() == 0);
    }

    private void showPopover(ViewGroup anchorView, View rootView, int x, int y) {
        // mPopoverView must be assigned before the frame is computed, because
        // getRectFromCoordinates reads its width and height.
        mPopoverView = new LpPopoverView(mContext, getLayoutId(), false);
        mPopoverView.setContentSizeForViewInPopover(mPoint);
        // A non-null root view supplies its own frame; otherwise the frame is built around x and
        // y.
        mPopoverView.showPopoverFromRectInViewGroup(anchorView, rootView != null ? getRectFromRootView(rootView) : getRectFromCoordinates(x, y), 1, true, -1, -1);
        // Runs last so subclasses can find widgets in the inflated and shown layout.
        setupPopoverViews();
    }

    public void safeShowPopover(ViewGroup anchorView, View rootView, OnFinishListener listener) {
        safeShowPopover(anchorView, rootView, 0, 0, listener);
    }

    public void safeShowPopover(ViewGroup anchorView, int x, int y, OnFinishListener listener) {
        safeShowPopover(anchorView, null, x, y, listener);
    }

    private Rect getRectFromCoordinates(int x, int y) {
        return PopoverView.getFrameForView(x, y, mPopoverView.getWidth(),
                mPopoverView.getHeight(), -1, -1);
    }

    private Rect getRectFromRootView(View rootView) {
        return PopoverView.getFrameForView(rootView, -1, -1);
    }

    /************** Abstract Methods ************/
    protected abstract int getLayoutId();

    protected abstract void setupPopoverViews();

    public class LpPopoverView extends PopoverView {

        public LpPopoverView(Context context, int contentId,
                             boolean isDissmissOnTouch) {
            super(context, contentId, isDissmissOnTouch);
        }

        @Override
        public boolean onTouch(View sender, MotionEvent touchEvent) {
            // Every touch is consumed, so views behind the popover never receive it. Touches
            // during an animation are ignored. A touch on the popover itself, outside its content
            // rect, hides it through the outer safeHidePopover, which also resets the backdrop
            // color.
            dismissSubPopups();
            if (isAnimating)
                return true;

            if (sender == this && isDissmissOnTouch() && !eventInBestRect(touchEvent)) {
                AbstractPopover.this.safeHidePopover();
            }
            return true;
        }

        public void setColorsDark() {
            // Black at alpha 80 of 255, which is about 31 percent opaque.
            this.setBackgroundColor(Color.argb(80, 0, 0, 0));
        }

        public void setColorsDefault() {
            this.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
    }

    public interface OnFinishListener {

        void onFinish();
    }
}
