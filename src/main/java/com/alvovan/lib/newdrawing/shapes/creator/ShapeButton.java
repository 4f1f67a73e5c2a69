/*
 * Image button drawn from a drawable resource on a shape-state area, used as an add, edit or done
 * control beside a shape. The icon is shown with a matrix scale type, and updatePosition
 * translates that matrix to the anchor point plus the shape's scaled translation. The touch
 * listener counts a touch as a hit only inside the area test and fires the click listener on
 * release inside it. Factory methods pick the drawable, and the constructor stays private.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.ImageUtils;

import it.alvovan.creator.R;

public class ShapeButton extends ShapeStateArea {

    private int width;
    private int height;

    //create simple button without a shape state
    private ShapeButton(Context context) {
        this(context, null, 0, new Point(), null, 1f);
    }

    private ShapeButton(Context context, ShapeState shapeState, int resourceId, @NonNull Point topLeft, final View.OnClickListener onClickListener, float scale) {
        super(context, shapeState, topLeft, scale);

        setScaleType(ImageView.ScaleType.MATRIX);

        Bitmap bitmap = ImageUtils.decodeResource(context.getResources(), resourceId);

        // The stored bitmap size is what getAreaWidth and getAreaHeight report to the base area.
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        setImageBitmap(bitmap);

        // Kept here so getMutableShapeState can return the state that was passed in.
        mutableState = shapeState;

        setOnTouchListener((view, event) -> {
            // Returning the hit result consumes touches inside the area and lets outside touches
            // reach views below; a press that starts inside and is released outside fires nothing.
            boolean isTouched = isPointInShape(event.getX(), event.getY());
            if (isTouched && event.getAction() == MotionEvent.ACTION_UP && onClickListener != null) {
                onClickListener.onClick(ShapeButton.this);
            }
            return isTouched;
        });
    }

    private ShapeState mutableState;

    @Override
    protected float getAreaCoefficient() {
        return 2f;
    }

    @Override
    protected int getAreaHeight() {
        return height;
    }

    @Override
    protected int getAreaWidth() {
        return width;
    }

    public static ShapeButton createAddButton(Context context, ShapeState shapeState, Point topLeft, final View.OnClickListener onClickListener, float scale) {
        return new ShapeButton(context, shapeState, R.drawable.shape_view_add, topLeft, onClickListener, scale);
    }

    public static ShapeButton createEditButton(Context context, ShapeState shapeState, Point topLeft, final View.OnClickListener onClickListener, float scale) {
        return new ShapeButton(context, shapeState, R.drawable.shape_view_edit, topLeft, onClickListener, scale);
    }

    public static ShapeButton createDoneButton(Context context, ShapeState shapeState, Point topLeft, final View.OnClickListener onClickListener, float scale) {
        return new ShapeButton(context, shapeState, R.drawable.shape_view_done, topLeft, onClickListener, scale);
    }

    public ShapeState getMutableShapeState() {
        return mutableState;
    }

    @Override
    public void updatePosition() {
        // Does nothing until both an anchor point and a state exist.
        if (topLeft == null || state == null) return;

        float midX = topLeft.getIntX();
        float midY = topLeft.getIntY();
        // For example, topLeft (100, 40), translate (10, -5) and scale 2 give a translation of
        // (120, 30).
        double correctionForCenterX = state.getTranslate()[0] * scale;
        double correctionForCenterY = state.getTranslate()[1] * scale;

        Matrix matrix = getImageMatrix();
        // Each sum is cast to int, which truncates toward zero, so 120.7 becomes 120.
        matrix.setTranslate((int) (midX + correctionForCenterX), (int) (midY + correctionForCenterY));
        setImageMatrix(matrix);
        // The matrix from getImageMatrix may be the view's own, so setImageMatrix may see no
        // change; the explicit invalidate makes the view redraw.
        invalidate();
    }
}
