/*
 * Soundboard item for the creator that shows its shape top fully opaque and pairs it with a button
 * at the top-right point. The button is a done button when the shape is completed for the
 * soundboard and an edit button otherwise. Clicking the top passes the button to the supplied
 * animator, while the button's own clicks go to the supplied listener.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.newdrawing.shapes.drawers.SoundboardItem;
import com.alvovan.lib.repository.model.ShapeState;

public class CreatorSoundboardItem extends SoundboardItem {

    public ShapeButton button;

    public interface ButtonAnimator {
        void runButtonAnimation(ShapeStateArea button);
    }

    public CreatorSoundboardItem(Context context, ShapeState shapeState, float scale, View.OnClickListener listener, ButtonAnimator animator) {

        super(context, shapeState, scale);

        // The top is forced visible here and fully opaque below, whatever the base constructor
        // left it as.
        top.setVisibility(View.VISIBLE);

        if (shapeState.getShape().isCompletedForSoundboard()) {
            button = ShapeButton.createDoneButton(context, shapeState, shapeState.getTopRightPoint(), listener, scale);
        } else {
            button = ShapeButton.createEditButton(context, shapeState, shapeState.getTopRightPoint(), listener, scale);
        }

        top.setAlpha(1f);
        // A click on the shape itself does not act directly; it asks the animator to animate the
        // button.
        top.setOnClickListener(v -> animator.runButtonAnimation(button));
    }

    public ShapeButton getButton() {
        return button;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        // The button is detached only while it sits in a ViewGroup, so calling this before
        // addAllViews or twice does nothing to the button.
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
