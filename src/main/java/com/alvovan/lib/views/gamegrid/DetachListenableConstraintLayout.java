/*
 * A ConstraintLayout that tells a single optional listener when it is removed from its window.
 * setDetachListener replaces any earlier listener, and passing null turns the callback off.
 */
package com.alvovan.lib.views.gamegrid;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public class DetachListenableConstraintLayout extends ConstraintLayout {
	public interface OnDetachListener {
		void onDetached();
	}

	protected DetachListenableConstraintLayout.OnDetachListener mDetachListener;

	public DetachListenableConstraintLayout(Context context) {
		super(context);
	}

	public DetachListenableConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachListenableConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDetachListener(DetachListenableConstraintLayout.OnDetachListener detachListener) {
		this.mDetachListener = detachListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The superclass detach runs first, so the listener is called only after the view has
		// finished detaching.
		super.onDetachedFromWindow();

		if (mDetachListener != null) {
			mDetachListener.onDetached();
		}
	}
}
