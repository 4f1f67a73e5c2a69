/*
 * Text-input item for the creator that pairs its shape top with a done or edit button, chosen by
 * whether the shape's text-input setup is completed. When initTextInputView runs, it swaps the top
 * for a bordered text field of the same size. The top's delegate keeps the button positioned and,
 * on touch-up, asks the animator to animate it. The mutable state given to the constructor is
 * kept, returned by getShapeState and handed to the touch delegate. addAllViews must run before
 * removeAllViews, since only it records the parent that removal uses.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInputItem;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.views.AutoResizeEditText;

import it.alvovan.creator.R;

import java.util.ArrayList;

public class CreatorTextInputItem extends TextInputItem {

    private static final String TAG = "CreatorTextInputItem";

    public ShapeButton button;

    /**
     * Parent recorded by addAllViews and used by removeAllViews; it is null until the first
     * addAllViews.
     */
    private ViewGroup mParent;
    /**
     * Kept as the mutable type so the touch delegate receives it without a cast; getShapeState
     * returns this reference.
     */
    private MutableShapeState mShapeState;
    private ITouchDelegate mTouchDelegate;

    public void setTouchDelegate(ITouchDelegate touchDelegate) {
        this.mTouchDelegate = touchDelegate;
    }

    @Override
    public ShapeState getShapeState() {
        return mShapeState;
    }

    public interface ITouchDelegate {
        void onTouch(MutableShapeState shapeState);
    }

    public CreatorTextInputItem(Context context, MutableShapeState shapeState, float scale,
                                View.OnClickListener listener, CreatorSoundboardItem.ButtonAnimator animator) {
        super(context, shapeState, scale);

        this.mShapeState = shapeState;

        // Completed shapes get a done button, others an edit button; both kinds send clicks to the
        // same listener.
        if (shapeState.getShape().isCompletedForTextInput()) {
            button = ShapeButton.createDoneButton(context, shapeState, shapeState.getTopRightPoint(), listener, scale);
        } else {
            button = ShapeButton.createEditButton(context, shapeState, shapeState.getTopRightPoint(), listener, scale);
        }

        mTop.setAlpha(1f);
        // Every move of the top repositions the button, and lifting a finger off the top triggers
        // the button animation.
        mTop.delegate = new ShapeTop.ShapeTopDelegate() {
            @Override
            public void shapeTopUpdatePosition(ShapeTop shapeTop) {
                button.updatePosition();
            }

            @Override
            public void shapeTopTouchUp(ShapeTop shapeTop) {
                animator.runButtonAnimation(button);
            }
        };
    }

    @Override
    public void setTextAnswer(ShapeState shapeState) {
        // Does nothing if the field is not built yet or no answer is stored; otherwise only the
        // first answer is shown, e.g. answers ["cat", "kitten"] show "cat".
        if (mInputView == null || shapeState == null) return;
        final ArrayList<String> answers = shapeState.getShape().getTextInputAnswers();
        if (answers == null || answers.isEmpty()) return;
        mInputView.setText(answers.get(0));
    }

    @Override
    public void initTextInputView(ViewGroup parent) {
        // The bitmap size gives the text box its exact pixel size, so without it no field is built
        // and mInputView keeps its previous value.
        if (mTop == null || mTop.getShapeState() == null || mTop.getShapeState().getShapeBitmap() == null) {
            Log.e(TAG, "null mTop or getShapeState or getShapeBitmap");
            return;
        }

        int width = mTop.getShapeState().getShapeBitmap().getWidth();
        int height = mTop.getShapeState().getShapeBitmap().getHeight();
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(width, height);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A 5 dp margin, converted to pixels, insets the edit text inside the container on every
        // side; the same amount pads its left edge.
        int padding = (int) AppUtils.convertDpToPixel(5, parent.getContext().getResources());
        containerParams.setMargins(padding, padding, padding, padding);
        containerParams.gravity = Gravity.CENTER;

        mTextContainer = new LinearLayout(mTop.getContext());
        mInputView = new AutoResizeEditText(parent.getContext());
        mInputView.setSingleLine();
        mInputView.setTextColor(Color.BLACK);
        mInputView.setInputType(InputType.TYPE_NULL);
        mInputView.setGravity(Gravity.CENTER);
        // The container starts transparent and fades in over 500 ms below while the shape top is
        // hidden, so the field takes the shape's place.
        mTextContainer.setAlpha(0f);
        mInputView.setPadding(padding, 0, 0, 0);
        mInputView.setImeActionLabel(mInputView.getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
        parent.addView(mTextContainer, textParams);

        mTextContainer.addView(mInputView, containerParams);
        mInputView.setBackgroundColor(Color.TRANSPARENT);
        mTextContainer.setBackgroundResource(R.drawable.textfield_bg_wh);
        // The box sits at the top's original position with the bitmap's size.
        mTextContainer.setX(mTop.getOriginalXPosition());
        mTextContainer.setY(mTop.getOriginalYPosition());
        mTextContainer.animate().alpha(1f).setDuration(500).start();
        mTop.setVisibility(View.GONE);
        mTextContainer.bringToFront();
        // Filled after the views are attached, from the top's state rather than mShapeState.
        setTextAnswer(mTop.getShapeState());

        // keep the parent from intercepting touch events inside the EditText
        mInputView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // On each press the touch delegate, if set, is told which shape was touched;
                // actions other than down and up leave the interception flag as it is.
                if (mTouchDelegate != null) {
                    mTouchDelegate.onTouch(mShapeState);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // return false so the EditText still handles the event
            return false;
        });
    }

    public ShapeButton getButton() {
        return button;
    }

    @Override
    public void removeAllViews() {
        // Unlike the other creator items, this does not call the base removal; it removes exactly
        // these three views from the parent recorded by addAllViews.
        mParent.removeView(mTop);
        mParent.removeView(mTextContainer);
        mParent.removeView(button);
    }

    @Override
    public void addAllViews(ViewGroup parent) {
        super.addAllViews(parent);
        // Recorded so removeAllViews can later detach the top, text container and button from the
        // same parent.
        this.mParent = parent;
        this.mParent.addView(button);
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
