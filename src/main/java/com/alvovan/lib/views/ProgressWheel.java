/*
 * Draws itself from three fields: mProgress, mSpinning and mText. Each setter clamps or fixes its
 * value, then calls invalidate. onDraw paints the grey rim, then the blue bar, then the centred
 * text. While spinning, mProgress is reused as the bar's start angle, and onDraw itself advances
 * it and schedules the next frame, so the turning goes on until setProgress or stopSpinning clears
 * mSpinning.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: an arc of 0 to 360 degrees over a ring, with a text in the middle.
 * While spinning, a short arc turns around the ring instead.
 */
public class ProgressWheel extends View {

    private static final int SPIN_ARC = 60;
    private static final int SPIN_STEP = 8;
    private static final int SPIN_DELAY_MS = 16;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;
    private boolean mSpinning;
    private String mText = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text size are given in dp and multiplied by density into pixels.
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(6 * density);
        mRimPaint.setColor(Color.LTGRAY);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(6 * density);
        mBarPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(14 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param progress degrees of the ring filled, 0 to 360
     */
    public void setProgress(int progress) {
        mSpinning = false;
        // Clamped to 0..360: setProgress(400) draws a full ring, setProgress(-5) draws none.
        mProgress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public void spin() {
        mSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        // Zeroed because spinning left mProgress holding a start angle, not a fill amount.
        mProgress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is inset by a full stroke width inside the padding, so the stroke, centred on
        // the arc's path, is not clipped at the edges.
        float inset = mRimPaint.getStrokeWidth();
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // Progress starts at -90, the top, and runs clockwise, so a value of 90 fills a quarter;
        // spinning draws a fixed 60-degree arc starting at mProgress.
        canvas.drawArc(mBounds, mSpinning ? mProgress : -90, mSpinning ? SPIN_ARC : mProgress, false, mBarPaint);
        // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down far enough to centre the glyphs vertically.
        float textY = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), textY, mTextPaint);
        if (mSpinning) {
            // 8 degrees per 16 ms frame: one turn takes 45 frames, about 0.72 s; the modulo keeps
            // the angle within 0..359.
            mProgress = (mProgress + SPIN_STEP) % 360;
            postInvalidateDelayed(SPIN_DELAY_MS);
        }
    }
}
