/*
 * Tween engine accessor that supports only POSITION_XY, reading and writing x then y on a
 * ShapeAreaContainer.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class ShapeAreaContainerAccessor implements TweenAccessor<ShapeAreaContainer>{
	
	public static final int POSITION_XY = 1;
	
	@Override
	public int getValues(ShapeAreaContainer target, int tweenType, float[] returnValues) {
		
		switch (tweenType) {
			case POSITION_XY:
				returnValues[0] = target.getX();
				returnValues[1] = target.getY();
				return 2;
				
		default:
			// Other types return -1 and are ignored on set.
			return -1;
		}
	}
	
	@Override
	public void setValues(ShapeAreaContainer target, int tweenType, float[] newValues) {

		switch (tweenType) {
			case POSITION_XY:
				target.setXY(newValues[0], newValues[1]);
				break;
			default:
				break;
			}
		}
}
