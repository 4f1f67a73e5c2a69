/*
 * Puzzle item for the creator that pairs its draggable shape top with a done button placed at the
 * shape's top-right point. The overridden top factory makes the top's position updates move the
 * button. The constructor then hands the button to the top, so raising the top also raises the
 * button. Adding and removing views keeps the button in the same parent as the item's other views.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvovan.lib.newdrawing.shapes.MovingShapeTop;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;

public class CreatorPuzzleItem extends PuzzleItem {

    private ShapeButton button;

    public CreatorPuzzleItem(Context context, MutableShapeState mutableShapeState, float scale,
                             View.OnClickListener onClickListener) {

        super(context, mutableShapeState, scale);
        // Puzzle items only ever get a done button; its clicks go straight to the given listener.
        button = ShapeButton.createDoneButton(
                context,
                mutableShapeState,
                mutableShapeState.getTopRightPoint(),
                onClickListener,
                scale
        );
        ((CreatorMovingShapeTop) getTop()).button = button;
    }

    @Override
    protected MovingShapeTop createShapeTop(Context context, ShapeState shapeState, float scale) {

        CreatorMovingShapeTop shapeTop = new CreatorMovingShapeTop(context, (MutableShapeState) shapeState, scale);
        // Each position change of the top repositions the button, reading the button field at that
        // moment; touch-up is ignored for puzzle items.
        shapeTop.delegate = new ShapeTop.ShapeTopDelegate() {
            @Override
            public void shapeTopUpdatePosition(ShapeTop shapeTop) {
                button.updatePosition();
            }

            @Override
            public void shapeTopTouchUp(ShapeTop shapeTop) {

            }
        };
        return shapeTop;
    }

    public ShapeButton getButton() {
        return button;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        // The button is detached only while it sits in a ViewGroup, so calling this before
        // addAllViews, or twice, leaves the button alone.
        if (button.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) button.getParent();
            parent.removeView(button);
        }
    }

    @Override
    public void addAllViews(ViewGroup parent) {
        super.addAllViews(parent);
        parent.addView(button);
        // Match-parent size gives the button the whole parent area, in which its image matrix
        // places the icon.
        button.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );
    }

    @Override
    public void bringAdditionToFront() {
        if (button == null) return;
        button.bringToFront();
    }
}
