/*
 * Drives a layer's tap interaction from two codes on the Layer, a show type and a loop type.
 * configure sets the starting GIF playback and the view's alpha. processTouch routes each tap to a
 * show-type handler, which calls a loop-type handler that plays the listener's sound and marks the
 * layer toggled once. The hide-on-tap and show-on-tap handlers swap the layer's show type, so
 * successive taps alternate between fading out and fading in. While a fade runs, animateAlpha
 * flags the layer as animating, and processTouch reads that flag on the next tap.
 */
package com.alvovan.lib.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.alvovan.lib.repository.model.Layer;

public class InteractiveLayerNew
{
	
	public static final int SHOW_TYPE_ON_LOAD = 0;
	public static final int SHOW_TYPE_HIDE_ON_TAP = 1;
	public static final int SHOW_TYPE_SHOW_ON_TAP = 2;
	
	/**
	 * Loop type codes pick the GIF loop count, -1 for endless or 1 for once, and whether configure
	 * starts the GIF or leaves it for the first tap.
	 */
	public static final int LOOP_TYPE_PLAY_ON_LOAD = 0;
	public static final int LOOP_TYPE_PLAY_ON_TAP_AND_LOOP = 1;
	public static final int LOOP_TYPE_PLAY_ON_TAP_AND_STOP = 2;
	public static final int LOOP_TYPE_PLAY_ON_LOAD_ONCE = 3;
	
	/**
	 * Shared main-looper handler; each fade-out is posted with its layer as token, so a later show
	 * can cancel only that layer's pending fade.
	 */
	private static final Handler FADE_OUT_HANDLER = new Handler(Looper.getMainLooper());
	
	public static void configure(Layer layer)
	{
		int interactiveShowType = layer.getInteractiveShowType();
		int interactiveLoopType = layer.getInteractiveLoopType();
		
		// Both codes at -1 mark a non-interactive layer; any value not matched by a switch below
		// simply does nothing.
		if (interactiveShowType == -1 && interactiveLoopType == -1)
		{
			return;
		}
		
		final GifDrawable gifDrawable = layer.getGifDrawable();
		ImageView imageView = layer.getImageView();
		
		if (gifDrawable != null && imageView != null)
		{
			// GIF setup runs later on the UI thread through the view's queue, while the alpha
			// below is set at once.
			imageView.post(() ->
			{
				switch(interactiveLoopType)
				{
					case LOOP_TYPE_PLAY_ON_LOAD:
					{
						gifDrawable.setLoopCount(-1);
						gifDrawable.start();
						break;
					}
					
					case LOOP_TYPE_PLAY_ON_TAP_AND_LOOP:
					{
						gifDrawable.setLoopCount(-1);
						gifDrawable.stop();
						break;
					}
					
					case LOOP_TYPE_PLAY_ON_TAP_AND_STOP:
					{
						gifDrawable.setLoopCount(1);
						gifDrawable.stop();
						break;
					}
					
					case LOOP_TYPE_PLAY_ON_LOAD_ONCE:
					{
						gifDrawable.setLoopCount(1);
						gifDrawable.start();
						break;
					}
				}
			});
		}
		
		if (imageView != null)
		{
			switch(interactiveShowType)
			{
				case SHOW_TYPE_ON_LOAD:
				case SHOW_TYPE_HIDE_ON_TAP:
					imageView.setAlpha(1f);
					break;
				
				case SHOW_TYPE_SHOW_ON_TAP:
					imageView.setAlpha(0f);
					break;
			}
		}
	}
	
	/**
	 * Returns whether the tap was handled. The guard refuses the tap when the layer is animating
	 * or processAll is set, and it was toggled before with a toggle-show value of false; a null
	 * toggle-show never refuses.
	 */
	public static boolean processTouch(Layer layer, boolean processAll, PlaySoundListener listener)
	{
		boolean canInteractWhileAnimating = layer.isInteractiveAnimated() || processAll;
		boolean canFadeTextInAfterParentFade = false;
		
		if (layer.isToggledOnce() && layer.getInteractiveToggleShow() != null)
		{
			canFadeTextInAfterParentFade = !layer.getInteractiveToggleShow();
		}
		
		if (canInteractWhileAnimating && canFadeTextInAfterParentFade)
		{
			return false;
		}
		
		return processShowType(layer, listener);
	}
	
	private static boolean processShowType(Layer layer, PlaySoundListener listener)
	{
		int interactiveShowType = layer.getInteractiveShowType();
		
		switch(interactiveShowType)
		{
			case SHOW_TYPE_ON_LOAD:
			{
				return processShowTypeOnLoad(layer, listener);
			}
			
			case SHOW_TYPE_HIDE_ON_TAP:
			{
				return processShowTypeHideOnType(layer, listener);
			}
			
			case SHOW_TYPE_SHOW_ON_TAP:
			{
				return processShowTypeShowOnType(layer, listener);
			}
		}
		
		return false;
	}
	
	private static boolean processShowTypeOnLoad(Layer layer, PlaySoundListener listener)
	{
		return processLoopType(layer, listener);
	}
	
	/**
	 * Plays the loop action now and switches the layer to SHOW_ON_TAP so the next tap shows it
	 * again. It then fades the layer out 500 ms later and returns true whatever the loop handler
	 * returned.
	 */
	private static boolean processShowTypeHideOnType(Layer layer, PlaySoundListener listener)
	{
		processLoopType(layer, listener);
		layer.setInteractiveShowType(SHOW_TYPE_SHOW_ON_TAP);
		FADE_OUT_HANDLER.postAtTime(() -> animateAlpha(layer, 0f), layer, SystemClock.uptimeMillis() + 500);
		return true;
	}
	
	private static boolean processShowTypeShowOnType(Layer layer, PlaySoundListener listener)
	{
		// The pending fade-out is dropped first so a recent hide cannot fade the layer out just
		// after it is shown. The loop action and the switch back to HIDE_ON_TAP wait 500 ms, the
		// fade-in's duration.
		FADE_OUT_HANDLER.removeCallbacksAndMessages(layer);
		animateAlpha(layer, 1f);
		
		// new Handler() binds to the calling thread's looper, so this must run on a looper thread.
		new Handler().postDelayed(() ->
		{
			processLoopType(layer, listener);
			layer.setInteractiveShowType(SHOW_TYPE_HIDE_ON_TAP);
		}, 500);
		
		return true;
	}
	
	private static boolean processLoopType(Layer layer, PlaySoundListener listener)
	{
		int interactiveLoopType = layer.getInteractiveLoopType();
		
		switch(interactiveLoopType)
		{
			case LOOP_TYPE_PLAY_ON_LOAD:
			{
				return processLoopTypePlayOnLoad(layer, listener);
			}
			
			case LOOP_TYPE_PLAY_ON_TAP_AND_LOOP:
			{
				return processLoopTypePlayOnTapAndLoop(layer, listener);
			}
			
			case LOOP_TYPE_PLAY_ON_TAP_AND_STOP:
			{
				return processLoopTypePlayOnTapAndStop(layer, listener);
			}
			
			case LOOP_TYPE_PLAY_ON_LOAD_ONCE:
			{
				return processLoopTypePlayOnce(layer, listener);
			}
		}
		
		return false;
	}
	
	private static boolean processLoopTypePlayOnLoad(Layer layer, PlaySoundListener listener)
	{
		listener.playSound(layer);
		layer.setToggledOnce(true);
		return true;
	}
	
	/**
	 * Only the first tap starts the GIF, which configure left stopped with an endless loop count;
	 * later taps only replay the sound.
	 */
	private static boolean processLoopTypePlayOnTapAndLoop(Layer layer, PlaySoundListener listener)
	{
		if (!layer.isToggledOnce() && layer.getGifDrawable() != null)
		{
			layer.getGifDrawable().start();
		}
		
		listener.playSound(layer);
		layer.setToggledOnce(true);
		
		return true;
	}

	/**
	 * Same as the looping case, but configure set a loop count of 1, so the first tap plays the
	 * GIF through once.
	 */
	private static boolean processLoopTypePlayOnTapAndStop(Layer layer, PlaySoundListener listener)
	{
		if (!layer.isToggledOnce() && layer.getGifDrawable() != null)
		{
			layer.getGifDrawable().start();
		}
		
		listener.playSound(layer);
		layer.setToggledOnce(true);
		
		return true;
	}
	
	private static boolean processLoopTypePlayOnce(Layer layer, PlaySoundListener listener)
	{
		listener.playSound(layer);
		layer.setToggledOnce(true);
		return true;
	}
	
	/**
	 * Animates alpha from its current value to the target over 500 ms and flags the layer animated
	 * from start until end or cancel; setAnimationCompletedOnce runs at all three points.
	 */
	private static void animateAlpha(Layer layer, float alpha)
	{
		ObjectAnimator animator = ObjectAnimator.ofFloat(layer.getImageView(), "alpha", alpha);
		animator.setDuration(500);
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				layer.setAnimationCompletedOnce();
				layer.setInteractiveAnimated(true);
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				layer.setAnimationCompletedOnce();
				layer.setInteractiveAnimated(false);
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
				layer.setAnimationCompletedOnce();
				layer.setInteractiveAnimated(false);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{}
		});
		
		animator.start();
	}
	
	interface PlaySoundListener
	{
		void playSound(Layer layer);
	}
}
