/*
 * Grows a view from nothing to full size by setting the frame's matrix to a uniform scale equal to
 * the progress, about the top-left corner.
 */
package com.alvovan.lib.artist;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
	private Matrix mMatrix;

	public FlipAnimation(Matrix m) {
		mMatrix = m;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		Matrix current = t.getMatrix();
		current.setScale(interpolatedTime, interpolatedTime);
	}
}
