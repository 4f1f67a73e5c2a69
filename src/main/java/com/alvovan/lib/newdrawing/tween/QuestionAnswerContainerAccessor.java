/*
 * Tween engine accessor for QuestionAnswerContainer that reads and writes scale, scale with alpha,
 * or alpha alone. The values go in the order scale, then alpha, in both directions.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class QuestionAnswerContainerAccessor implements TweenAccessor<QuestionAnswerContainer>{
	
	public static final int SCALE = 1;
	public static final int SCALE_ALPHA = 2;
	public static final int ALPHA = 3;
	
	@Override
	public int getValues(QuestionAnswerContainer target, int tweenType, float[] returnValues) {
		
		switch (tweenType) {
		case SCALE:
			returnValues[0] = target.getScale ();
			return 1;
		case SCALE_ALPHA:
			returnValues[0] = target.getScale ();
			returnValues[1] = target.getAlpha ();
			return 2;
		case ALPHA:
			returnValues[0] = target.getAlpha ();
			return 1;
				
		default:
			// Unknown types report -1, and setValues ignores them.
			return -1;
		}
	}
	
	@Override
	public void setValues(QuestionAnswerContainer target, int tweenType, float[] newValues) {

	 switch (tweenType) {
		case SCALE:
			target.setScale (newValues [0]);
			break;
		case SCALE_ALPHA:
			target.setScaleAndAlpha (newValues [0], newValues [1]);
			break;
		case ALPHA:
			target.setAlpha (newValues [0]);
			break;
		default:
			break;
		}
	}
}
