package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class is for sticker setOnTouchListener
 */
public class StickerLayout extends RelativeLayout implements  android.view.View.OnTouchListener  {

	private static final String TAG = "STICKER LAYOUT";
	private StickerImage mCurrentSticker;
	private OnStartAnimationListener mAnimationListener;
	private List<StickerImage> mStickers = new ArrayList<>();
	private Context mContext;
	private View mTouchSensor;
	private View temp; // debug only

	public StickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A full-size view kept above all stickers, so every touch passes through onTouch and is
		// forwarded to the selected sticker.
		mTouchSensor = new View(context); //view tha senses the touch
		mTouchSensor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSensor.setOnTouchListener(this);
		addView(mTouchSensor);
		mContext = context;
	}

	public void setOnStartAnimationListener(OnStartAnimationListener animationListener) {
		this.mAnimationListener = animationListener;
	}

	public void addView(StickerImage sticker) {
		super.addView(sticker);
		addImageToList(sticker);
		// Raised above the new sticker again; otherwise that sticker would take touches directly.
		mTouchSensor.bringToFront();
		int mStickerHeight = sticker.getDrawable().getBounds().width();
		int mStickerWidth = sticker.getDrawable().getBounds().height();
		// Scales from 3x down to 1x over 1000 ms around an absolute pivot. For a 1000x800 layout
		// and a 200x100 drawable the pivot is (500-100, 400-50) = (400, 350).
		ScaleAnimation scale = new ScaleAnimation(3F, 1F, 3F, 1F, (getWidth() / 2 - mStickerHeight / 2),
						(getHeight() / 2 - mStickerWidth / 2));
		scale.setDuration(1000);
		sticker.startAnimation(scale);
	}


	/**
	 * find canvas view from xml to prevent coupling
	 *
	 * @return the artist view
	 */
	public ArtistView getArtistView() {
		// The parent must be a RelativeLayout. The result is null when it has no artistView child.
		RelativeLayout layout = (RelativeLayout) getParent();
		ArtistView artistView = (ArtistView) layout.findViewById(R.id.artistView);
		return artistView;
	}

	public void imagePositon(StickerImage st) {
		mTouchSensor.bringToFront();
		Log.d(TAG, "image list size" + mStickers.size());

	}


	/**
	 * intercept all the touch events on the canvas
	 *
	 *  @param v the view that been touched (all views are guarded by the mTouchSensor)
	 * @param event given motion event
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		// Masking drops the pointer index, so the pointer cases below match any extra finger.
		final int actionCode = action & MotionEvent.ACTION_MASK;
		// The animation listener must be set before the first touch. It only hears about down and
		// up.
		if (actionCode == MotionEvent.ACTION_DOWN) {
			mAnimationListener.onUserTouchEvent(MotionEvent.ACTION_DOWN);
		} else if (actionCode == MotionEvent.ACTION_UP) {
			mAnimationListener.onUserTouchEvent(MotionEvent.ACTION_UP);
		}
		switch (actionCode) {
			case MotionEvent.ACTION_DOWN: {
				final float x = event.getX();
				final float y = event.getY();
				Log.d(" artist activity  ", " " + x + " " + y);
				removeView(temp); //debug
				return fitView(x, y, event);
			}
			case MotionEvent.ACTION_UP: {
				// Only a sticker in focusable-in-touch-mode gets the gesture, and the sensor goes
				// back on top after the finger lifts.
				if (mCurrentSticker != null && mCurrentSticker.isFocusableInTouchMode()) {
					mCurrentSticker.onTouchEvent(event);
					mTouchSensor.bringToFront();
					return true;
				} else return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mCurrentSticker != null && mCurrentSticker.isFocusableInTouchMode()) {

					return mCurrentSticker.onTouchEvent(event);
				} else return false;

			}
			case MotionEvent.ACTION_POINTER_1_DOWN: {
				if (mCurrentSticker != null && mCurrentSticker.isFocusableInTouchMode()) {
					return mCurrentSticker.onTouchEvent(event);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_1_UP: {
				if (mCurrentSticker != null && mCurrentSticker.isFocusableInTouchMode()) {

					return mCurrentSticker.onTouchEvent(event);
				}
				break;
			}
		}
		return false;
	}

	/**
	 * checks if the given coordinates are inside the child (mCurrentSticker) RectF member
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param event given motion event
	 */
	private boolean fitView(float x, float y, MotionEvent event) {
		
		/*
		"mCurrentSticker" is set only inside this loop; it keeps its previous value
		if none of the RectF contains (x, y)
		*/
		
		boolean mStickerChosen = false;
		// Stickers already in focusable-in-touch-mode are skipped. When several rects contain the
		// point, the last one in list order wins. Errors for a single sticker are swallowed.
		for (int i = 0; i < mStickers.size(); i++) {

			try {
				//this view was clicked when not in focusableInTouch mode
				RectF rect = mStickers.get(i).getmRectF();
				if (rect.contains(x, y) && !mStickers.get(i).isFocusableInTouchMode()) {
					mCurrentSticker = mStickers.get(i);
					mStickerChosen =  true;
				}
			} catch (Exception e) {
			}
		}
		if(mStickerChosen) {
			return mCurrentSticker.onTouchEvent(event);
		}
		else return true;

	}

	public void addImageToList(StickerImage st) {
		mStickers.add(st);
	}

	public void removeImageFromList(StickerImage sticker) {
		mStickers.remove(sticker);
	}

	public void bringSensorToFront() {
		mTouchSensor.bringToFront();
	}

	void drawRect(RectF sticker) {
		temp = new View(mContext);
		temp.setBackgroundColor(Color.BLUE);
		temp.setLayoutParams(new LayoutParams((int) sticker.width(), (int) sticker.height()));
		temp.setX(sticker.left);
		temp.setY(sticker.top);
		addView(temp);
	}
}
