/*
 * A tappable shape shows its highlighted image top over the transparent shape while its sound
 * plays. runAnimation asks the SoundboardItemDelegate for a duration and then animates top in with
 * answerIn. For highlight-only taps, answerOut is started after that duration to hide top again,
 * while played items stay visible. Without a delegate, runAnimation does nothing.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.AnimationListenerForLazy;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

public class SoundboardItem extends ShapeDrawer {
	
	/**
	 * These match the -1 and -2 return codes of SoundboardItemDelegate.soundboardItemTapped.
	 */
	public static final int ERROR_DURATION = -1;
	public static final int HIGHLIGHT_DURATION = -2;
	
	
	public interface SoundboardItemDelegate {
		float soundboardItemTapped(SoundboardItem item, boolean userTapped);
	}

	private Animation answerIn;
	private Animation answerOut;
	private SoundboardItemDelegate delegate;
	private ShapeState shapeState;
	
	protected ImageView top; // the highlighted image above the transparent one
	
	private final Point point;
	private boolean isPlayed;
	
	public SoundboardItem(Context context, ShapeState ss, float soundDensity) {
		super(ss);
		this.shapeState = ss;
		top = new ImageView(context);
		top.setImageBitmap(ss.getShapeBitmap());
		// Hidden until runAnimation shows it.
		top.setVisibility(View.INVISIBLE);

		// The top-left point is kept to place top in addAllViews.
		point = ss.getTopLeftPoint();
		
		bringTopToFront();
		answerIn = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.soundboard_right_answer_in);
		answerOut = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.right_answer_zoom_out);
	}
	
	@Override
	public void bringSpotToFront() {
	}

	@Override
	public void bringAdditionToFront() {
	}
	
	@Override
	public void removeAllViews() {
		if (top.getParent() instanceof ViewGroup) {
			((ViewGroup)top.getParent()).removeView(top);
		}
	}
	
	@Override
	public void addAllViews(ViewGroup viewGroup) {
		int shadowSize = (int) GraphicsHelper.getShadowWidth();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The margins are shifted up and left by the shadow width, e.g. point (100, 50) with
		// shadow 8 gives margins (92, 42).
		lp.setMargins((int)(point.getX() - shadowSize), (int)(point.getY() - shadowSize), 0, 0);
		viewGroup.addView(top, lp);
	}
	
	@Override
	public void bringTopToFront() {
		// Guards against calls made before top is assigned.
		if (top == null) return; 
		top.bringToFront();
	}
	
	@Override
	public void finilize() {
		stopAnimation();
	}
	
	public void setDelegate(SoundboardItemDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void runAnimation(boolean userTapped) {
		
		if ( delegate == null) {
			return;
		}
		
		// -1 means nothing happens; -2 shows top for 1500 ms; any other value is seconds, e.g. 2.5
		// becomes 2500 ms, and marks the item played.
		float result = delegate.soundboardItemTapped(this, userTapped);

		if ( result == ERROR_DURATION) {
			return;
		}
		
		float duration = 0; // duration in millisecond;
		if ( result == HIGHLIGHT_DURATION) {
			// highlight only: use a fixed display time
			duration = 1500;
		}
		else {
			isPlayed = true;
			duration = result * 1000;
		}
		
		top.setVisibility(View.VISIBLE);
		bringTopToFront();
		
		top.requestLayout();
		// Listeners are replaced on every call, so only the latest run decides whether top is
		// hidden.
		answerIn.setAnimationListener(new AnimationListenerForLazy() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// answerOut only runs for unplayed items, so a played item's top stays visible
				// after answerIn.
				if (!isPlayed) {
					top.startAnimation(answerOut);
				}
			}
		});
		// answerOut waits the full duration before it starts, e.g. 1500 ms for a highlight.
		answerOut.setStartOffset((long)duration);
		answerOut.setAnimationListener(new AnimationListenerForLazy() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				top.setVisibility(View.INVISIBLE);
			}
		});
		top.startAnimation(answerIn);
	}
	
	public void stopAnimation() {
		// played items stay visible
		if (!isPlayed) {
			top.clearAnimation();
			top.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public ShapeState getShapeState() {
		return shapeState;
	}
	
	public ImageView getTop() {
		return top;
	}

	public boolean isPlayed() {
		return isPlayed;
	}
	
}
