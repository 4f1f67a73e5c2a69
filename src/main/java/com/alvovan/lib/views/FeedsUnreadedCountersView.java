/*
 * Icon with an unread badge. The bitmap is centered in the clip bounds, and when the counter text
 * is non-null, non-empty and not "0", an 8 dp red circle with white bold text is drawn to the
 * right of center. Each setter stores its value and invalidates so the next onDraw shows it.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.alvovan.lib.utils.AppUtils;

public class FeedsUnreadedCountersView extends View {

    private float mRadius;
    private String mCounter;
    private Paint mBodyPaint;
    private Paint mTextPaint;
    private Bitmap mIcon;

    public FeedsUnreadedCountersView(Context context) {
        super(context);
        init();
    }

    public FeedsUnreadedCountersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedsUnreadedCountersView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBodyPaint = new Paint();
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL);
        mBodyPaint.setColor(Color.RED);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(AppUtils.convertDpToPixel(8.0f, this.getContext().getResources()));
        mTextPaint.setStrokeWidth(AppUtils.convertDpToPixel(2.0f, this.getContext().getResources()));
        mTextPaint.setColor(Color.WHITE);
        mRadius = AppUtils.convertDpToPixel(8.0f, this.getContext().getResources());
    }


    /**
     * Returns the tight glyph bounds in the order height, then width.
     */
    private Pair<Integer, Integer> getTextBounds(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();
        return new Pair<Integer, Integer>(height, width);
    }

    public void setIcon(int drawableId) {
        // If decoding fails the icon stays null and onDraw skips it.
        mIcon = BitmapFactory.decodeResource(getResources(), drawableId);
        this.invalidate();
    }

    public void setIcon(BitmapDrawable drawable) {
        mIcon = drawable.getBitmap();
        this.invalidate();
    }


    public void updateCountersByValue(String val) {
        mCounter = val;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect cb = canvas.getClipBounds();

        // The badge center is two radii right of the clip center; with a center at 50 and a 16 px
        // radius it lands at 82, at the same height.
        float badgeCenterX = cb.centerX() + (2 * mRadius);
        float badgeCenterY = cb.centerY();

        if (mIcon != null) {
            canvas.drawBitmap(mIcon, cb.centerX() - mIcon.getWidth() / 2, cb.centerY() - mIcon.getHeight() / 2, null);
        }

        // null, "" and "0" show no badge; any other text, such as "00", does.
        if (mCounter != null && !mCounter.isEmpty() && !mCounter.equals("0")) {
            canvas.drawCircle(badgeCenterX, badgeCenterY, mRadius, mBodyPaint);

            Pair<Integer, Integer> textBounds = getTextBounds(mCounter, mTextPaint);
            // Centers the text by half its bounds with integer division; bounds of 10 wide by 12
            // high put the text at x - 5 and the baseline at y + 6.
            canvas.drawText(mCounter, badgeCenterX - textBounds.second / 2, badgeCenterY + textBounds.first / 2, mTextPaint);
        }
    }
}
