/*
 * A full-screen view that claims every touch and tells its delegate when a finger lifts. Among the
 * Drawer methods, only add, remove and bringAdditionToFront do anything, and each of them logs its
 * call.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ReadingDrawer extends View implements Drawer {


    /**
     * The cast selects the delegate constructor rather than this one. attrs are ignored and no
     * delegate is set, so lifts are not reported.
     */
    ReadingDrawer(Context context, AttributeSet attrs) {
        this(context, (ReadingDrawerDelegate) null);
    }

    public ReadingDrawer(Context context, ReadingDrawerDelegate delegate) {
        super(context);

        setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
                if (delegate != null)
                    delegate.readingDrawerClicked();
            // Returning true for every event keeps the whole gesture on this view, so it never
            // reaches views below.
            return true;
        });
    }

    @Override
    public void removeAllViews() {
        Log.d(ReadingDrawer.class.getSimpleName(), "removeAllViews");
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void addAllViews(ViewGroup parent) {
        Log.d(ReadingDrawer.class.getSimpleName(), "addAllViews");
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void bringSpotToFront() {
    }

    @Override
    public void bringTopToFront() {
    }

    @Override
    public void bringAdditionToFront() {
        Log.d(ReadingDrawer.class.getSimpleName(), "bringAdditionToFront");
        bringToFront();
    }

    @Override
    public void finilize() {

    }

    public interface ReadingDrawerDelegate {
        void readingDrawerClicked();
    }
}
