/*
 * Shape top kept fully transparent, with no touch listener of its own.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;

import com.alvovan.lib.repository.model.ShapeState;

public class SoundboardShapeTop extends ShapeTop {

    public SoundboardShapeTop(Context context, ShapeState shapeState, float scale) {
        super(context, shapeState, scale);
        setAlpha(0f);
    }

    @Override
    protected OnTouchListener getOnTouchListener() {
        // Passing null to setOnTouchListener in ShapeTop's constructor leaves the view without a
        // listener.
        return null;
    }


    @Override
    public int getAdditionalSize() {
        return 0;
    }
}
