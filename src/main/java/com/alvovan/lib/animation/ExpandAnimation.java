/*
 * Animates a view's layout height from one value to another over a given duration by rewriting its
 * LayoutParams height on every frame.
 */
package com.alvovan.lib.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
    private float mFromHeight;
    private float mToHeight;
    private View mView;

    public ExpandAnimation(View v, float fromHeight, float toHeight, long duration) {
        mToHeight = toHeight;
        mFromHeight = fromHeight;
        mView = v;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend of start and end: going from 0 to 200, an interpolatedTime of 0.25 gives
        // 50, which is cut to an int pixel height below.
        float height = mFromHeight + ((mToHeight - mFromHeight) * interpolatedTime);

        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.height = (int) height;
        mView.setLayoutParams(p);
        mView.requestLayout();
    }
}
