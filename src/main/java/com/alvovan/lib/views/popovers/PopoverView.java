package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

/**
 * A popover: its content, inflated from a layout, sits on a background with an arrow pointing at
 * an anchor rect. Shown, it covers the whole view group it is added to and takes every touch
 * there; a touch outside the content dismisses it when dismiss-on-touch is on. Dismissed, it
 * leaves the view group and has no children any more.
 */
public class PopoverView extends RelativeLayout implements View.OnTouchListener {

    public interface PopoverViewDelegate {
        void popoverViewWillShow(PopoverView view);

        void popoverViewDidShow(PopoverView view);

        void popoverViewWillDismiss(PopoverView view);

        void popoverViewDidDismiss(PopoverView view);
    }

    /**
     * Bit flags; PopoverArrowDirectionAny is 1 | 2 | 4 | 8.
     */
    public static final int PopoverArrowDirectionUp = 1;
    public static final int PopoverArrowDirectionDown = 2;
    public static final int PopoverArrowDirectionLeft = 4;
    public static final int PopoverArrowDirectionRight = 8;
    public static final int PopoverArrowDirectionAny = 15;

    public static int defaultPopoverArrowUpDrawable = R.drawable.icon_popover_arrow_up;
    public static int defaultPopoverArrowDownDrawable = R.drawable.icon_popover_arrow_down;
    public static int defaultPopoverArrowLeftDrawable = R.drawable.icon_popover_arrow_left;
    public static int defaultPopoverArrowRightDrawable = R.drawable.icon_popover_arrow_right;

    private static final int SHOW_DURATION = 300;
    private static final int DISMISS_DURATION = 250;

    protected boolean isAnimating;
    private boolean mDissmissOnTouch;
    private PopoverViewDelegate mDelegate;

    /**
     * The background holding the content.
     */
    private final RelativeLayout mPopoverView;
    private Point mContentSizeForViewInPopover = new Point(0, 0);
    /**
     * The content size with the background's paddings.
     */
    private Point mRealContentSize = new Point(0, 0);
    /**
     * The view group's rect on screen while shown.
     */
    private Rect mPopoverLayoutRect = new Rect();
    /**
     * Where the content sits inside this view.
     */
    private Rect mBestRect;
    private float mPivotX;
    private float mPivotY;
    private int mAnimationOut = -1;
    /**
     * Gap between the anchor and the popover: the depth of the arrow.
     */
    private final int mMargin;

    public PopoverView(Context context, int layoutId) {
        this(context, layoutId, true);
    }

    public PopoverView(Context context, int layoutId, boolean isDissmissOnTouch) {
        super(context);
        mDissmissOnTouch = isDissmissOnTouch;
        mMargin = getResources().getDrawable(defaultPopoverArrowUpDrawable).getIntrinsicHeight();
        mPopoverView = new RelativeLayout(context);
        Drawable background = getResources().getDrawable(R.drawable.popover_background);
        mPopoverView.setBackground(background);
        View content = LayoutInflater.from(context).inflate(layoutId, mPopoverView, false);
        mPopoverView.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mPopoverView, new LayoutParams(0, 0));
        setOnTouchListener(this);
    }

    public void setDelegate(PopoverViewDelegate delegate) {
        mDelegate = delegate;
    }

    public void setDissmissOnTouch(boolean dissmissOnTouch) {
        mDissmissOnTouch = dissmissOnTouch;
    }

    public boolean isDissmissOnTouch() {
        return mDissmissOnTouch;
    }

    /**
     * Sets the size the content is shown at, as far as the view group has room for it.
     */
    public void setContentSizeForViewInPopover(Point size) {
        mContentSizeForViewInPopover = new Point(size);
        mRealContentSize = new Point(size);
        mRealContentSize.x += mPopoverView.getPaddingLeft() + mPopoverView.getPaddingRight();
        mRealContentSize.y += mPopoverView.getPaddingTop() + mPopoverView.getPaddingBottom();
    }

    /**
     * The global display rect of a view, moved by the margins when both are non-negative.
     */
    public static Rect getFrameForView(View v, int marginY, int marginX) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return getFrameForView(location[0], location[1], v.getWidth(), v.getHeight(), marginY, marginX);
    }

    public static Rect getFrameForView(int x, int y, int width, int height, int marginY, int marginX) {
        if (marginY >= 0 && marginX >= 0) {
            x += marginX;
            y += marginY;
        }
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Adds the popover to the view group, next to the anchor rect (in screen coordinates), on the
     * allowed side with the most room.
     *
     * @param arrowDirections PopoverArrowDirection flags
     * @param animationIn     anim resource to show with, or -1 for the default scale-in
     * @param animationOut    anim resource to dismiss with, or -1 for the default scale-out
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect anchorRect, int arrowDirections,
                                               boolean animated, int animationIn, int animationOut) {
        if (group == null || anchorRect == null) {
            return;
        }
        if (mDelegate != null) {
            mDelegate.popoverViewWillShow(this);
        }
        mAnimationOut = animationOut;
        mPopoverLayoutRect = getFrameForView(group, -1, -1);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int direction = getBestDirection(anchorRect, arrowDirections);
        mBestRect = getRectForDirection(anchorRect, direction);
        LayoutParams params = new LayoutParams(mBestRect.width(), mBestRect.height());
        params.leftMargin = mBestRect.left;
        params.topMargin = mBestRect.top;
        removeAllViews();
        addView(mPopoverView, params);
        addArrow(anchorRect, direction, mBestRect);

        if (!animated) {
            didShow();
            return;
        }
        Animation animation;
        if (animationIn > 0) {
            animation = AnimationUtils.loadAnimation(getContext(), animationIn);
        } else {
            animation = new ScaleAnimation(0f, 1f, 0f, 1f, mPivotX, mPivotY);
            animation.setInterpolator(getContext(), android.R.interpolator.overshoot);
            animation.setDuration(SHOW_DURATION);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                didShow();
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        isAnimating = true;
        startAnimation(animation);
    }

    private void didShow() {
        isAnimating = false;
        if (mDelegate != null) {
            mDelegate.popoverViewDidShow(this);
        }
    }

    public void dissmissPopover(boolean animated) {
        if (getParent() == null) {
            return;
        }
        if (mDelegate != null) {
            mDelegate.popoverViewWillDismiss(this);
        }
        if (!animated) {
            clearAnimation();
            removePopover();
            return;
        }
        Animation animation;
        if (mAnimationOut > 0) {
            animation = AnimationUtils.loadAnimation(getContext(), mAnimationOut);
        } else {
            animation = new ScaleAnimation(1f, 0f, 1f, 0f, mPivotX, mPivotY);
            animation.setInterpolator(getContext(), android.R.interpolator.accelerate_quad);
            animation.setDuration(DISMISS_DURATION);
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // A view may not leave its parent inside its own animation callback.
                post(PopoverView.this::removePopover);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        isAnimating = true;
        startAnimation(animation);
    }

    private void removePopover() {
        isAnimating = false;
        if (getParent() == null) {
            return;
        }
        clearAnimation();
        removeAllViews();
        ((ViewGroup) getParent()).removeView(this);
        if (mDelegate != null) {
            mDelegate.popoverViewDidDismiss(this);
        }
    }

    @Override
    public boolean onTouch(View sender, MotionEvent touchEvent) {
        dismissSubPopups();
        if (isAnimating) {
            return true;
        }
        if (sender == this && mDissmissOnTouch && !eventInBestRect(touchEvent)) {
            dissmissPopover(true);
        }
        return true;
    }

    /**
     * Closes what the content opened over the popover: the soft keyboard of a focused field.
     */
    public void dismissSubPopups() {
        View focused = findFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        focused.clearFocus();
    }

    /**
     * @param event in this view's coordinates
     * @return whether it falls on the content
     */
    public boolean eventInBestRect(MotionEvent event) {
        return mBestRect != null && mBestRect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * @param event in screen coordinates, as an activity dispatches it
     * @return whether it falls on the content of the shown popover
     */
    public boolean isPopoverTouched(MotionEvent event) {
        if (getParent() == null || getChildCount() == 0) {
            return false;
        }
        int[] location = new int[2];
        mPopoverView.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + mPopoverView.getWidth(),
                location[1] + mPopoverView.getHeight());
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Of the allowed directions (tried up, down, left, right), the one whose rect is largest.
     */
    private int getBestDirection(Rect anchorRect, int arrowDirections) {
        int best = PopoverArrowDirectionUp;
        long bestArea = -1;
        for (int direction : new int[]{PopoverArrowDirectionUp, PopoverArrowDirectionDown,
                PopoverArrowDirectionLeft, PopoverArrowDirectionRight}) {
            if ((arrowDirections & direction) == 0) {
                continue;
            }
            Rect rect = getRectForDirection(anchorRect, direction);
            long area = (long) Math.max(rect.width(), 0) * Math.max(rect.height(), 0);
            if (area > bestArea) {
                bestArea = area;
                best = direction;
            }
        }
        return best;
    }

    private Rect getRectForDirection(Rect anchorRect, int direction) {
        switch (direction) {
            case PopoverArrowDirectionDown:
                return getRectForArrowDown(anchorRect);
            case PopoverArrowDirectionLeft:
                return getRectForArrowLeft(anchorRect);
            case PopoverArrowDirectionRight:
                return getRectForArrowRight(anchorRect);
            default:
                return getRectForArrowUp(anchorRect);
        }
    }

    private int fitWidth(int room) {
        int width = Math.max(room, 0);
        return (mRealContentSize.x > 0 && mRealContentSize.x < width) ? mRealContentSize.x : width;
    }

    private int fitHeight(int room) {
        int height = Math.max(room, 0);
        return (mRealContentSize.y > 0 && mRealContentSize.y < height) ? mRealContentSize.y : height;
    }

    /**
     * Centres a length on a point, kept inside 0..total.
     */
    private static int centred(int centre, int length, int total) {
        int start = centre - length / 2;
        if (start + length > total) {
            start = total - length;
        }
        return Math.max(start, 0);
    }

    /**
     * Below the anchor, the arrow on the popover's top side.
     */
    private Rect getRectForArrowUp(Rect anchorRect) {
        int width = fitWidth(mPopoverLayoutRect.width());
        int top = anchorRect.bottom + mMargin - mPopoverLayoutRect.top;
        int height = fitHeight(mPopoverLayoutRect.height() - top);
        int x = centred(anchorRect.centerX() - mPopoverLayoutRect.left, width, mPopoverLayoutRect.width());
        return new Rect(x, top, x + width, top + height);
    }

    /**
     * Above the anchor, the arrow on the popover's bottom side.
     */
    private Rect getRectForArrowDown(Rect anchorRect) {
        int width = fitWidth(mPopoverLayoutRect.width());
        int bottom = anchorRect.top - mMargin - mPopoverLayoutRect.top;
        int height = fitHeight(bottom);
        int x = centred(anchorRect.centerX() - mPopoverLayoutRect.left, width, mPopoverLayoutRect.width());
        return new Rect(x, bottom - height, x + width, bottom);
    }

    /**
     * Right of the anchor, the arrow on the popover's left side.
     */
    private Rect getRectForArrowLeft(Rect anchorRect) {
        int left = anchorRect.right + mMargin - mPopoverLayoutRect.left;
        int width = fitWidth(mPopoverLayoutRect.width() - left);
        int height = fitHeight(mPopoverLayoutRect.height());
        int y = centred(anchorRect.centerY() - mPopoverLayoutRect.top, height, mPopoverLayoutRect.height());
        return new Rect(left, y, left + width, y + height);
    }

    /**
     * Left of the anchor, the arrow on the popover's right side.
     */
    private Rect getRectForArrowRight(Rect anchorRect) {
        int right = anchorRect.left - mMargin - mPopoverLayoutRect.left;
        int width = fitWidth(right);
        int height = fitHeight(mPopoverLayoutRect.height());
        int y = centred(anchorRect.centerY() - mPopoverLayoutRect.top, height, mPopoverLayoutRect.height());
        return new Rect(right - width, y, right, y + height);
    }

    /**
     * Adds the arrow between the popover rect and the anchor; the animations pivot on it.
     */
    private void addArrow(Rect anchorRect, int direction, Rect popoverRect) {
        int drawableId;
        switch (direction) {
            case PopoverArrowDirectionDown:
                drawableId = defaultPopoverArrowDownDrawable;
                break;
            case PopoverArrowDirectionLeft:
                drawableId = defaultPopoverArrowLeftDrawable;
                break;
            case PopoverArrowDirectionRight:
                drawableId = defaultPopoverArrowRightDrawable;
                break;
            default:
                drawableId = defaultPopoverArrowUpDrawable;
                break;
        }
        Drawable arrowDrawable = getResources().getDrawable(drawableId);
        int width = arrowDrawable.getIntrinsicWidth();
        int height = arrowDrawable.getIntrinsicHeight();
        int x;
        int y;
        if (direction == PopoverArrowDirectionUp || direction == PopoverArrowDirectionDown) {
            x = anchorRect.centerX() - mPopoverLayoutRect.left - width / 2;
            y = direction == PopoverArrowDirectionUp ? popoverRect.top - height : popoverRect.bottom;
        } else {
            x = direction == PopoverArrowDirectionLeft ? popoverRect.left - width : popoverRect.right;
            y = anchorRect.centerY() - mPopoverLayoutRect.top - height / 2;
        }
        ImageView arrow = new ImageView(getContext());
        arrow.setImageDrawable(arrowDrawable);
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        addView(arrow, params);
        mPivotX = x + width / 2f;
        mPivotY = y + height / 2f;
    }
}
