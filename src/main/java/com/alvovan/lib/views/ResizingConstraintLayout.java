/*
 * Gives touch feedback by shrinking the whole layout to 90% on finger down and animating it back
 * to full size on release or cancel, while every event still goes through normal ConstraintLayout
 * handling.
 */
package com.alvovan.lib.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ResizingConstraintLayout extends ConstraintLayout {

    public static final int DURATION = 150;

    public ResizingConstraintLayout(Context context) {
        super(context);
    }

    public ResizingConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizingConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Called from both intercept and onTouchEvent, so the animation runs whether a child or
        // this layout takes the touch; one event may trigger both.
        doAnimation(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doAnimation(event);
        return super.onTouchEvent(event);
    }

    private void doAnimation(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resize(0.9f, DURATION, 0);
                break;
            case MotionEvent.ACTION_UP:
                // On release two animations back to 1.0 start after 150 ms: a 150 ms one and,
                // through fall-through, a 600 ms one; cancel gets only the slow one.
                resize(1.0f, DURATION, DURATION);
                // falls through to the cancel animation
            case MotionEvent.ACTION_CANCEL:
                resize(1.0f, 4 * DURATION, DURATION);
                break;
        }
    }

    private void resize(float scale, int duration, int delay) {

        // Only end values are given, so each animator starts from the current scale, including a
        // shrink still running.
        ObjectAnimator animX = ObjectAnimator.ofFloat(this, "scaleX", scale);
        ObjectAnimator animY = ObjectAnimator.ofFloat(this, "scaleY", scale);

        animX.setDuration(duration);
        animY.setDuration(duration);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(animX).with(animY);

        scaleDown.setStartDelay(delay);

        scaleDown.start();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
