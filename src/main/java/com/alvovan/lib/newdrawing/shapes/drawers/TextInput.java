/*
 * A full-size view groups TextInputItem fields and forwards their events to one TextInputListener
 * set by the game board. Each item gets the shared GamePlayer and an inner listener. An item's
 * onCompleted either reports completion, when every item is right-answered, or increments
 * correctCount and reports progress through getResult. A QuestionAnswerDrawer built from the
 * background bitmap supplies the confetti view and routes its wrong and right answers to the same
 * outer listener. finilize nulls the listener, so later callbacks go nowhere.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.newdrawing.shapes.listeners.TextInputListener;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.LogUtils;

import java.util.HashMap;
import java.util.List;

public class TextInput extends View implements Drawer{
	
	private List<TextInputItem> items;//a way to define shape state of enterable text but also other parameters
	private TextInputListener mTextInputListener;//the gameboard listener

	private HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();
	/**
	 * Counts completions reported while some item was still not right-answered; it is paired with
	 * items.size() in getResult.
	 */
	private int correctCount;
	protected QuestionAnswerDrawer mDrawer;

	
	public TextInput(Context context, List<TextInputItem> items, Bitmap backgroundBitmap, GamePlayer gamePlayer) {
		super(context);
		this.items = items;
		setGamePlayerToItems(gamePlayer);
		// Every forward checks mTextInputListener for null, since it may be set after construction
		// or cleared by finilize.
		setListenerToItems(new TextInputListener() {

			@Override
			public void cancelTextInputItemSoundPlaying() {
				TextInput.this.cancelTextInputItemSoundPlaying();
			}

            @Override
            public void onFocuseChanged(boolean isFocuse, Rect position) {
                if (mTextInputListener != null) {
                    mTextInputListener.onFocuseChanged(isFocuse, position);
                }
            }

			@Override
			public void onTextEntered(boolean result, ShapeState ss) {
				if (mTextInputListener != null) {
					mTextInputListener.onTextEntered(result, ss);
				}

			}
			
			@Override
			public TweenManager getTweenManager() {
				// Items get no tween manager through this listener.
				return null;
			}
			
			@Override
			public void onErrorOccured() {
				if (mTextInputListener != null) {
					mTextInputListener.onErrorOccured();
				}
				
			}
			
			@Override
			public void onCorrectInput(Pair<Integer, Integer> result) {
				// do nothing
			}
			
			@Override
			public void onCompleted() {					
				// Completion is reported only when every item reports isRightAnswered at this
				// moment; otherwise the call counts as one more correct input, e.g. (1, 3) for
				// three items.
				if (isTextInputActionAnswered() ) {
					if (mTextInputListener != null) {
					mTextInputListener.onCompleted();
				}
				}
				else {
					correctCount++;
					if (mTextInputListener != null) {
						mTextInputListener.onCorrectInput(getResult());
					}
				}
			}
		});

		// buildQuestionAnswerDrawer is protected and called from the constructor, so an override
		// runs before the subclass's own fields are initialized.
		mDrawer = buildQuestionAnswerDrawer(backgroundBitmap);

		mDrawer.setListener(new QuestionAnswerDrawer.QuestionAnswerDrawerListener() {

			@Override
			public void wrongAnswer(int selectedRow, int selectedColumn,
									boolean clearBackgroundColorCast) {
				LogUtils.log("zanswer in");
			}

			@Override
			public void wrongAnswer() {
				if (mTextInputListener != null) {
					mTextInputListener.onErrorOccured();
				}
			}

			@Override
			public void rightAnswer(int selectedIndex) {
				if (mTextInputListener != null) {
					mTextInputListener.onCompleted();
				}
			}

			@Override
			public void rightAnswerDuringAnimation(int row, int column) {
			}

			@Override
			public void rightAnswerAnimationFinished() {
				if (mTextInputListener != null) {
					mTextInputListener.onCompleted();
				}
			}

			@Override
			public void boardTapped() {
			}

			@Override
			public boolean shouldInteractWithQuestion() {
				return false;
			}

			@Override
			public TweenManager getTweenManager() {
				// The tween manager is looked up on each call, so a listener set after
				// construction is still used.
				if (mTextInputListener == null) {
					return null;
				}
				return mTextInputListener.getTweenManager();
			}
		});
	}

	/**
	 * No headline shape, origin position, no polygon or drawing path, and no rotation.
	 */
	protected QuestionAnswerDrawer buildQuestionAnswerDrawer(Bitmap backgroundBitmap) {
		// for now always no headline
		Pair<Bitmap, Bitmap> questionBoardBitmaps = new Pair<Bitmap, Bitmap>(
				backgroundBitmap, null);

		// A default Point serves as the board's origin position.
		Point point = new Point();

		// now 0 for angle... we will see if there is a need in angle of
		// questionBoard
		float angleInDeg = 0;

		return new QuestionAnswerDrawer(getContext(), questionBoardBitmaps, point,
				null, null, angleInDeg);
	}

	public QuestionAnswerDrawer getDrawer() {
		return mDrawer;
	}

	public void cancelTextInputItemSoundPlaying() {
		for (TextInputItem item : items) {
			item.cancelAudioPlaying();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * With an empty list this returns true, so the first onCompleted would report completion.
	 */
	private boolean isTextInputActionAnswered() {
		for (TextInputItem item : items) {
			if (!item.isRightAnswered()) {
				return false;
			}
		}
		return true;
	}
	
	private void setListenerToItems(TextInputListener listener) {
		for (TextInputItem item : items) {
			item.setListener(listener);
		}
	}
	
	private void setGamePlayerToItems(GamePlayer gamePlayer) {
		for (TextInputItem item : items) {
			item.setGamePlayer(gamePlayer);
		}
	}
	
	@Override
	public void removeAllViews() {
		for (TextInputItem item : items) {
			item.removeAllViews();
		}
		// The confetti view is added separately in addAllViews, so it must be removed from its own
		// parent.
		if (mDrawer.getConfetti().getParent() instanceof ViewGroup) {
			((ViewGroup)mDrawer.getConfetti().getParent()).removeView(mDrawer.getConfetti());
		}
		if (this.getParent() instanceof ViewGroup) {
			((ViewGroup)this.getParent()).removeView(this);
		}
	}

	@Override
	public void addAllViews(ViewGroup viewGroup) {
		for (TextInputItem item : items) {
			item.addAllViews(viewGroup);
		}
		// -1, -1 is MATCH_PARENT; the confetti is added last so it sits above this overlay.
		viewGroup.addView(this, -1, -1);
		
		viewGroup.addView(mDrawer.getConfetti());
	}

	@Override
	public void bringSpotToFront() {
		for (TextInputItem item : items) {
			item.bringSpotToFront();
		}
	}

	@Override
	public void bringTopToFront() {
		for (TextInputItem item : items) {
			item.bringTopToFront();
		}
	}

	@Override
	public void bringAdditionToFront() {
		this.bringToFront();
	}
	
	public List<TextInputItem> getItems() {
		return items;
	}

	public void setListener(TextInputListener listener) {
		this.mTextInputListener = listener;
	}
	
	public void stopAllSounds() {
		for (String key : players.keySet()) {
			MediaPlayer player = players.get(key);
			player.reset();
			player.release();
		}
		players.clear();
	}

	@Override
	public void finilize() {
		// The listener is cleared first so callbacks fired while items shut down are not
		// forwarded.
		mTextInputListener = null;
		stopAllSounds();
		for (TextInputItem item : items) {
			item.finilize();
		}
	}

	/**
	 * this is for revert the item appearance to the shape state 
	 */
	public void removeFocus() {
		if(items == null){
			return;
		}
		for (TextInputItem item : items) {
			// Only items that have an input view can revert their input.
			if (item.mInputView != null) {
				item.revertInputIfEmpty();
			}
		}

	}

	/**
	 * check if there is focused textview inside
	 */
	@Override
	public boolean hasFocus(){
		for (TextInputItem item : items) {
			if (item.mInputView == null) {
				continue;
			}
			// Any item with a focused input view makes the whole group count as focused; otherwise
			// the view's own focus decides.
			if (item.mInputView.hasFocus()) {
				return true;
			}
		}
		return super.hasFocus();
	}
	
	public Pair<Integer, Integer> getResult(){
		// For example, 2 correct out of 4 items gives (2, 4).
		return new Pair<Integer, Integer>(correctCount, items.size());
	}
}
