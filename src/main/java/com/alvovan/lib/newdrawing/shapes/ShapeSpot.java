/*
 * Shows the state's spot bitmap at the state's top-left point and hit-tests touches against the
 * state's background in raw, unscaled view coordinates.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.view.MotionEvent;

import com.alvovan.lib.repository.model.ShapeState;

public class ShapeSpot extends ShapeStateArea {

    ShapeSpot(Context context) {
        this(context, null, 1);
    }

    public ShapeSpot(Context context, ShapeState shapeState, float scale) {
        super(context, shapeState, shapeState.getTopLeftPoint(), scale);
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(state.getShapeSpotBitmap());

        setOnTouchListener((v, event) -> {
            float x = event.getX();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Returning false on a down outside the background declines the gesture so it can
                // reach views beneath; once a gesture is accepted, every later event is consumed.
                return isPointInShape(x, y);
            }
            return true;
        });

    }

    @Override
    public float getXPosition() {
        return super.getXPosition();
    }

    @Override
    public float getYPosition() {
        return super.getYPosition();
    }

    @Override
    public boolean isPointInShape(float x, float y) {
        // Coordinates are truncated to whole pixels, and the zero area size plays no part in this
        // test.
        return state.backgroundContainsPoint((int) x, (int) y);
    }

    @Override
    protected int getAreaHeight() {
        return 0;
    }

    @Override
    protected int getAreaWidth() {
        return 0;
    }
}
