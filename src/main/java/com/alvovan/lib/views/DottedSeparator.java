/*
 * Separator that clears itself with transparent paint and then draws a row of gray filled circles
 * with a 2 dp radius. The circle centers sit one radius below the top and are spaced four radii
 * apart.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DottedSeparator extends View {

    private Paint mPaint;
    private int mCircleRadius;
    private int mDrawCirclesNumber;

    public DottedSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DottedSeparator(Context context) {
        super(context);
        init();
    }

    public DottedSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.TRANSPARENT);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on each draw from display density; at density 2 this gives 4 px.
        mCircleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                , 2f, getResources().getDisplayMetrics());
        // The count is half the width times the radius; for example, a width of 200 px and a
        // radius of 4 give 400 circles, each 16 px further right.
        mDrawCirclesNumber = (getWidth() / 2) * mCircleRadius;
        mPaint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(mPaint);
        mPaint.setColor(Color.GRAY);
        int startX = mCircleRadius;
        int cy = mCircleRadius;
        for (int i = 0; i < mDrawCirclesNumber; i++) {
            canvas.drawCircle(startX, cy, mCircleRadius, mPaint);
            startX += mCircleRadius * 4;
        }
    }
}
