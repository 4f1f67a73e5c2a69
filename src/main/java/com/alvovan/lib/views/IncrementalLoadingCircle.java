/*
 * Draws a loading ring whose clockwise sweep in degrees equals the progress count, with a label
 * from the string resources centred inside it. Each size change first computes a square circle
 * area centred in the view, then sets up the paints and redraws. Progress changes do not redraw
 * directly: they send an empty message to a handler that calls invalidate. finishProgress re-posts
 * itself every 10 ms, adding one degree each time, until the count reaches 360.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;

public class IncrementalLoadingCircle extends View {


    private int mLayoutHeight = 0;
    private int mLayoutWidth  = 0;
    /**
     * Stroke width of the arc. It also insets the circle from the padded edges, and half of it
     * insets the stroked path.
     */
    private int mBarWidth     = 10;
    /**
     * These four are overwritten by setupBounds with the view's padding plus half of the length
     * left over on the longer axis.
     */
    private int mPaddingTop    = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft   = 5;
    private int mPaddingRight  = 5;
    private int mBarColor      = 0xFFFFFFFF;

    private String mLoadingLabel;

    private Paint mBarPaint  = new Paint();
    private Paint mTextPaint = new Paint();

    private RectF mCircleBounds       = new RectF();
    private RectF mCircleInnerContour = new RectF();

    /**
     * Sweep angle in degrees; isProgressFinished treats 360 as a full ring.
     */
    private int mProgress = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * invalidate in handleMessage runs there.
     */
    private Handler mSpinHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            invalidate();
        }
    };


    public IncrementalLoadingCircle(Context context)
    {
        super(context);
        init();
    }

    public IncrementalLoadingCircle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public synchronized boolean isProgressFinished()
    {
        return mProgress >= 360;
    }

    private void init()
    {
        mLoadingLabel = getContext().getString(R.string.Loading);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mLayoutWidth = w;
        mLayoutHeight = h;

        setupBounds();
        setupPaints();
        invalidate();
    }

    private void setupPaints()
    {
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);

        mTextPaint.setColor(mBarColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(34f);
    }

    private void setupBounds()
    {
        // Example with width 400, height 300, no padding and bar width 10: the remainder is 100
        // across and 0 down, so left and right padding become 50 and the circle bounds are (60,
        // 10, 340, 290).
        int shorterDimension = Math.min(mLayoutWidth, mLayoutHeight);

        int remainderWidth = mLayoutWidth - shorterDimension;
        int remainderHeight = mLayoutHeight - shorterDimension;

        mPaddingTop = getPaddingTop() + (remainderHeight / 2);
        mPaddingBottom = getPaddingBottom() + (remainderHeight / 2);
        mPaddingLeft = getPaddingLeft() + (remainderWidth / 2);
        mPaddingRight = getPaddingRight() + (remainderWidth / 2);

        mCircleBounds = new RectF(mPaddingLeft + mBarWidth,
                                  mPaddingTop + mBarWidth,
                                  mLayoutWidth - mPaddingRight - mBarWidth,
                                  mLayoutHeight - mPaddingBottom - mBarWidth);

        // Moves the path half a stroke further in, so the stroke stays inside the bounds. Integer
        // division gives 5 for width 10, which makes the contour (65, 15, 335, 285).
        mCircleInnerContour = new RectF(mCircleBounds.left + (mBarWidth / 2),
                                        mCircleBounds.top + (mBarWidth / 2),
                                        mCircleBounds.right - (mBarWidth / 2),
                                        mCircleBounds.bottom - (mBarWidth / 2));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A start angle of -90 puts the arc's start at twelve o'clock, and it sweeps clockwise by
        // mProgress degrees.
        canvas.drawArc(mCircleInnerContour, -90, mProgress, false, mBarPaint);

        // Half the text height minus the descent is the baseline offset that centres the glyph box
        // on the vertical middle. Ascent is negative, so the difference is the full height.
        float textHeight = (mTextPaint.descent() - mTextPaint.ascent()) / 2;
        textHeight -= mTextPaint.descent();

        float textWidth = mTextPaint.measureText(mLoadingLabel) / 2;
        canvas.drawText(mLoadingLabel, (getWidth() / 2) - textWidth, (getHeight() / 2) + textHeight, mTextPaint);
    }

    private int getProgress()
    {
        return mProgress;
    }

    private void resetCount()
    {
        mProgress = 0;
        invalidate();
    }

    private synchronized void incrementProgress()
    {
        mProgress++;

        // Wraps to 0 only when called at 360. finishProgress stops once 360 is reached, so its
        // last step takes the count from 359 to 360 and the next tick ends the loop.
        if (mProgress > 360)
        {
            mProgress = 0;
        }

        mSpinHandler.sendEmptyMessage(0);
    }

    private void setProgress(int pos)
    {
        mProgress = pos;
        mSpinHandler.sendEmptyMessage(0);
    }

    private void finishProgress()
    {
        // Each tick runs on the handler's thread 10 ms later. It adds one degree and schedules the
        // next tick, so a full ring from 0 takes about 3.6 seconds.
        mSpinHandler.postDelayed(() -> {

            if (!isProgressFinished())
            {
                incrementProgress();
                finishProgress();
            }

        }, 10);
    }
}
