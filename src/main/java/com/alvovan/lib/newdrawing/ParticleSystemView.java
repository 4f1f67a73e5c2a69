/*
 * Hosts particle image views in a FrameLayout and animates them with one shared TweenManager. Each
 * add method stores the particle in a list and adds its image view as a full-size child. It then
 * wraps that view in an ImageViewContainer and schedules tweens whose completion callback removes
 * the view and the list entry and then calls the particle's callComplete. A background thread,
 * started from the constructor, posts a manager update with the elapsed seconds to the UI thread
 * about every 16 ms while the volatile running flag stays set. The view can also capture itself
 * into a bitmap.
 */
package com.alvovan.lib.newdrawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Cubic;
import aurelienribon.tweenengine.equations.Quad;

import com.alvovan.lib.newdrawing.particles.AnswerParticle;
import com.alvovan.lib.newdrawing.particles.Particle;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainerAccessor;

import java.util.ArrayList;
import java.util.List;

public class ParticleSystemView extends FrameLayout {

    private static final String TAG = ParticleSystemView.class.getSimpleName();
    /**
     * Holds every added particle until its tween completes or cleanParticles runs;
     * isParticlesAlive reports whether it is empty.
     */
    private List<Particle> particles = new ArrayList<>();
    protected TweenManager tweenManager = new TweenManager();
    /**
     * Read by the draw thread on each loop pass and written by the pause, detach and start
     * methods; startAnimationThread checks it so only one loop is started while it is set.
     */
    private volatile boolean isAnimationRunning = false;
    private Thread drawThread;
    /**
     * Built once, from the view's width and height at the first motion or balloon particle, and
     * then shared by later particles; later size changes do not update it.
     */
    Rect drawField = null;
    protected Bitmap backgroundImage = null;

    public ParticleSystemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ParticleSystemView(Context context) {
        this(context, null, 0);
    }

    public ParticleSystemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void setup() {
        // The accessor is registered before any tween targets ImageViewContainer, and each new
        // instance of this view registers it again.
        Tween.registerAccessor(ImageViewContainer.class, new ImageViewContainerAccessor());
        startAnimationThread();
    }

    /**
     * Only clears the running flag; unlike pauseParticles it does not wait for the draw thread to
     * stop.
     */
    public void finilize() {
        setAnimationFalse();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update loop once the view leaves the window; resumeParticles can start a new
        // one.
        setAnimationFalse();
    }

    public void addAnswerParticle(AnswerParticle particle) {
        particles.add(particle);
        // Added at MATCH_PARENT size, so on-screen placement comes only from the container's
        // position and rotation.
        addView(particle.getImageView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageViewContainer viewContainer = new ImageViewContainer();
        viewContainer.setImageView(particle.getImageView());
        viewContainer.setXYandRotation(particle.getStartX(), particle.getStartY(), particle.getStartDegree());
        // The particle starts fully transparent; the 0.2 s fade-in below ends before the 0.5 s
        // delay of the movement tween, so the particle is opaque before it starts to move.
        viewContainer.setAlpha(0);

        // tween type 1: position and rotation
        Tween.to(viewContainer, 1, 0.7f)
                .ease(Quad.IN)
                .target(particle.getFinishX(), particle.getFinishY(), particle.getFinishDegree())
                .delay(0.5f)
                .setCallback((type, source) -> processEventForParticle(type, particle))
                .start(tweenManager);

        // tween type 5: alpha
        Tween.to(viewContainer, 5, 0.2f)
                .ease(Cubic.IN)
                .target(1)
                .start(tweenManager);
    }

    /**
     * Creates the field lazily and returns the same Rect instance each time, so all particles
     * share it.
     */
    private Rect setDrawField() {
        if (drawField == null) {
            drawField = new Rect(0, 0, getWidth(), getHeight());
        }
        return this.drawField;
    }

    public void addMotionParticle(final Particle particle) {
        particles.add(particle);
        // The draw field is set on the particle before prepare is called, in one chained call.
        particle.setDrawField(setDrawField()).prepare();

        addView(particle.getImageView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageViewContainer viewContainer = new ImageViewContainer();
        viewContainer.setImageView(particle.getImageView());

        // If the particle does not move, or its start equals its finish, no tween is started, so
        // no completion callback fires and the view stays until cleanParticles.
        addMovingToParticle(viewContainer, particle);
    }

    public void addBaloonParticle(final Particle particle) {
        particles.add(particle);
        particle.setDrawField(setDrawField()).prepare();

        addView(particle.getImageView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageViewContainer viewContainer = new ImageViewContainer();
        viewContainer.setImageView(particle.getImageView());

        addMoveAndRotateTo(viewContainer, particle);
    }

    /**
     * Places the view at the start point, then tweens it to the finish point over getTime seconds
     * with quadratic ease-in; a stationary particle is only placed, never tweened.
     */
    private void addMovingToParticle(final ImageViewContainer viewContainer, final Particle particle) {
        if (!particle.isMoving()) {
            return;
        }

        viewContainer.setXY(particle.getStartX(), particle.getStartY());
        if ((particle.getStartX() == particle.getFinishX()) && (particle.getStartY() == particle.getFinishY())) {
            return;
        }

        // tween type 3: position only
        Tween.to(viewContainer, 3, particle.getTime())
                .ease(Quad.IN)
                .target(particle.getFinishX(), particle.getFinishY())
                .setCallback((type, source) -> {
                    processEventForParticle(type, particle);
                    Log.e("TweenCallback", viewContainer.getX() + " : " + viewContainer.getY());
                })
                .start(tweenManager);
    }

    /**
     * Needs both rotation and movement; otherwise nothing is set, not even the start position. The
     * tween waits 1 second, then runs over getTime seconds with cubic ease-in.
     */
    private void addMoveAndRotateTo(final ImageViewContainer viewContainer, final Particle particle) {
        if (!particle.isRotating()) {
            return;
        }

        if (!particle.isMoving()) {
            return;
        }

        viewContainer.setXYandRotation(particle.getStartX(), particle.getStartY(), particle.getStartDegree());

        Tween.to(viewContainer, 1, particle.getTime())
                .ease(Cubic.IN)
                .target(particle.getFinishX(), particle.getFinishY(), particle.getFinishDegree())
                .delay(1)
                .setCallback((type, source) -> processEventForParticle(type, particle))
                .start(tweenManager);
    }

    /**
     * Runs inside tweenManager.update, which is posted to the UI thread, so the view removal and
     * list change happen there.
     */
    private void processEventForParticle(int type, Particle particle) {
        // event 8: tween completed
        if (8 == type) {
            removeView(particle.getImageView());
            particles.remove(particle);
            particle.callComplete();
        }
        else {
            Log.d("TweenCallback", "TweenCallback event " + type);
        }

    }

    /**
     * A fresh Thread and DrawRunnable are created on each start, which replaces the earlier
     * drawThread reference.
     */
    private void startAnimationThread() {
        if (isAnimationRunning) {
            return;
        }
        isAnimationRunning = true;
        drawThread = new Thread(new DrawRunnable());
        drawThread.start();
    }

    private void setAnimationFalse() {
        isAnimationRunning = false;
    }

    class DrawRunnable implements Runnable {
        /**
         * A value of -1 marks the first pass, which only records the time; the first update
         * happens on the second pass.
         */
        private long lastMillis = -1;

        @Override
        public void run() {
            while (isAnimationRunning) {
                if (lastMillis > 0) {
                    long currMillis = System.currentTimeMillis();
                    // Converts elapsed milliseconds to seconds, e.g. passes 17 ms apart give (17)
                    // / 1000 = 0.017f.
                    final float deltaTime = (float) (currMillis - lastMillis) / 1000f;
                    // The update and the callbacks it fires run on the UI thread; deltaTime is
                    // final so the lambda can capture it.
                    post(() -> tweenManager.update(deltaTime));
                    lastMillis = currMillis;
                }
                else {
                    lastMillis = System.currentTimeMillis();
                }

                try {
                    // Sleeping 16 ms gives roughly 60 updates a second; an interrupt is ignored
                    // and the loop keeps running until the flag clears.
                    Thread.sleep(16);
                } catch (InterruptedException e) {}
            }
        }
    }

    public boolean isParticlesAlive() {
        return !particles.isEmpty();
    }

    /**
     * After the flag clears, join blocks the caller until the loop finishes its current sleep and
     * exits.
     */
    public void pauseParticles() {
        setAnimationFalse();

        if (drawThread == null)
            return;

        try {
            drawThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * The new DrawRunnable starts with lastMillis at -1, so time spent paused is not passed to the
     * tweens as one large delta.
     */
    public void resumeParticles() {
        startAnimationThread();
    }

    public boolean isParticlesPaused() {
        return !isAnimationRunning;
    }

    /**
     * Keeps the bitmap for getBackgroundImage and renderCurrentFrame; null also removes the
     * background drawable.
     */
    public void setBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
        if (backgroundImage == null) {
            this.setBackgroundDrawable(null);
        } else {
            this.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundImage));
        }
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * When the argument is false, the stored background is removed for the capture and put back
     * afterwards. Children tagged with a Particle are hidden during the capture and made visible
     * again.
     */
    public Bitmap renderCurrentFrame(boolean excludeBG) {
        Bitmap bg = null;

        Bitmap render;
        if (!excludeBG) {
            bg = this.backgroundImage;
            this.setBackgroundImage(null);
        }

        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            // Only children whose tag is a Particle are hidden; any other child stays in the
            // capture.
            if (v.getTag() instanceof Particle) {
                v.setVisibility(View.INVISIBLE);
            }
        }

        render = loadBitmapFromView();
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v.getTag() instanceof Particle) {
                v.setVisibility(View.VISIBLE);
            }
        }

        // Non-null only when the background was removed above and a background bitmap had been
        // set.
        if (bg != null) {
            this.setBackgroundImage(bg);
        }

        return render;
    }

    /**
     * Returns null if bitmap creation or drawing throws, for example when the view is still 0 by 0
     * and createBitmap rejects the size.
     */
    public Bitmap loadBitmapFromView() {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
        } catch (Exception e) {
            Log.e(TAG, "loadBitmapFromView", e);
        }
        return bitmap;
    }

    public Bitmap renderCurrentFrame() {
        return renderCurrentFrame(false);
    }

    public void cleanParticles() {
        // Removes every tracked particle view and empties the list.
        synchronized(this) {
            for (Particle particle : particles) {
                removeView(particle.getImageView());
            }
            particles.clear();
        }
    }
}
