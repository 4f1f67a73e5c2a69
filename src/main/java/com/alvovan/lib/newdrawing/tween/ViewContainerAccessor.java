/*
 * Tween engine accessor that fades a ViewContainer through OPACITY only; its value 5 matches
 * ImageViewContainerAccessor.OPACITY.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class ViewContainerAccessor implements TweenAccessor<ViewContainer>{
	
	public static final int OPACITY = 5;
	
	@Override
	public int getValues(ViewContainer target, int tweenType, float[] returnValues) 
	{	
		switch (tweenType) 
		{
			case OPACITY:
				returnValues[0] = target.getAlpha();
				return 1;
		default:
			return -1;
		}
	}
	
	@Override
	public void setValues(ViewContainer target, int tweenType, float[] newValues) 
	{
		switch (tweenType) 
		{
			case OPACITY:
				target.setAlpha (newValues[0]);
				break;
			default:
			break;
		}
	}
}
