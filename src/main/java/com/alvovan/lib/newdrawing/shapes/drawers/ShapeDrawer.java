package com.alvovan.lib.newdrawing.shapes.drawers;

import com.alvovan.lib.repository.model.ShapeState;

/**
 * A drawer for one shape of the page, built from that shape's state.
 */
public abstract class ShapeDrawer implements Drawer {

    private final ShapeState mShapeState;

    public ShapeDrawer(ShapeState shapeState) {
        mShapeState = shapeState;
    }

    public ShapeState getShapeState() {
        return mShapeState;
    }
}
