/*
 * Custom view that draws a round button: a filled body, an icon, a full contour ring and a
 * progress arc. The arc sweeps clockwise from 12 o'clock by mProgress degrees. The constructor
 * reads sizes and colors from XML attributes, and onSizeChanged derives the circle bounds, paints
 * and icon rectangle from the new size. Progress changes through incrementProgress, setProgress
 * and resetCount. The first two post to mSpinHandler, which redraws on its own thread, and the arc
 * is full at exactly 360.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;

public class NextGameButtonWithProgress extends View{

    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;
    private int mFullRadius = 100;
    private int mCircleRadius = 80;
    private int mBarLength = 60;
    private int mBarWidth = 10;
    private float mContourSize = 5;
    /**
     * Replaced in setupBounds by the view's padding plus half the extra space on the longer side,
     * which centres the circle.
     */
    private int mPaddingTop = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft = 5;
    private int mPaddingRight = 5;

    private int mBarColor = Color.WHITE;
    private int mContourColor = Color.WHITE;
    private int mBodyColor = Color.parseColor("#1ae8a2");

    /**
     * Spin speed, read from the layout attributes
     */
    private int mSpinSpeed = 2;

    /**
     * Current progress in degrees of the arc
     */
    private int mProgress = 0;

    /**
     * Delay in milliseconds, read from the layout attributes
     */
    private int mDelayMillis = 0;
    /**
     * setupPaints configures these from the color and width fields. Apart from setBodyColor, the
     * setters change only the fields, so the paints pick up new values at the next size change.
     */
    private Paint mBarPaint = new Paint();
    private Paint mBodyPaint = new Paint();
    private Paint mContourPaint = new Paint();
    /**
     * Outer circle for body and contour, and the same circle inset by half the bar width, where
     * the progress arc is drawn.
     */
    private RectF mCircleBounds = new RectF();
    private RectF mCircleInnerContour = new RectF();

    /**
     * The icon to display in the middle of the button
     */
    private Bitmap icon;
    private Rect iconDrawRect;
    private Paint iconDrawPaint;

    /**
     * Redraws the view on the UI thread
     */
    private Handler mSpinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public NextGameButtonWithProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context.obtainStyledAttributes(attrs,
                R.styleable.NextGameButtonWithProgress));
    }

    synchronized public boolean isProgressFinished() {
        return mProgress == 360;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        mLayoutWidth = w;
        mLayoutHeight = h;
        setupBounds();
        setupPaints();
        setupBitmap(w,h);
        invalidate();
    }

    /**
     * The icon is decoded once and defaults to next_white unless setNextButtonIcon set one. The
     * rectangle is inset on every side by twice a tenth of the width, and that inset is used for
     * both axes. Example: w = h = 100 gives (20, 20, 80, 80), and w = 95 gives an inset of 18 by
     * integer division.
     */
    private void setupBitmap(int w, int h) {

        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.next_white);
        }

        int screenRectQuarter = w / 10;

        int startX = screenRectQuarter * 2;
        int startY = startX;
        int endX = w - startX;
        int endY = h - startX;

        iconDrawRect = new Rect(startX, startY, endX, endY);
        iconDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Replaces the icon without invalidating, so the new icon appears on the next draw.
     */
    public void setNextButtonIcon(@DrawableRes int drawableRes) {
        icon = BitmapFactory.decodeResource(getResources(), drawableRes);
    }

    private void setupPaints() {

        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);

        mBodyPaint.setColor(mBodyColor);
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL);

        mContourPaint.setColor(mContourColor);
        mContourPaint.setAntiAlias(true);
        mContourPaint.setStyle(Paint.Style.STROKE);
        mContourPaint.setStrokeWidth(mContourSize);
        mContourPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Example with w = 200, h = 100, no view padding and bar width 10. The min is 100, so left and
     * right padding become 50 and top and bottom 0. Bounds are (60, 10, 140, 90), and the inner
     * contour, inset by 5, is (65, 15, 135, 85). mFullRadius is (200 - 50 - 10) / 2 = 70 and
     * mCircleRadius is 61.
     */
    private void setupBounds() {

        // Width should equal to Height, find the min value to setup the
        // circle
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);

        // Calc the Offset if needed
        int xOffset = mLayoutWidth - minValue;
        int yOffset = mLayoutHeight - minValue;

        // Add the offset
        mPaddingTop = super.getPaddingTop() + (yOffset / 2);
        mPaddingBottom = super.getPaddingBottom() + (yOffset / 2);
        mPaddingLeft = super.getPaddingLeft() + (xOffset / 2);
        mPaddingRight = super.getPaddingRight() + (xOffset / 2);

        // The right and bottom edges come from the measured size, so any layout width and height
        // work.
        int width = mLayoutWidth;
        int height = mLayoutHeight;

        mCircleBounds = new RectF(mPaddingLeft + mBarWidth, mPaddingTop
                + mBarWidth, width - mPaddingRight - mBarWidth, height
                - mPaddingBottom - mBarWidth);

        mCircleInnerContour = new RectF(mCircleBounds.left + (mBarWidth / 2), mCircleBounds.top
                + (mBarWidth / 2), mCircleBounds.right - (mBarWidth / 2), mCircleBounds.bottom
                - (mBarWidth / 2));

        // Circle radius
        mFullRadius = (width - mPaddingRight - mBarWidth) / 2;
        mCircleRadius = mFullRadius - mBarWidth + 1;
    }

    /**
     * Each attribute falls back to the field's initial value, and dimensions arrive as float
     * pixels that the int fields truncate. recycle comes last because the array cannot be read
     * afterwards.
     */
    private void parseAttributes(TypedArray a) {

        // The width of the spinning bar
        mBarWidth = (int) a.getDimension(R.styleable.NextGameButtonWithProgress_progressBarWidth, mBarWidth);

        // The speed of the spinning bar
        mSpinSpeed = (int) a.getDimension(R.styleable.NextGameButtonWithProgress_progressSpeed, mSpinSpeed);

        // The delay in milliseconds
        mDelayMillis = a.getInteger(R.styleable.NextGameButtonWithProgress_delayInMillis, mDelayMillis);

        // A negative delay from XML is clamped to 0.
        if (mDelayMillis < 0) {
            mDelayMillis = 0;
        }

        // Indicator color
        mBarColor = a.getColor(R.styleable.NextGameButtonWithProgress_progressbarColor, mBarColor);

        // Indicator length
        mBarLength = (int) a.getDimension(R.styleable.NextGameButtonWithProgress_progressBarLength, mBarLength);

        // The color of the spinning wheel body
        mBodyColor = a.getColor(R.styleable.NextGameButtonWithProgress_bodyColor, mBodyColor);

        // Contour color
        mContourColor = a.getColor(R.styleable.NextGameButtonWithProgress_progressContourColor, mContourColor);

        // Contour size
        mContourSize = a.getDimension(R.styleable.NextGameButtonWithProgress_progressContourSize, mContourSize);

        a.recycle();
    }

    protected void drawSolid(Canvas canvas) {
        canvas.drawArc(mCircleBounds, 360, 360, false, mBodyPaint); // Draw the
        // whole body
    }

    protected void drawIcon(Canvas canvas) {
        if (iconDrawRect == null) {
            // Handles a draw that comes before any size change by sizing the icon from the current
            // size.
            setupBitmap(getWidth(), getHeight());
        }

        if (icon != null && iconDrawRect != null && iconDrawPaint != null) {
            canvas.drawBitmap(icon, null, iconDrawRect, iconDrawPaint);
        }
    }

    /**
     * Drawn in order: body, icon, contour, then the arc on top. The arc starts at -90, which is 12
     * o'clock, and sweeps mProgress degrees clockwise, so 90 ends at 3 o'clock.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        drawSolid(canvas);
        drawIcon(canvas);
        canvas.drawArc(mCircleBounds, 360, 360, false, mContourPaint); // Draw
        // the
        // whole
        // contour
        canvas.drawArc(mCircleInnerContour, -90,
                mProgress, false, mBarPaint);
    }

    /**
     * <p>
     * Reset the count
     * </p>
     */
    public void resetCount() {
        // Calls invalidate directly, so it must run on the UI thread.
        mProgress = 0;
        invalidate();
    }

    /**
     * <p>
     * increase the count
     * </p>
     */
    synchronized public void incrementProgress() {

        // One degree per call; 360 is held for one step, and the next call passes 361 and wraps to
        // 0.
        mProgress++;

        if (mProgress > 360) {
            mProgress = 0;
        }

        // The redraw goes through mSpinHandler rather than invalidate, so it happens on the
        // handler's thread.
        mSpinHandler.sendEmptyMessage(0);
    }

    /**
     * <p>
     * Set the progress to a specific value
     * </p>
     */
    public void setProgress(int progress) {
        // Used unchecked as the sweep angle; isProgressFinished is true only for exactly 360.
        mProgress = progress;
        mSpinHandler.sendEmptyMessage(0);
    }

    public int getCircleRadius() {
        return mCircleRadius;
    }

    /**
     * The value is overwritten by setupBounds at the next size change.
     */
    public void setCircleRadius(int circleRadius) {
        mCircleRadius = circleRadius;
    }

    public int getBarLength() {
        return mBarLength;
    }

    public void setBarLength(int barLength) {
        this.mBarLength = barLength;
    }

    public int getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(int barWidth) {
        this.mBarWidth = barWidth;
    }

    /**
     * Returns the computed padding, which includes the centring offset, not the view's own
     * padding; setupBounds reads the latter through super.
     */
    @Override
    public int getPaddingTop() {
        return mPaddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.mPaddingTop = paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.mPaddingBottom = paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.mPaddingLeft = paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return mPaddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.mPaddingRight = paddingRight;
    }

    public int getBarColor() {
        return mBarColor;
    }

    public void setBarColor(int barColor) {
        this.mBarColor = barColor;
    }

    public int getBodyColor() {
        return mBodyColor;
    }

    /**
     * Unlike the other color setters, this updates the paint at once, but it does not invalidate.
     */
    public void setBodyColor(int bodyColor) {
        this.mBodyColor = bodyColor;
        if (mBodyPaint != null) {
            mBodyPaint.setColor(mBodyColor);
        }
    }

    public int getSpinSpeed() {
        return mSpinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.mSpinSpeed = spinSpeed;
    }

    public int getDelayMillis() {
        return mDelayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.mDelayMillis = delayMillis;
    }
}
