/*
 * Adapts a QuestionAnswer shape for tweening. Position goes straight to the shape, while scale is
 * read from and written to its image matrix around the pivot px, py, taken once at construction.
 * Alpha passes through.
 */
package com.alvovan.lib.newdrawing.tween;

import android.graphics.Matrix;

import com.alvovan.lib.newdrawing.shapes.QuestionAnswer;

public class QuestionAnswerContainer {
	private QuestionAnswer questionAnswer;
	
	private float px;
	private float py;
	
	public QuestionAnswerContainer(QuestionAnswer questionAnswer)
	{
		this.questionAnswer = questionAnswer;
		px = questionAnswer.getPx();
		py = questionAnswer.getPy();
	}
	
	public float getX() {
		return questionAnswer.getXPosition();
	}

	public float getY() {
		return questionAnswer.getYPosition();
	}

	public void setXY(float x, float y) {
		questionAnswer.setXYPosition(x, y);
	}
	
	public float getScale() {
		Matrix matrix = questionAnswer.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		// Only the X scale entry is read.
		float scale = values[0];
		return scale;
	}
	
	public float getAlpha() 
	{
		return questionAnswer.getAlpha ();
	}
	
	public void setScale(float scale)
	{
		// The offset is divided by scale because postScale later multiplies it back, leaving x
		// plus a pivot term: x 100, scale 2, px 10 gives 2*50 + 10*(1-2) = 90.
		float dx = getX() / scale;
		float dy = getY() / scale;
		
		Matrix matrix = questionAnswer.getImageMatrix();
		matrix.setTranslate(dx , dy );
		matrix.postScale(scale, scale, px, py);
		questionAnswer.setImageMatrix(matrix);
		questionAnswer.invalidate();
	}
	
	public void setScaleAndAlpha(float aScale, float aAlpha)
	{
		setScale (aScale);
		questionAnswer.setAlpha (aAlpha);
	}
	
	public void setAlpha (float aAlpha)
	{
		questionAnswer.setAlpha (aAlpha);
	}
}
