/*
 * Horizontal bar: a gray line across the full width with a white line drawn over it from the left
 * edge to progress percent of the width, both 5 dp thick and vertically centered. The paints are
 * configured in onSizeChanged. incrementProgress and setProgress redraw through a Handler message,
 * while resetCount invalidates directly.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.utils.AppUtils;

public class HorizontalLoadingProgress extends View {

    private static final int PROGRESS_LIMIT = 100;
    private int mLineWidth = 20;
    private int mProgressColor = Color.WHITE;
    private int mBackgroundColor = Color.GRAY;

    private Paint mProgressPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();

    /**
     * Created with the no-argument constructor, it posts to the looper of the thread that built
     * the view, so invalidate runs there.
     */
    private Handler spinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    /**
     * Read as a percentage of PROGRESS_LIMIT.
     */
    int progress = 0;
    private Rect mBounds = new Rect();

    public HorizontalLoadingProgress(Context context) {
        super(context);
    }

    public HorizontalLoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the paint settings on every size change, including mLineWidth.
        init();
        invalidate();
    }


    private void init() {
        new AppUtils();

        mLineWidth = (int) AppUtils.convertDpToPixel(5.0f, this.getContext().getResources());

        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mLineWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.SQUARE);


        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mLineWidth);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(mBounds);

        canvas.drawLine(mBounds.left, mBounds.centerY(), mBounds.right, mBounds.centerY(), mBackgroundPaint);

        // Multiplies before dividing to keep integer precision: a width of 300 and progress 40
        // give 120. setProgress does not clamp, so 150 gives 450.
        int pos = getWidth() * progress / PROGRESS_LIMIT;

        canvas.drawLine(mBounds.left, mBounds.centerY(), pos, mBounds.centerY(), mProgressPaint);
    }

    public void resetCount() {
        progress = 0;
        invalidate();
    }

    public void incrementProgress() {
        progress++;
        // Wraps, so repeated calls cycle from 0 to 100 and back to 0.
        if (progress > PROGRESS_LIMIT) {
            progress = 0;
        }
        spinHandler.sendEmptyMessage(0);
    }

    public void setProgress(int value) {
        progress = value;
        spinHandler.sendEmptyMessage(0);
    }

}
