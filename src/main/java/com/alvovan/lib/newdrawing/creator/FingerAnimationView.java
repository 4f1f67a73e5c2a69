/*
 * Plays a finger animation around a circle or square centred on the view. startAnimation builds
 * the point list; a Handler runnable then steps through it every 10 ms. Each step appends the
 * point to animationPath, moves animatedPoint up by the bitmap height and invalidates. onDraw
 * strokes the trail with both dash paints and draws the finger bitmap at animatedPoint. After the
 * last point, cleanAnimation nulls the shared state and the Handler, which allows a new animation;
 * animationLock is a spin flag the runnable and onDraw use to take turns.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.PointUtils;

import it.alvovan.creator.R;

import java.util.ArrayList;
import java.util.List;

public class FingerAnimationView extends View {
    private volatile Path animationPath;
    /**
     * Float index into animatedPoints, cast to int on use; cancelAnimation sets it past the end.
     */
    private volatile float counter = 0;

    private volatile List<Point> animatedPoints;
    private volatile Point animatedPoint;
    private Bitmap fingerBmp;
    private Handler animationTimer;
    private volatile boolean animationLock = false;
    DashPaintContainer dashContainer;

    public FingerAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dashContainer = new DashPaintContainer(context);
    }

    public FingerAnimationView(Context context) {
        this(context, null, 0);
    }

    public FingerAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void startAnimation(ActivityType type) {
        // Centres the shape in the view; the square is used only for a non-null type in text input
        // mode.
        startAnimation(getWidth() /2 , getHeight() /2, (type != null) && type.isInTextInputMode());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Before the first step runs, animatedPoint is still null, so nothing is drawn.
        if (!isAnimating())
            return;

        // wait until the animation runnable releases the lock
        while (animationLock);

        animationLock = true;
        canvas.drawPath(animationPath,  dashContainer.fgShadowPaintSel);

        // Checked again after the shadow stroke; if either field is null, only the shadow trail is
        // drawn this time.
        if (!isAnimating()) {
            animationLock = false;
            return;
        }

        canvas.drawPath(animationPath,  dashContainer.fgPaintSel);
        canvas.drawBitmap(fingerBmp, animatedPoint.getX(), animatedPoint.getY(), null);

        animationLock = false;
    }

    private void startAnimation(int cX, int cY, boolean isSquare) {
        // A non-null Handler means an animation is running, so further calls are ignored until
        // cleanup.
        if (animationTimer != null)
            return;

        fingerBmp = ImageUtils.decodeResource(getResources(), R.drawable.finger);
        animatedPoints = new ArrayList<>();
        animationPath = new Path();

        float radius = 100;
        radius = AppUtils.convertDpToPixel(radius, getContext().getResources());
        // The finger is drawn with its top-left corner one bitmap height above each point, so its
        // bottom-left corner sits on the trail.
        final int additionalHeight = fingerBmp.getHeight();
        if (!isSquare) {
            // Angle runs from 2π down in steps of 0.02π while above zero, giving about 100 points.
            // It starts right of the centre, and because screen y grows downward, it moves up
            // first, anticlockwise on screen.
            for (float i = (float) (2 * Math.PI); i > 0; i -= 0.02 * Math.PI) {
                animatedPoints.add(new Point(0,
                        (float) (cX + radius * Math.cos(i)),
                        (float) (cY + radius * Math.sin(i))));
            }
        }
        else {
            RectF rect = new RectF((int)(cX - radius),
                    (int)(cY - radius),
                    (int)(cX + radius),
                    (int)(cY + radius));
            Path path = new Path();
            path.addRect(rect, Path.Direction.CW);
            animatedPoints = PointUtils.getPathPoints(path);
        }

        animationTimer = new Handler();
        counter = 0;
        animationTimer.postDelayed(new Runnable() {
            @Override
            public void run() {

                // wait until onDraw releases the lock
                while (animationLock);

                // Ends the animation when the points were cleared or counter is already past the
                // end, e.g. after cancelAnimation.
                if ((animatedPoints == null) || (counter >= animatedPoints.size())) {
                    while (animationLock);
                    cleanAnimation();
                    return;
                }

                Point source = animatedPoints.get((int) counter);
                animatedPoint = new Point(0,
                        source.getX(),
                        source.getY() - additionalHeight);


                // The first point starts the path, so its lineTo to the same spot adds a
                // zero-length segment.
                if (counter == 0) {
                    animationPath.moveTo(source.getX(), source.getY());
                }
                animationPath.lineTo(source.getX(), source.getY());

                counter++;
                // The last point is appended but not shown, since cleanup runs instead of
                // invalidate. Cleanup's own invalidate then draws nothing because isAnimating is
                // false, so the trail disappears.
                if (counter >= animatedPoints.size()) {
                    // wait until onDraw releases the lock
                    while (animationLock);
                    cleanAnimation();
                    return;
                }

                FingerAnimationView.this.invalidate();

                //continue animation
                animationTimer.postDelayed(this, 10);
            }

            // The lock is held while the drawing state is nulled. Clearing the Handler afterwards
            // lets startAnimation run again.
            private void cleanAnimation() {
                animationLock = true;
                animatedPoint = null;
                animatedPoints = null;
                animationPath = null;
                animationLock = false;

                animationTimer = null;
                fingerBmp = null;

                invalidate();
            }
        }, 10);
    }


    public void cancelAnimation() {
        // The next tick finds counter at or past the end and cleans up whenever the list holds no
        // more than 1000 points.
        counter = 1000;
    }

    public boolean isAnimating() {
        return (animatedPoints != null) && (animatedPoint != null);
    }

}
