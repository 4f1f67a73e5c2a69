/*
 * Wraps the activity's TraceView and swaps it with the grid of the shared ViewContainer; most
 * methods just forward to the TraceView. When a source view has been set with
 * setViewToAnimateFrom, showing or hiding first renders the current frame on a background thread
 * in RenderTask. A snapshot ImageView then animates between the source view's rectangle and the
 * trace view's bounds; without a source view the swap is instant. animateRect is computed only on
 * the show path and reused on the hide path, so an animated hide needs an animated show to have
 * run before it. rmAnimation and renderTask stay non-null while a transition runs, and
 * isResizeAnimationRunning reports that.
 */
package com.alvovan.lib.activities.gamecreator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvovan.lib.animation.ResizeMoveAnimation;
import com.alvovan.lib.newdrawing.creator.TraceView;
import com.alvovan.lib.newdrawing.creator.TraceViewListener;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;

import it.alvovan.creator.R;

import java.util.List;

class TraceViewContainer {

    /**
     * Shared by fade-in, resize and fade-out, so an animated show takes 300 ms of fade-in, then
     * 300 ms of resize, then a further 400 ms delay before cleanup.
     */
    private static final int SCALE_ANIMATION_SPEED = 300;
    private static final String TAG = TraceViewContainer.class.getSimpleName();

    TraceView traceView;
    ResizeMoveAnimation rmAnimation;
    Animation fadeOutAnimation;
    ImageView animatingImageView;
    /**
     * Set when a transition starts and cleared only at its end; together with rmAnimation it marks
     * a transition in progress.
     */
    RenderTask renderTask;
    ViewContainer viewContainer;

    private RelativeLayout relativeLayout;
    /**
     * Source view's content rectangle in relativeLayout coordinates, written by
     * animateShowTraceView and read back by animateHideTraceView.
     */
    private Rect animateRect;
    private View viewToAnimateFrom;

    private GameCreatorActivity activity;
    private Animation fadeInAnimation;

    /**
     * setupTraceView looks views up with findViewById, so the activity's layout must already be
     * set before this runs.
     */
    TraceViewContainer(GameCreatorActivity activity, ViewContainer viewContainer) {
        this.activity = activity;
        this.viewContainer = viewContainer;
        setupTraceView();
    }

    /**
     * CHECK if better to move to viewcontainer
     */
    public void showTraceAfterFirstShape() {
        if(traceView != null) traceView.showTraceAfterFirstShape();
    }

    /**
     * Init view element to set the trace
     */
    private void setupTraceView() {
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        relativeLayout = (RelativeLayout) activity.findViewById(R.id.play_frame_layout);
        // Clipping keeps the snapshot image from drawing outside the play frame while it moves and
        // resizes.
        relativeLayout.setClipChildren(true);
        animatingImageView = (ImageView) activity.findViewById(R.id.trace_image_view);
        traceView = (TraceView) activity.findViewById(R.id.game_player_view);

        // The shape cast requires the TraceView to hand out MutableShapeState instances when it
        // asks for a shape to be edited.
        traceView.setTraceViewListener(new TraceViewListener() {
            @Override
            public void traceChanged() {
                viewContainer.sideLayoutContainer.setupTraceSublayout();
            }

            @Override
            public void editShape(ShapeState shapeState) {
                activity.showEditShapePopover((MutableShapeState) shapeState);
            }
        });
    }

    void setTextInputAnswer(ShapeState shapeState) {
        if (shapeState == null) {
            return;
        }

        traceView.setTextAnswer(shapeState);
        MutableShape shape = (MutableShape) shapeState.getShape();
        // After the answer text is set, the owning shape goes through shapeChanged so the trace
        // view is told of the change.
        shapeChanged(shape);
    }

    void processShapesFrom(MutableActivityType currentActivity, boolean setLifetimeImage) {
        traceView.processShapesFrom(currentActivity, setLifetimeImage);
    }

    void startTraceAnimation() {
        traceView.startAnimation();
    }

    void disableTrace() {
        traceView.setEnabled(false);
    }

    void enableTrace() {
        traceView.setEnabled(true);
    }

    void setTraceImageIfNeeded() {
        // An existing background is kept; a new one is sized from the trace view's current width
        // and height, which are 0 before layout.
        if (this.traceView.getBackgroundImage() != null) return;
        traceView.setBackgroundImage(activity.getBitmapFor(traceView.getWidth(),
                traceView.getHeight()));
    }

    void setShapePoints(List<Point> points) {
        traceView.setShapePoints(points);
    }

    boolean isTraceAnimating() {
        return traceView.isAnimating();
    }

    boolean hasTracedShape() {
        return traceView.hasShape();
    }

    Pair<List<Point>, Bitmap> getTraceResult() {
        List<Point> shapePoints = traceView.getShapePoints();
        Bitmap shapeImage = traceView.getShapeImage();
        return new Pair<List<Point>, Bitmap>(shapePoints, shapeImage);
    }

    void shapeChanged(MutableShape shape) {
        traceView.shapeChanged(shape);
    }

    void cleanTraceShape() {
        traceView.cleanShape();
    }


    /**
     * Show trace ( a big transparent canvas for the player to draw something - or for creator to see how it will appear)
     * This Method is closely coupled with {@link ViewContainer}
     */
    void showTraceView() {
        // The animation is cancelled before the visibility check, so an already visible trace
        // still stops animating.
        traceView.cancelAnimation();
        if (traceView.getVisibility() == View.VISIBLE)
            return;
        setShapePoints(null);
        traceView.setDrawDim(activity.shouldDrawDim());
        // true selects the show path in RenderTask; the thread-pool executor lets the render run
        // alongside other AsyncTasks instead of queuing serially.
        if (viewToAnimateFrom != null) {
            renderTask = new RenderTask();
            renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

        } else {
            // No source view means no animation: the trace appears and the grid hides at once.
            traceView.setVisibility(View.VISIBLE);
            viewContainer.hideGridView();
        }
    }

    private void animateShowTraceView(Bitmap bitmap) {
        // we need fix the position of the image view to match the view it came from
        int[] viewToAnimateFromLocation = new int[2];
        int[] relativeLayoutLocation = new int[2];
        viewToAnimateFrom.getLocationOnScreen(viewToAnimateFromLocation);
        relativeLayout.getLocationOnScreen(relativeLayoutLocation);
        int viewPaddingLeft = viewToAnimateFrom.getPaddingLeft();
        int viewPaddingTop = viewToAnimateFrom.getPaddingTop();
        int viewPaddingRight = viewToAnimateFrom.getPaddingRight();
        int viewPaddingBottom = viewToAnimateFrom.getPaddingBottom();
        // Offsets are relative to relativeLayout and skip the source's left and top padding.
        // Example: source at screen (300, 500), layout at (100, 200), padding 8 and width 120 give
        // left 208, top 308 and right 312.
        int left = viewToAnimateFromLocation[0] - relativeLayoutLocation[0] + viewPaddingLeft;
        int top = viewToAnimateFromLocation[1] - relativeLayoutLocation[1] + viewPaddingTop;

        animateRect = new Rect(left, top, left + viewToAnimateFrom.getWidth() - viewPaddingLeft - viewPaddingRight
                , top + viewToAnimateFrom.getHeight() - viewPaddingTop - viewPaddingBottom);

        // Margins and size place the snapshot exactly over the source's content area before it
        // starts moving.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)animatingImageView.getLayoutParams();
        layoutParams.leftMargin = animateRect.left;
        layoutParams.topMargin = animateRect.top;
        // Width and height count both edges, so left 208 and right 312 give 105.
        layoutParams.width = animateRect.right - animateRect.left + 1;
        layoutParams.height = animateRect.bottom - animateRect.top + 1;
        animatingImageView.setImageBitmap(bitmap);

        // The hide path passes the same two rectangles in the opposite order.
        rmAnimation = new ResizeMoveAnimation(animatingImageView,
                traceView.getLeft(), traceView.getTop(),
                traceView.getRight(), traceView.getBottom(),
                animateRect.left, animateRect.top, animateRect.right, animateRect.bottom);

        rmAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The trace becomes visible when the resize ends, and the snapshot stays on top
                // for another 400 ms. Only then is the snapshot hidden, the grid hidden and both
                // marker fields cleared.
                traceView.setVisibility(View.VISIBLE);
                final Handler handler = new Handler();

                final Runnable mLongPressed = () -> {
                    animatingImageView.setVisibility(View.INVISIBLE);
                    viewContainer.hideGridView();
                    rmAnimation = null;
                    renderTask = null;
                };

                handler.postDelayed(mLongPressed, 400);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rmAnimation.setDuration(SCALE_ANIMATION_SPEED); // in ms
        rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // Show order: the snapshot first fades in at the source rectangle, then the resize starts
        // when the fade-in ends.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animatingImageView.setVisibility(View.VISIBLE);
                animatingImageView.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatingImageView.startAnimation(rmAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeInAnimation.setDuration(SCALE_ANIMATION_SPEED); // in ms
        fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animatingImageView.startAnimation(fadeInAnimation);
    }


    /**
     * Hide trace ( a big transparent canvas for the player to draw something - or for creator to see how it will appear)
     * This Method is closely coupled with {@link ViewContainer}
     */
    void hideTraceView() {
        // Unlike showTraceView, the visibility check comes first, so an already hidden trace keeps
        // any running animation.
        if (traceView.getVisibility() == View.INVISIBLE)
            return;
        traceView.cancelAnimation();
        setShapePoints(null);
        // The grid is refreshed before either path shows it again.
        viewContainer.updateGrid();
        if (viewToAnimateFrom != null) {
            renderTask = new RenderTask();
            renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        } else {
            viewContainer.showGridView();
            traceView.setVisibility(View.INVISIBLE);
            // Clearing the background makes setTraceImageIfNeeded fetch a fresh one on the next
            // show.
            traceView.setBackgroundImage(null);
        }
    }

    private void animateHideTraceView(Bitmap bitmap) {
        // The snapshot starts at the trace view's bounds and shrinks toward animateRect.
        animatingImageView.setImageBitmap(bitmap);

        rmAnimation = new ResizeMoveAnimation(animatingImageView,
                animateRect.left, animateRect.top, animateRect.right, animateRect.bottom,
                traceView.getLeft(), traceView.getTop(), traceView.getRight(), traceView.getBottom());
        rmAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The grid is shown at the resize start. The trace is hidden 10 ms later via a
                // handler, by which time the snapshot has been brought to the front over it.
                viewContainer.showGridView();
                animatingImageView.setVisibility(View.VISIBLE);
                animatingImageView.bringToFront();
                final Handler handler = new Handler();
                final Runnable mLongPressed = () -> traceView.setVisibility(View.INVISIBLE);
                handler.postDelayed(mLongPressed, 10);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out runs after the marker fields are cleared, so during it only the
                // fadeOut check in isResizeAnimationRunning reports activity. At its end the
                // snapshot's bitmap is released.
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        //ignore
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingImageView.setVisibility(View.INVISIBLE);
                        animatingImageView.setImageBitmap(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        //ignore
                    }
                });
                fadeOutAnimation.setDuration(SCALE_ANIMATION_SPEED); // in ms
                fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                animatingImageView.startAnimation(fadeOutAnimation);
                traceView.setBackgroundImage(null);
                rmAnimation = null;
                renderTask = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rmAnimation.setDuration(SCALE_ANIMATION_SPEED); // in ms
        rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animatingImageView.startAnimation(rmAnimation);
    }

    boolean isResizeAnimationRunning() {
        // hasStarted && !hasEnded means an animation that was never started counts as not running.
        boolean fadeIn = fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded();
        boolean fadeOut = fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded();
        // A transition counts as running from RenderTask creation until its end callback clears
        // both fields.
        boolean resize = rmAnimation != null || renderTask != null;
        return fadeIn || fadeOut || resize;
    }

    public void setViewToAnimateFrom(View viewToAnimateFrom) {
        this.viewToAnimateFrom = viewToAnimateFrom;
    }

    /**
     * Returns the trace view's window position as an [x, y] pair together with its path scale.
     */
    public Pair<int[], Float> getPresentationData() {
        int[] viewLocation = new int[2];
        traceView.getLocationInWindow(viewLocation);
        Float viewScale = traceView.getPathScale();
        return new Pair<>(viewLocation, viewScale);
    }

    /**
     * Takes a single flag: true runs the show animation and false the hide animation with the
     * rendered frame.
     */
    class RenderTask extends AsyncTask<Boolean, Void, Bitmap> {

        int visibility = View.VISIBLE;
        boolean shouldShow = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The original visibility is saved here and restored in onPostExecute, so the trace is
            // VISIBLE only while the frame is rendered.
            visibility = traceView.getVisibility();
            traceView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Boolean... params) {
            // With no argument shouldShow stays false and the hide path is taken.
            if (params.length > 0) shouldShow = params[0];
            // Runs on a background thread; the returned bitmap becomes the snapshot image.
            return traceView.renderCurrentFrame(true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            traceView.setVisibility(visibility);
            if (shouldShow) animateShowTraceView(bitmap);
            else {
                animateHideTraceView(bitmap);
                // On the hide path, shapes are reprocessed with a null activity after the hide
                // animation has been started.
                traceView.processShapesFrom(null, true);
            }
        }
    }
}
