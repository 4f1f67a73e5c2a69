/*
 * Draws an animated scanner overlay: a thin gray rectangle inset by one eighth of the width and
 * height, four thick blue corner marks on it, and a gray line that sweeps down inside the frame
 * over a 4000 ms cycle. The shapes are rebuilt as paths whenever the view is measured or laid out,
 * and the paints are made once at construction. Each onDraw updates the sweep position from the
 * clock, draws it and schedules the next redraw 50 ms later, so the view keeps animating while it
 * is drawn. Position changes are throttled to at most one per 70 ms.
 */
package com.alvovan.lib.views.qrreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.DisplayUitls;

import java.util.Calendar;

public class QRReaderVideoEffect extends View
{
    /**
     * Thick stroke for the four corner marks.
     */
    private Paint bluePaint;
    private Paint scanPaint1;
    private Paint scanPaint2;
    /**
     * Thin stroke for the full frame outline.
     */
    private Paint grayPaint;

    // frame and corner paths
    private Path topLeftPath;
    private Path bottomLeftPath;
    private Path bottomRightPath;
    private Path topRightPath;
    /**
     * Full rectangle outline of the scan area, traced back to its starting corner.
     */
    private Path roundPath;

    private int scantime = 4000;// how much time (in msec) the animation takes
    /**
     * Offset in pixels of the sweep line below the frame top, from 0 up to about the frame height.
     */
    private int scanposition = 0;

    /**
     * Start of the current sweep cycle in wall-clock ms; 0 means no frame has been drawn yet.
     */
    private long prevtime;
    /**
     * Time of the last position update, used to throttle updates to one per 70 ms.
     */
    private long fpstime;


    public QRReaderVideoEffect(Context context)
    {
        super(context);
        init();
    }

    public QRReaderVideoEffect(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // Clears the will-not-draw flag so onDraw is called for this view.
        this.setWillNotDraw(false);
        setupDraw();
    }

    private void setupDraw()
    {
        bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(DisplayUitls.dp2Px(3f));
        bluePaint.setColor(getResources().getColor(R.color.blueAlvoVan));

        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint.setStyle(Paint.Style.STROKE);
        grayPaint.setStrokeWidth(DisplayUitls.dp2Px(1f));
        grayPaint.setColor(Color.GRAY);

        scanPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanPaint1.setStyle(Paint.Style.STROKE);
        scanPaint1.setStrokeWidth(DisplayUitls.dp2Px(2f));
        scanPaint1.setColor(Color.GRAY);

        // The copy keeps scanPaint1's style and 2 dp width; only the color changes, to a
        // translucent light gray for the trailing line.
        scanPaint2 = new Paint(scanPaint1);
        scanPaint2.setColor(Color.argb(80, 180, 180, 180));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight reflect the last layout, so paths built here may use the old
        // size; the rebuild in onLayout uses the current one.
        setupPaths();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        setupPaths();
    }

    private void setupPaths()
    {
        // Example for an 800 x 800 view: both paddings are 100, the frame runs from (100,100) to
        // (700,700), and each corner mark has two 100-pixel arms, e.g. top-left goes (100,200) to
        // (100,100) to (200,100).
        int padding_horizontal = this.getWidth() / 8;
        int padding_vertical = this.getHeight() / 8;
        int corner_size_vertical = 2 * padding_vertical;
        int corner_size_horizontal = 2 * padding_horizontal;

        topLeftPath = new Path();
        topLeftPath.moveTo(padding_horizontal, padding_vertical * 2);
        topLeftPath.lineTo(padding_horizontal, padding_vertical);
        topLeftPath.lineTo(padding_horizontal * 2, padding_vertical);

        bottomLeftPath = new Path();
        bottomLeftPath.moveTo(padding_horizontal, this.getHeight() - corner_size_vertical);
        bottomLeftPath.lineTo(padding_horizontal, this.getHeight() - padding_vertical);
        bottomLeftPath.lineTo(padding_horizontal * 2, this.getHeight() - padding_vertical);

        bottomRightPath = new Path();
        bottomRightPath.moveTo(this.getWidth() - padding_horizontal, this.getHeight() - corner_size_vertical);
        bottomRightPath.lineTo(this.getWidth() - padding_horizontal, this.getHeight() - padding_vertical);
        bottomRightPath.lineTo(this.getWidth() - corner_size_horizontal, this.getHeight() - padding_vertical);

        topRightPath = new Path();
        topRightPath.moveTo(this.getWidth() - padding_horizontal, corner_size_vertical);
        topRightPath.lineTo(this.getWidth() - padding_horizontal, padding_vertical);
        topRightPath.lineTo(this.getWidth() - corner_size_horizontal, padding_vertical);

        roundPath = new Path();
        roundPath.moveTo(padding_horizontal, padding_vertical);
        roundPath.lineTo(this.getWidth() - padding_horizontal, padding_vertical);
        roundPath.lineTo(this.getWidth() - padding_horizontal, this.getHeight() - padding_vertical);
        roundPath.lineTo(padding_horizontal, this.getHeight() - padding_vertical);
        roundPath.lineTo(padding_horizontal, padding_vertical);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        calculateTime();
        drawScanPosition(canvas);

        // redraw in 50 msec
        this.postInvalidateDelayed(50);

        canvas.drawPath(roundPath, grayPaint);
        canvas.drawPath(topLeftPath, bluePaint);
        canvas.drawPath(bottomLeftPath, bluePaint);
        canvas.drawPath(bottomRightPath, bluePaint);
        canvas.drawPath(topRightPath, bluePaint);
    }

    private void calculateTime()
    {
        // Wall-clock time, so a change of the device clock shifts the sweep.
        Calendar c = Calendar.getInstance();
        long curmillis = c.getTimeInMillis();

        // First call only: starts both the cycle and the throttle at the current time.
        if(prevtime == 0)
        {
            prevtime = curmillis;
            fpstime = prevtime;
        }

        long elapseTime = curmillis - prevtime;
        long fpsElapsed = curmillis - fpstime;

        // Skips the update if fewer than 70 ms passed since the last one; with 50 ms redraws the
        // line stays put on roughly every other frame, and the very first frame keeps position 0.
        if(fpsElapsed < 70)
        {
            return;
        }

        fpstime = curmillis;

        // calculate progress
        float timeper = elapseTime / (float)scantime;

        int heightper = this.getHeight() / 8;

        // Scales the elapsed fraction to the frame height, which is 6/8 of the view: for height
        // 800 and 2000 ms elapsed, 0.5 × 600 = 300.
        scanposition = (int)((this.getHeight() - heightper * 2) * timeper);

        // Restarts the cycle once 4000 ms have passed; on that frame the position can slightly
        // exceed the span, e.g. 4060 ms gives 609.
        if(elapseTime >= scantime)
        {
            prevtime = curmillis;
        }
    }


    private void drawScanPosition(Canvas canvas)
    {
        int heightper = this.getHeight() / 8;
        int widthper = this.getWidth() / 8;

        // Stops drawing near the bottom edge: for height 800, positions above 800 − 90 = 710 are
        // not drawn.
        if(scanposition > this.getHeight()-heightper*0.9)
        {
            return;
        }

        // The line sits heightper below scanposition, so position 0 draws on the frame top and
        // position 300 draws at y 400 in an 800-pixel view.
        canvas.drawLine(widthper, scanposition + heightper, this.getWidth() - widthper, scanposition + heightper, scanPaint1);

        // The faint trailing line, 5 px above the main one, is left out for the first 10 px of the
        // sweep.
        if(scanposition < 10)
        {
            return;
        }

        canvas.drawLine(widthper, scanposition + heightper - 5, this.getWidth() - widthper, scanposition + heightper - 5, scanPaint2);
    }

}
