/*
 * Image view that scales its drawable to cover the padded view area and positions the crop window
 * by two fractions set with setOffset. setup forces the MATRIX scale type so that the matrix built
 * in setFrame is the one used. Offsets take effect the next time the frame is set.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
  * <code>ImageView</code> that crops its drawable at a relative offset.
  */
 public class DirectionalCropImage extends AppCompatImageView {
 
     /**
      * Fractions of the overflowing part: 0 aligns to the left or top, 1 to the right or bottom,
      * and 0.5 centers. Both start at 0.
      */
     float mWidthPercent = 0.0f, mHeightPercent = 0.0f;
 
     public DirectionalCropImage(Context context) {
         super(context);
         setup();
     }
 
     public DirectionalCropImage(Context context, AttributeSet attrs) {
         super(context, attrs);
         setup();
     }
 
     public DirectionalCropImage(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
         setup();
     }
 
     /**
      * Only stores the fractions; nothing here triggers a new setFrame.
      */
     public void setOffset(float w, float h) {
         mWidthPercent = w;
         mHeightPercent = h;
     }
 
     private void setup() {
         setScaleType(ImageView.ScaleType.MATRIX);
     }
 
     @Override
     protected boolean setFrame(int l, int t, int r, int b) {
         Matrix matrix = getImageMatrix();
         float scale;
         // Uses the measured size, not l/t/r/b, minus padding.
         final int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
         final int viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
         final int drawableWidth = (getDrawable() != null) ? getDrawable()
                 .getIntrinsicWidth() : 0;
 
         final int drawableHeight = (getDrawable() != null) ? getDrawable()
                 .getIntrinsicHeight() : 0;
         // Get the scale.
         if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
             // A drawable relatively wider than the view is fitted by height, otherwise by width,
             // so the scaled image covers both axes. For example, 200x100 in a 100x100 view: 20000
             // > 10000, so scale is 1 and a 100x100 window of the drawable is visible.
             scale = (float) viewHeight / (float) drawableHeight;
         } else {
             scale = (float) viewWidth / (float) drawableWidth;
         }
         float visibleViewWidth = ((float) viewWidth / scale);
         float visibleViewHeight = ((float) viewHeight / scale);
         // Continuing the example with mWidthPercent 0.5: (200 - 100) * 0.5 = 50, so the window
         // starts 50 px in.
         float offsetWidth = ((float) drawableWidth - visibleViewWidth)
                 * mWidthPercent;
         float offsetHeight = ((float) drawableHeight - visibleViewHeight)
                 * mHeightPercent;
         RectF from = new RectF(offsetWidth, offsetHeight, offsetWidth
                 + visibleViewWidth, offsetHeight + visibleViewHeight);
         RectF to = new RectF(0, 0, viewWidth, viewHeight);
         // FILL maps the chosen window exactly onto the content area.
         matrix.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
 
         setImageMatrix(matrix);
         return super.setFrame(l, t, r, b);
     }
 
 }
