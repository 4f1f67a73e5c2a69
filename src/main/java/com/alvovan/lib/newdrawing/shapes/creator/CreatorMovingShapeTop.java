/*
 * A moving shape top that can carry a linked button area, so that raising the top in z-order also
 * raises that button above it. The button is assigned from outside after construction.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;

import com.alvovan.lib.newdrawing.shapes.MovingShapeTop;
import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;

public class CreatorMovingShapeTop extends MovingShapeTop {

    ShapeStateArea button;

    CreatorMovingShapeTop(Context context) {
        this(context, null, 1.0f);
    }

    CreatorMovingShapeTop(Context context, MutableShapeState state, float scale) {
        super(context, state, scale);
    }

    @Override
    public void bringToFront() {
        super.bringToFront();
        // Runs after the super call so the button ends above the top; it is skipped while no
        // button has been linked.
        if (button != null) button.bringToFront();
    }
}
