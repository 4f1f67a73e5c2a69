/*
 * Moves and resizes a view inside a RelativeLayout by interpolating its four edges on each frame
 * and writing them into the margins and size of its layout params; it runs for one second with a
 * decelerating curve.
 */
package com.alvovan.lib.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ResizeMoveAnimation extends Animation {

    View view;
    int toBottom, toLeft, toRight, toTop,
            fromBottom, fromLeft, fromRight, fromTop;


    /**
     * Takes the target edges first and the start edges second.
     */
    public ResizeMoveAnimation(View view,
                               int toLeft, int toTop,
                               int toRight, int toBottom,
                               int fromLeft, int fromTop,
                               int fromRight, int fromBottom) {
        this.view = view;
        this.toLeft = toLeft;
        this.toTop = toTop;
        this.toRight = toRight;
        this.toBottom = toBottom;

        this.fromLeft = fromLeft;
        this.fromTop = fromTop;
        this.fromRight = fromRight;
        this.fromBottom = fromBottom;

        this.setInterpolator(view.getContext(), android.R.anim.decelerate_interpolator);
        setDuration(1000);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        float left = fromLeft + (toLeft - fromLeft) * interpolatedTime;
        float top = fromTop + (toTop - fromTop) * interpolatedTime;
        float right = fromRight + (toRight - fromRight) * interpolatedTime;
        float bottom = fromBottom + (toBottom - fromBottom) * interpolatedTime;

        // The cast needs the view's parent to be a RelativeLayout; the params are changed in
        // place, so requestLayout alone applies them.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        // Edges count as inclusive: left 10 and right 109 give a width of 100.
        params.width = (int) (right - left + 1);
        params.height = (int) (bottom - top + 1);

        view.requestLayout();
    }
}
