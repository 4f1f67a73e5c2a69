/*
 * Declares two callbacks: traceChanged, which takes nothing, and editShape, which receives a
 * ShapeState.
 */
package com.alvovan.lib.newdrawing.creator;

import com.alvovan.lib.repository.model.ShapeState;

public interface TraceViewListener {
    void traceChanged();
    void editShape(ShapeState shapeState);
}
