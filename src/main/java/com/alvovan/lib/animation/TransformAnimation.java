/*
 * Applies one fixed matrix as the view's transformation on every frame, so progress does not
 * change what is drawn and the view jumps straight to that transform.
 */
package com.alvovan.lib.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TransformAnimation extends Animation {
    private Matrix matrix;

    public TransformAnimation(Matrix m) {
        matrix = m;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        Matrix current = t.getMatrix();
        current.set(matrix);
    }
}
