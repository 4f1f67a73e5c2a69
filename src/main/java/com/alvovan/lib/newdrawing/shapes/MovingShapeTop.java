/*
 * Turns a shape top into a draggable piece: the touch listener divides view coordinates by scale
 * and feeds them to the ShapeState, which tracks the drag. A drag must start with a down event
 * inside the shape, which records the touch-down point before any move is applied. When the drag
 * ends, the state reports whether the drop landed inside, and the listener, if set, hears about
 * each start and end.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.alvovan.lib.repository.model.ShapeState;

public class MovingShapeTop extends ShapeTop {

    private static final String TAG = MovingShapeTop.class.getSimpleName();

    /**
     * Null means no drag notifications; set by setMovingListener and cleared by
     * releaseMovingListener.
     */
    private MovingShapeTopListener movingListener;

    public interface MovingShapeTopListener {
        void topStartMoving(MovingShapeTop top);

        void topEndMoving(MovingShapeTop top, boolean isInside);
    }

    MovingShapeTop(Context context) {
        this(context, null, 1);
    }

    public MovingShapeTop(Context context, ShapeState state, float scale) {
        super(context, state, scale);
    }

    @Override
    protected View.OnTouchListener getOnTouchListener() {
        return (v, event) -> {
            if (!isEnabled()) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();

            boolean containsPoint = isPointInShape(x, y);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!containsPoint) {
                        return false;
                    }
                    // Stops an intercepting parent, such as a scrolling container, from taking
                    // over the gesture once the drag has begun.
                    iWantToKeepThisEventForMyself();
                    bringToFront();
                    // Asks the parent to lay out again so the child order set by bringToFront
                    // takes effect and the dragged piece draws above its siblings.
                    getParent().requestLayout();
                    // With scale 2, a touch at (100, 60) is stored as (50, 30).
                    state.setTouchDownPoint(x / scale, y / scale);

                    if (movingListener != null) {
                        movingListener.topStartMoving(MovingShapeTop.this);
                    }

                    updatePosition();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    state.touchMove(x / scale, y / scale);

                    updatePosition();
                    return true;
                case MotionEvent.ACTION_UP:
                // Up, cancel and any other action value all end the drag, so a cancelled gesture
                // still reports its end to the listener.
                default:
                    boolean isInside = state.endTouch();
                    if (movingListener != null) {
                        movingListener.topEndMoving(MovingShapeTop.this, isInside);
                    }

                    updatePosition();
                    return true;
            }
        };
    }

    private void iWantToKeepThisEventForMyself() {
        ViewParent viewParent = getParent();
        if (viewParent != null) {
            viewParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public void setMovingListener(MovingShapeTopListener movingListener) {
        this.movingListener = movingListener;
    }

    public void releaseMovingListener() {
        this.movingListener = null;
    }
}
