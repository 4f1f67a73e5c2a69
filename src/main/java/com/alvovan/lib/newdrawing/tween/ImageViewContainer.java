/*
 * Wraps an ImageView so a tween accessor can read and write position, scale, rotation and alpha.
 * Each getter reads one entry of the view's 3x3 image matrix, and each setter rebuilds that matrix
 * and invalidates the view so it redraws. Because the set* matrix calls reset the matrix, each
 * setter drops transforms written by the others; for example, setAngle loses any translation.
 * setImageView must be called before any other method, since every method goes through the view.
 */
package com.alvovan.lib.newdrawing.tween;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageViewContainer {
	private ImageView view;
	
	/**
	 * Half the bitmap size, by integer division (width 101 gives 50), used as the scale pivot;
	 * both stay 0 when the drawable is not a BitmapDrawable or holds no bitmap.
	 */
	float px = 0;
	float py = 0;
	
	public void setImageView(ImageView view) {
		
		this.view = view;
		
		if(view.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bitmap = ((BitmapDrawable)view.getDrawable()).getBitmap();
			if(bitmap == null ) return;
			
			px = bitmap.getWidth() /2;
			py = bitmap.getHeight() /2;
		}
	}
	
	public float getX() {
		Matrix matrix = view.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		// Entries 2 and 5 are the X and Y translation, and entries 0 and 4 are the X and Y scale.
		float x = values[2];
		return x;
	}

	public float getY() {
		Matrix matrix = view.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		float y = values[5];
		return y;
	}

	public void setXY(float x, float y)
	{
		Matrix matrix = view.getImageMatrix();
		matrix.setTranslate(x, y);
		view.setImageMatrix(matrix);
		view.invalidate();
	}
	
	public float getAlpha() {
		return view.getAlpha();
	}

	public float getScaleX() {
		Matrix matrix = view.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		float x = values[0];
		return x;
	}

	public float getScaleY() {
		Matrix matrix = view.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		float y = values[4];
		return y;
	}
	
	public void setAlpha (float alpha)
	{
		view.setAlpha(alpha);
	}
	
	public void setScaleAndPosition(float aScaleX, float aX, float aY)
	{
		Matrix matrix = view.getImageMatrix();
		matrix.setScale(aScaleX, aScaleX);
		// Scaling about the bitmap centre: adding p*(1-s) keeps the centre fixed, e.g. px 50 and
		// scale 0.5 add 25 to aX.
		matrix.postTranslate(aX + px*(1 - aScaleX) , aY + py*(1 - aScaleX));
		view.setImageMatrix(matrix);
		view.invalidate();
	}
	
	public float getAngle() {

		Matrix matrix = view.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);

		// Entry 3 is sin times the scale and entry 0 is cos times the scale, so atan2 yields the
		// rotation; it is rounded to whole degrees.
		double rad = Math.atan2(values[3], values[0]);
		
		float angle = (float) Math.round(rad * (180 / Math.PI));
		
		return angle;
	}
	
	public void setAngle(float aAngle)
	{
		Matrix matrix = view.getImageMatrix();
		// The pivot is the view's centre, not the bitmap's.
		matrix.setRotate(aAngle, view.getWidth() / 2, view.getHeight() / 2);
		view.setImageMatrix(matrix);
		view.invalidate();
	}
	
	public void setXYandRotation(float x, float y, float angle)
	{
		Matrix matrix = view.getImageMatrix();
		// Rotates about the origin and then translates, with no pivot, unlike setAngle.
		matrix.setRotate(angle);
		matrix.postTranslate(x, y);
		view.setImageMatrix(matrix);
		view.invalidate();
	}
}
