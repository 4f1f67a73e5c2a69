/*
 * Maps each tween type constant to a group of ImageViewContainer values for the tween engine.
 * getValues fills returnValues and returns how many it wrote, and setValues sends interpolated
 * values back through the matching setter. Both switches must keep the same value order per type,
 * e.g. scale, x, y for SCALE_AND_POSITION.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class ImageViewContainerAccessor implements TweenAccessor<ImageViewContainer>{
	
	public static final int POSITION_XY_ROTATION = 1;
	public static final int POSITION_XY = 3;
	public static final int SCALE_AND_POSITION = 4;
	public static final int OPACITY = 5;
	public static final int ROTATION = 6;
	
	@Override
	public int getValues(ImageViewContainer target, int tweenType, float[] returnValues) {
		
		switch (tweenType) {
			case POSITION_XY_ROTATION:
				returnValues[0] = target.getX();
				returnValues[1] = target.getY();
				returnValues[2] = target.getAngle();
				return 3;
			case POSITION_XY:
				returnValues[0] = target.getX();
				returnValues[1] = target.getY();
				return 2;
			case SCALE_AND_POSITION:
				// Only the X scale is read, because setScaleAndPosition applies one factor to both
				// axes.
				returnValues[0] = target.getScaleX();
				returnValues[1] = target.getX();
				returnValues[2] = target.getY();
				return 3;
			case OPACITY:
				returnValues[0] = target.getAlpha();
				return 1;
			case ROTATION:
				returnValues[0] = target.getAngle();
				return 1;
				
		default:
			// Unknown types report -1, and setValues ignores them.
			return -1;
		}
	}
	
	@Override
	public void setValues(ImageViewContainer target, int tweenType, float[] newValues) {

		switch (tweenType) {
			case POSITION_XY_ROTATION:
				target.setXYandRotation(newValues[0], newValues[1], newValues[2]);
				break;
			case POSITION_XY:
				target.setXY(newValues[0], newValues[1]);
				break;
			case SCALE_AND_POSITION:
				target.setScaleAndPosition(newValues[0], newValues[1], newValues[2]);
				break;
			case OPACITY:
				target.setAlpha (newValues[0]);
				break;
			case ROTATION:
				target.setAngle(newValues[0]);
				break;
			default:
				break;
			}
		}
}
