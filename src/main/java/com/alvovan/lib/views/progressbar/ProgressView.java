/*
 * Draws a horizontal bar split into equal segments, one per entry of the array given to
 * setProgress. Each segment is filled from the left in proportion to its percentage, and the one
 * chosen by setCurrentSegment is outlined. Both setters only store the value and request a redraw.
 * onDraw works out all the geometry from the view's current size and padding.
 */
package com.alvovan.lib.views.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;

/**
 * A bar of equal segments, one per page, each filled to its percentage; the current page's
 * segment is outlined.
 */
public class ProgressView extends View {

    private static final float GAP_DP = 3f;
    private static final float OUTLINE_DP = 2f;

    /**
     * Empty until setProgress is called, so nothing is drawn before then.
     */
    private int[] mProgress = new int[0];
    /**
     * -1 matches no segment index, so no outline is drawn until a segment is chosen.
     */
    private int mCurrentSegment = -1;
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFilledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mGap;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mGap = GAP_DP * density;
        mEmptyPaint.setColor(getResources().getColor(R.color.progress_segment_empty));
        mFilledPaint.setColor(getResources().getColor(R.color.progress_segment_filled));
        mCurrentPaint.setColor(getResources().getColor(R.color.progress_segment_current));
        mCurrentPaint.setStyle(Paint.Style.STROKE);
        mCurrentPaint.setStrokeWidth(OUTLINE_DP * density);
    }

    /**
     * @param progress a percentage (0..100) for each segment
     */
    public void setProgress(int[] progress) {
        // Copied so later changes to the caller's array do not reach the bar until setProgress is
        // called again.
        mProgress = progress.clone();
        invalidate();
    }

    public void setCurrentSegment(int segment) {
        mCurrentSegment = segment;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mProgress.length;
        if (count == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // The inner width, less count-1 gaps, is split evenly. Example: 300 px inner width, 3
        // segments and a 6 px gap give (300 - 12) / 3 = 96 px each.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - mGap * (count - 1)) / count;
        if (width <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            float x = left + i * (width + mGap);
            canvas.drawRect(x, top, x + width, bottom, mEmptyPaint);
            // Clamped so out-of-range values draw as an empty or a full segment.
            int percent = Math.max(0, Math.min(100, mProgress[i]));
            if (percent > 0) {
                canvas.drawRect(x, top, x + width * percent / 100f, bottom, mFilledPaint);
            }
            if (i == mCurrentSegment) {
                // A stroke is centred on the rectangle's edge, so insetting by half its width
                // keeps the whole outline inside the segment.
                float inset = mCurrentPaint.getStrokeWidth() / 2;
                canvas.drawRect(x + inset, top + inset, x + width - inset, bottom - inset, mCurrentPaint);
            }
        }
    }
}
