/*
 * A full-size overlay view turns touch-down events on a set of SoundboardItem shapes into sound
 * playback and highlight animations. The touch listener finds which items contain the touch point
 * and calls their runAnimation. runAnimation calls back into soundboardDelegate, which starts a
 * MediaPlayer for the shape's first-recording path, counts first plays and reports each tap to the
 * SoundboardDelegate. The players map is the shared state: while it holds a player, taps outside
 * every shape are swallowed and a repeat tap on the same shape within 3 seconds is ignored. The
 * tap path uses delegate, controlListener and action without null checks, so all three must be set
 * before the first tap.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ShapeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Soundboard extends View implements Drawer {
	
	public interface SoundboardDelegate {
		void shapeTapped(ShapeState shapeState, float duration, boolean firstTime, Pair<Integer, Integer> result);
		void setSoundBoardButtons(boolean enabled);
		void addTooltip(TooltipDrawer tooltip);
	}
	
	/**
	 * Keyed by recording file path; an entry lives from start until completion, error or
	 * stopAllEffects, and an existing key stops the same file from being started again.
	 */
	HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>(); 
	private List<SoundboardItem> items;
	SoundboardDelegate delegate;
	SoundboardControl controlListener;
	/**
	 * When false, the tap callback returns -2, so items only flash their highlight;
	 * highlightShapes clears it for the length of its loop.
	 */
	boolean playSound = true;
	/**
	 * Counts items played at least once and is paired with items.size() in getResult.
	 */
	int playedItemsCount;
	TooltipDrawer activeTooltip;
	Action action;
	
	//soundboard touch listener:
	int lastTouchedSoundboardHash;
	/**
	 * Time of the last touch-down that passed the 200 ms debounce.
	 */
	long lastTouchEvent;
	
	private boolean highlightHintsDisabled;

	public Soundboard(Context context) {
		this(context, null, new ArrayList<SoundboardItem>());
	}

	public Soundboard(Context context, Action action, List<SoundboardItem> items) {
		super(context);
		this.items = items;
		this.action = action;
		// Field initializers for soundboardDelegate and touchListener run right after
		// super(context), so both are already non-null here.
		setDelegateToItems(soundboardDelegate);
		setOnTouchListener(touchListener);
	}
	
	private void setDelegateToItems(SoundboardItem.SoundboardItemDelegate delegate) {
		for (SoundboardItem item : items) {
			item.setDelegate(delegate);
		}
	}
	
	public interface SoundboardControl {
		boolean interactiveLayerClicked();
	}
	
	public void setSoundboardControl(SoundboardControl controlListener) {
		this.controlListener = controlListener;
	}
	
	/**
	 * For example, 2 of 5 items played gives (2, 5).
	 */
	public Pair<Integer, Integer> getResult() {
		return new Pair<Integer, Integer>(playedItemsCount, items.size());
	}
	
	@Override
	public void removeAllViews() {
		for (SoundboardItem item : items) {
			item.removeAllViews();
		}
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	public void addAllViews(ViewGroup viewGroup) {
		for (SoundboardItem item : items) {
			item.addAllViews(viewGroup);
		}
		// -1, -1 is MATCH_PARENT for width and height; the overlay is added after the items so it
		// sits above them and receives the touches.
		viewGroup.addView(this, -1, -1);
	}

	@Override
	public void bringSpotToFront() {
		for (SoundboardItem item : items) {
			item.bringSpotToFront();
		}
	}

	@Override
	public void bringTopToFront() {
		for (SoundboardItem item : items) {
			item.bringTopToFront();
		}
	}

	@Override
	public void bringAdditionToFront() {
		this.bringToFront();
	}
	
	public List<SoundboardItem> getItems() {
		return items;
	}

	private SoundboardItem.SoundboardItemDelegate soundboardDelegate = new SoundboardItem.SoundboardItemDelegate() {
		
		// NOTE : 0< sound duration - sound was played
		//        -1 the sound not played but we need to continue for the animation
		//        -2 we just want to highlight the shape.
		@Override
		public float soundboardItemTapped(SoundboardItem item, boolean userTapped) {
			// highlightShapes relies on this: SoundboardItem treats -2 as HIGHLIGHT_DURATION and
			// shows the top image for 1500 ms without marking the item played.
			if ( playSound == false) {
				return -2;
			}

			// Only a real user tap, or any tap in fun mode, plays sound; anything else returns -1
			// and the item does nothing.
			boolean recording = (userTapped || action.isSoundFunMode());
			if ( recording == false) {
				return -1;
			}

			ShapeState shapeState = item.getShapeState();
			final String filePathFirstRecording = shapeState.getShape().getFilePathFirstRecording();
			final Context context = getContext();
			float duration = 1;
			// The same file is already playing, so the tap is dropped.
			if (players.get(filePathFirstRecording) != null) {
				return -1;
			}
			// Outside fun mode this also stops the animations of unplayed items.
			stopAllSoundsIfNeeded();
			final MediaPlayer player = MediaPlayer.create(context, Uri.parse(filePathFirstRecording));

			if ( player != null) {
				// Completion and error both remove the map entry and release the player, so
				// players empties once the sound ends and the touch guards open again.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						players.remove(filePathFirstRecording);
						player.release();
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						players.remove(filePathFirstRecording);
						player.release();
						return true;
					}
				});
				// getDuration is in milliseconds and is turned into seconds, e.g. 2500 ms gives
				// 2.5f; if create returned null, the duration stays 1 second.
				duration = Integer.valueOf(player.getDuration()) / 1000f;
				player.start();

				players.put(filePathFirstRecording, player);
			}
			
			// The sound has already started, but a click on the interactive layer skips counting,
			// reporting and tooltips, and the item runs no animation.
			if (controlListener.interactiveLayerClicked()) {
				return -1;
			}
			
			// isPlayed only becomes true in SoundboardItem after this method returns, so firstTime
			// below is true exactly on the first counted tap.
			if (!item.isPlayed()) {//check if item press time is first
				playedItemsCount++;
			}
			delegate.shapeTapped(shapeState, duration, !item.isPlayed(), getResult());

			// removeTooltip returns true when the open tooltip belongs to this shape, so a second
			// tap closes it without reopening it; a tooltip for another shape is dismissed and
			// replaced.
			if (shapeState.shouldShowTooltip() && !removeTooltip(true, shapeState)) {
				activeTooltip = new TooltipDrawer(context, shapeState);
				delegate.addTooltip(activeTooltip);
			}
			
			return duration;
		}
	};
	
	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!isEnabled()) {//to prevent the player from playing after finishing the game board 
				return false;
			}

			int iX = (int) event.getX();
			int iY = (int) event.getY();
			boolean serchForExistHashResult = false;
			boolean isDown = false;
			
			//handling the issue where user touches another shape during timeout between pressed shapes.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isDown = true;
			}
			
			if (isDown) {

				// NOTE : only if the same hash that touche first and not pass the timeout we don't let the other click to accure.

				if (!players.isEmpty()) {
					for (Iterator<SoundboardItem> iterator = items.iterator(); iterator.hasNext();) {
						SoundboardItem item = iterator.next();

						if (item.getShapeState().containsPoint(iX, iY, 1)) {
							if (lastTouchedSoundboardHash == item.hashCode()) {
								if (System.currentTimeMillis() - lastTouchEvent < 3000) {
									// NOTE : the same item was touched again while its audio is still playing, so wait for the audio to end.
									return true;
								}

							}
						}

					}
				}
				// Any two downs less than 200 ms apart: the second is consumed.
				if (System.currentTimeMillis() - lastTouchEvent < 200) {
					return true;
				}
				lastTouchEvent = System.currentTimeMillis();

				for (Iterator<SoundboardItem> iterator = items.iterator(); iterator.hasNext();) {
					SoundboardItem item = iterator.next();

					if (item.getShapeState().containsPoint(iX, iY, 1)) {
						// The hash is recorded only while a sound is still playing, which is what
						// arms the 3-second lock above.
						if (!players.isEmpty()) {
							// NOTE : so it's mean the sound is still playing and plese not playing more audio.
							lastTouchedSoundboardHash = item.hashCode();
						}
						serchForExistHashResult = true;
						break;
					}
				}

				// While playing, a down outside every shape is consumed, and a down on a shape
				// stops all sounds and animations before the new one starts.
				if (!players.isEmpty()) {

					if (!serchForExistHashResult) {
						return true;
					}

					stopAllEffects();
				}

				// A down on empty space dismisses any tooltip; passing null makes removeTooltip
				// skip the shape comparison.
				if (!serchForExistHashResult) {
					removeTooltip(isDown, null);
				}
			}
			
			
			if (isDown) {

				boolean touched = false;
				// Every item containing the point animates, so overlapping shapes each get the
				// tap.
				for (Iterator<SoundboardItem> iterator = items.iterator(); iterator.hasNext();) {
					SoundboardItem item = iterator.next();

					if (item.getShapeState().containsPoint(iX, iY, 1)) {
						item.runAnimation(isDown);
						touched = true;
					}
				}
				// A miss with nothing playing flashes the unplayed shapes as a hint.
				if (!touched && players.isEmpty()) {
					highlightShapes();
				}
				return false;
			}

			

			// All non-down events are consumed here.
			return true;

		}
	};
	
	/**
	 * Milliseconds between highlight hints.
	 */
	static final int HIGHLIGHT_MIN_INTERVAL = 2000;
	private long lastTimeHighlighted = 0;
	
	public void setDelegate(SoundboardDelegate delegate) {
		this.delegate = delegate;
		// The button state needs the delegate, so it is pushed each time one is set.
		setPreviousNextSlideButtons();
	}
	
	public void highlightShapes() {
		
		// For example, calls at t=0 and t=1500 ms: the second returns here.
		if(System.currentTimeMillis() - lastTimeHighlighted < HIGHLIGHT_MIN_INTERVAL) {
			return;
		}
		
		if (action != null && action.getSoundHideHints()) {
			return;
		}
		
		if (highlightHintsDisabled) {
			return;
		}
		
		// The timestamp is set only when a highlight actually goes ahead.
		lastTimeHighlighted = System.currentTimeMillis();
		
		// With playSound false, each runAnimation gets -2 and only flashes; only items not yet
		// played are highlighted.
		playSound = false;
		stopAllEffects();
		for (SoundboardItem item : items) {
			if (!item.isPlayed()) {
				item.runAnimation(false);
			}
		}
		playSound = true;
	}

	final void stopAllSoundsIfNeeded() {
		// sounds may overlap in fun mode
		if (action.isSoundFunMode()) {
			return;
		}
		stopAllEffects();
	}

	public void stopAllEffects() {
		// Each player is reset and released, and the map is cleared after the loop because
		// removing keys during keySet iteration would throw ConcurrentModificationException.
		for (String key : players.keySet()) {
			MediaPlayer player = players.get(key);
			player.reset();
			player.release();
		}
		players.clear();
		// Items already played keep their top image visible.
		for (SoundboardItem item : items) {
			item.stopAnimation();
		}
	}

	@Override
	public void finilize() {
		stopAllEffects();
	}
	
	/*
	 * if argument is null skip to compare tooltip shapeState 
	 */
	final boolean removeTooltip(boolean isDown, ShapeState shapeState) {
		// Only acts on touch-down; it returns true only when the dismissed tooltip was for the
		// given shape.
		if (activeTooltip != null && isDown) {
			boolean isSame = (shapeState != null) ? (activeTooltip.getShape() == shapeState) : false;
			activeTooltip.dissmissPopover();
			activeTooltip = null;
			return isSame;
		}
		return false;
	}
	
	private void setPreviousNextSlideButtons() {
		// Stays true only if no item has a linked photo index above -1, and is passed as the
		// enabled flag to setSoundBoardButtons.
		boolean singleSlide = true;
		for (SoundboardItem item : items) {
			if (item.getShapeState().getLinkedPhoto() > -1) {
				singleSlide = false;
			}
		}
		
		if (delegate != null) {
			delegate.setSoundBoardButtons(singleSlide);
		}
	}

	public void setHighlightHintsDisabled(boolean highlightHintsDisabled) {
		this.highlightHintsDisabled = highlightHintsDisabled;
	}
}
