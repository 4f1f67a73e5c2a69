/*
 * Shows a shape's bitmap at its top-left point, offset by the state's translation times scale, and
 * maps dragged pixel positions back into that translation. The default touch listener claims a
 * gesture only when the down lands inside the shape, as tested by the state. It reports each up or
 * other action to the delegate. Subclasses can replace the listener and add a vertical offset
 * through getAdditionalSize.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.alvovan.lib.repository.model.ShapeState;

public class ShapeTop extends ShapeStateArea {

    public interface ShapeTopDelegate {
        void shapeTopTouchUp(ShapeTop shape);

        void shapeTopUpdatePosition(ShapeTop shape);
    }

    /**
     * Null by default, so the position update made during construction reaches no delegate.
     */
    public ShapeTopDelegate delegate;

    ShapeTop(Context context) {
        this(context, null, 1);
    }

    public ShapeTop(Context context, ShapeState shapeState, float scale) {
        super(context, shapeState, shapeState.getTopLeftPoint(), scale);
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(shapeState.getShapeBitmap());
        // The overridable listener is fetched during construction, so a subclass override must not
        // depend on fields the subclass sets in its own constructor.
        setOnTouchListener(getOnTouchListener());
    }

    protected OnTouchListener getOnTouchListener() {
        return (v, event) -> {
            if (!isEnabled()) {
                return false;
            }
            boolean containsPoint = isPointInShape(event.getX(), event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (!containsPoint) {
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                default:
                    if (delegate != null) {
                        delegate.shapeTopTouchUp(this);
                    }
                    return true;
            }
        };
    }

    @Override
    public boolean isPointInShape(float x, float y) {
        return state.containsPoint((int) x, (int) y, scale);
    }

    @Override
    public void updatePosition() {
        // Positions are truncated to whole pixels: topLeft x 100 with translate 12.3 at scale 2
        // gives 124.6, then 124.
        int translateX = (int) getXPosition(), translateY = (int) getYPosition();
        Matrix matrix = getImageMatrix();
        matrix.setTranslate(translateX, translateY);
        setImageMatrix(matrix);
        invalidate();

        if (delegate != null) {
            delegate.shapeTopUpdatePosition(this);
        }
    }

    @Override
    public float getXPosition() {
        return topLeft.getIntX() + state.getTranslate()[0] * scale;
    }

    @Override
    public float getYPosition() {
        return topLeft.getIntY() + getAdditionalSize() + state.getTranslate()[1] * scale;
    }

    @Override
    public void setXYPosition(float x, float y) {
        float originalX = (float) topLeft.getIntX(), originalY = (float) (
                topLeft.getIntY() + getAdditionalSize());
        // Stores the offset from the unmoved position in state units: x 160 with unmoved x 100 at
        // scale 2 gives 30.
        state.setTransform((x - originalX) / scale, (y - originalY) / scale);
        updatePosition();
    }

    @Override
    protected int getAreaWidth() {
        return 0;
    }

    @Override
    protected int getAreaHeight() {
        return 0;
    }

    public int getAdditionalSize() {
        return 0;
    }

    public float getOriginalXPosition() {
        // Reads the translate pair held by the state's shape rather than the state's current
        // translation.
        return (float) topLeft.getIntX() + (float) state.getShape().getTranslate().first * scale;
    }

    public float getOriginalYPosition() {
        return topLeft.getIntY() - getAdditionalSize() + (float) state.getShape()
                .getTranslate().second * scale;
    }
}
