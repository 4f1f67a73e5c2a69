/*
 * Horizontal scroll view whose scrolling can be switched off. When scrolling is disabled, the view
 * stops intercepting touches, consumes its own touch events without scrolling, and its
 * OnTouchListener returns true. It also reports each onMeasure call to an optional listener and
 * flags the first call.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalScrollView extends android.widget.HorizontalScrollView implements View.OnTouchListener {

    private OnMeasureListener measureListener;
    /**
     * Cleared after the first onMeasure whether or not a listener is set.
     */
    boolean firstMeasure = true;
    public static final int MENU_WIDTH = 250;
    private boolean mScrollable = true;

    public static final int BUTTONS_WIDTH = 75;
    public static final int MENU_SEPARATOR_WIDTH = 50;


    public void setMeasureListener(OnMeasureListener measureListener) {
        this.measureListener = measureListener;
    }


    public HorizontalScrollView(Context context) {
        super(context);
        setOnTouchListener(this);
    }


    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureListener != null) {
            // Called before super.onMeasure, so no measured size is set yet at this point.
            measureListener.measureInvoked(firstMeasure, widthMeasureSpec, heightMeasureSpec);
        }
        firstMeasure = false;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {


        if (!mScrollable) {
            return false;
        }

        boolean result = false;
        // An IllegalArgumentException from the superclass is printed and treated as not
        // intercepting.
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, returns true so the event counts as handled without any scrolling.
        return mScrollable ? super.onTouchEvent(event) : true;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The view is its own touch listener; returning true while disabled keeps onTouchEvent
        // from running, and returning false lets normal handling proceed.
        return !mScrollable;
    }

    public interface OnMeasureListener {
        void measureInvoked(boolean firstMeasure, int widthMeasureSpec, int heightMeasureSpec);
    }
}
