/*
 * Builds in code a timer icon, a time label to the right of it and a zero-sized TimerProgress
 * overlay. onLayout sizes the overlay to the icon, and the overlay draws a grey ring with a
 * progress arc over it. setProgress turns elapsed and total time into the arc angle. It also
 * stores the total in whole seconds in mTimerLimit, which formatTime reads to choose between
 * tenths of a second and mm:ss, so progress has to be set before the text is formatted.
 */
package com.alvovan.lib.modes.challenge.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimerView extends RelativeLayout {

    /**
     * An inner class, so it reads and writes the outer view's icon, overlay and mTimerLimit
     * fields.
     */
    class TimerProgress extends View {
        private Paint mPaint;
        private float mArcAngle;
        private RectF mOval;
        private Paint mBGPaint;

        public TimerProgress(Context context) {
            super(context);
            createPaint();
            setWillNotDraw(false);
        }

        /**
         * A zero total returns early to avoid dividing by zero. For example, current 15000 and
         * total 20000 give 270° and mTimerLimit 20, since 20000 / 1000 is integer division.
         */
        private void setProgress(long current, long total) {
            if (0 == total) return;
            mTimerLimit = total / 1000l;
            mArcAngle = (float)current / ((float)total) * 360f;
            assignPaintColor();
            invalidate();
        }

        /**
         * The arc is white until three quarters of the total has passed (270°) and red from then
         * on.
         */
        private void assignPaintColor() {
            if (mPaint == null) return;
            if (mArcAngle < 270) {
                mPaint.setColor(Color.WHITE);
            }
            else {
                mPaint.setColor(getContext().getResources().getColor(R.color.challenge_panel_red));
            }
        }

        public void createPaint() {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The stroke width is 3.5 dp converted to pixels. The starting red colour is replaced
            // by assignPaintColor on the first progress update or layout change.
            mPaint.setStrokeWidth(AppUtils.convertDpToPixel(3.5f, getContext().getResources()));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.RED);

            mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBGPaint.setStrokeWidth(AppUtils.convertDpToPixel(3.5f, getContext().getResources()));
            mBGPaint.setStyle(Paint.Style.STROKE);
            mBGPaint.setColor(Color.rgb(190, 190, 190));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (!changed) return;

            assignPaintColor();
            // The oval is a set of fractions of the icon's size. For a 97×74 icon it runs from
            // (10, 20) to about (75.2, 64.9), in this overlay's coordinates, which line up with
            // the icon once the overlay is moved to the icon's corner.
            mOval = new RectF(mTimerIcon.getWidth() / 9.7F,
                              mTimerIcon.getHeight() / 3.7F,
                              mTimerIcon.getWidth() / 1.29F,
                              mTimerIcon.getHeight() / 1.14F);
            mTimerProgress.setLeft(mTimerIcon.getLeft());
            mTimerProgress.setTop(mTimerIcon.getTop());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mOval == null || mPaint == null) return;

            // Both arcs start at 270°, the top of the circle, because Android angles run clockwise
            // from three o'clock. The progress arc is drawn 5% longer than the value, so 200°
            // draws as 210°, and angles of 0.1° or less draw nothing.
            canvas.drawArc(mOval, 270f, 360f, false, mBGPaint);
            if (mArcAngle > 0.1)
                canvas.drawArc(mOval, 270f, mArcAngle * 1.05f, false, mPaint);
        }
    }

    private ImageView mTimerIcon;
    private TextView mTimeLabel;

    private TimerProgress mTimerProgress;
    /**
     * Whole seconds, written only by TimerProgress.setProgress; it stays 0 until then, so
     * formatTime uses the decimal format before the first progress update.
     */
    private long mTimerLimit;

    public TimerView(Context context) {
        super(context);
        init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        super(context, attrs, defStyleAttr, defStyle);
        init();
    }

    public void playStartTimerAnimation() {
        // This replays the start animation from the first frame, using the same stop-then-start
        // pattern needed for a one-shot AnimationDrawable.
        mTimerIcon.setBackgroundResource(R.drawable.start_timer_animation);
        AnimationDrawable animation = (AnimationDrawable)mTimerIcon.getBackground();
        animation.setOneShot(true);
        if (animation.isRunning()) {
            animation.stop();
        }
        animation.start();
    }

    private void init() {
        mTimerIcon = new ImageView(getContext());
        mTimerIcon.setBackgroundResource(R.drawable.start_timer_animation);
        // The icon needs an id so the label's RIGHT_OF rule can refer to it; the id must be set
        // before that rule is added.
        mTimerIcon.setId(mTimerIcon.hashCode());
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        mTimeLabel = new TextView(getContext());
        mTimeLabel.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        mTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTimeLabel.setTextColor(Color.WHITE);
        LayoutParams lpt = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpt.leftMargin = (int)AppUtils.convertDpToPixel(10, getContext().getResources());
        lpt.topMargin = (int)AppUtils.convertDpToPixel(4, getContext().getResources());
        lpt.addRule(RelativeLayout.RIGHT_OF, mTimerIcon.getId());
        lpt.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        addView(mTimerIcon, lp);
        addView(mTimeLabel, lpt);

        // It is added last so it draws above the icon.
        mTimerProgress = new TimerProgress(getContext());
        LayoutParams lpp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // It starts at zero size; onLayout later copies the icon's size into these params.
        lpp.width = 0;
        lpp.height = 0;
        addView(mTimerProgress, lpp);
    }

    public void setTimerTextFormatTime(float time) {
        setTimerText(formatTime(time));
    }

    public void setTimerText(String timerText) {
        mTimeLabel.setText(timerText);
    }

    public void setProgress(long current, long total) {
        if (0 == total) return;
        if (mTimerProgress != null) {
            mTimerProgress.setProgress(current, total);
        }
    }

    /**
     * The progress call goes first so that formatTime sees the updated mTimerLimit.
     */
    public void setTimerProgress(long current, long total) {
        setProgress(current, total);
        setTimerText(formatTime((float) total - current));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) return;

        // This changes the overlay's existing LayoutParams in place, so the icon's size applies on
        // a later measure pass.
        mTimerProgress.getLayoutParams().width = mTimerIcon.getWidth();
        mTimerProgress.getLayoutParams().height = mTimerIcon.getHeight();
    }

    /**
     * Formats time in milliseconds.
     *
     * @param time Time in milliseconds, by default.
     * @return Formatted string.
     */
    private String formatTime(double time) {
        String result;
        // With a limit under 30 s it shows seconds to one decimal, with a comma decimal separator
        // turned into a period, so 8500 becomes "8.5". Otherwise the milliseconds are read as a
        // date and printed as minutes and seconds, so 95000 becomes "01:35".
        double s = time / 1000;

        if (mTimerLimit < 30) {
            result = String.format("%.1f", s).replace(",", ".");
        }
        else {
            Date date = new Date((long)time);
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            // The value is a duration, so it must not be shifted by the local time zone offset
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = sdf.format(date);
        }
        return result;
    }
}
