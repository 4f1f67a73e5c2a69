/*
 * Abstract base for image views tied to a ShapeState, a top-left point and a scale from state
 * units to view pixels. Each view is placed by translating its image matrix to the position from
 * getXPosition and getYPosition, which subclasses may override. The default hit test is a
 * rectangle sized by the subclass's area width, height and coefficient.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;

public abstract class ShapeStateArea extends ImageView {

    private static final String TAG = ShapeStateArea.class.getSimpleName();

    protected ShapeState state;
    protected Point topLeft;
    protected float scale;

    public ShapeStateArea(Context context, ShapeState shapeState, @NonNull Point topLeft,
                          float scale) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        this.topLeft = topLeft;
        // Fields are assigned before updatePosition because it, and subclass position overrides,
        // read them.
        state = shapeState;
        this.scale = scale;
        updatePosition();
    }

    public void updatePosition() {
        Matrix matrix = getImageMatrix();
        matrix.setTranslate(getXPosition(), getYPosition());
        setImageMatrix(matrix);

        invalidate();
    }

    protected boolean isPointInShape(float x, float y) {
        float areaCoefficient = getAreaCoefficient();
        int areaWidth = getAreaWidth(), areaHeight = getAreaHeight();
        float xPosition = getXPosition(), yPosition = getYPosition();
        int translateX = 0, translateY = 0;
        if (state != null) {
            float[] value = state.getTranslate();
            // State translation is scaled to pixels and truncated: translate (10, 5) at scale 2
            // moves the box by (20, 10).
            translateX = (int) (value[0] * scale);
            translateY = (int) (value[1] * scale);
        }
        float sx = xPosition + translateX;
        float sy = yPosition + translateY;
        // With a coefficient other than 1, the box starts width/coefficient to the left and spans
        // width times coefficient: width 40 and coefficient 2 cover sx-20 to sx+60.
        sx -= areaCoefficient != 1 ? areaWidth / areaCoefficient : 0;
        sy -= areaCoefficient != 1 ? areaHeight / areaCoefficient : 0;
        boolean isx = sx <= x && x <= (sx + areaWidth * areaCoefficient);
        boolean isy = sy <= y && y <= (sy + areaHeight * areaCoefficient);
        return isx && isy;
    }

    public float getXPosition() {
        if (topLeft == null) {
            // A null point logs an error and places the view at 0 instead of throwing.
            Log.e(TAG, "reproduced NPE on topLeft need to debug");
            return 0;
        }
        return topLeft.getX();
    }

    protected abstract int getAreaWidth();

    protected abstract int getAreaHeight();

    public float getYPosition() {
        if (topLeft == null) {
            Log.e(TAG, "reproduced NPE on topLeft need to debug");
            return 0;
        }
        return topLeft.getY();
    }

    public void setXYPosition(float x, float y) {
        topLeft.setX(x);
        topLeft.setY(y);
        updatePosition();
    }

    public ShapeState getShapeState() {
        return state;
    }

    protected float getAreaCoefficient() {
        return 1;
    }

}
