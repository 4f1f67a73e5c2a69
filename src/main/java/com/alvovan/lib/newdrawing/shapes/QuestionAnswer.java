/*
 * Shows an answer bitmap in an image view placed by translating its image matrix rather than by
 * layout, with an optional path drawn over it. The bitmap is kept from construction but only
 * displayed after setBitmap. clearRightAnswer hides it, while getBitmap, getPx and getPy still
 * read the kept bitmap.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

public class QuestionAnswer extends AppCompatImageView {
    protected Paint mPathPaint;
    private Bitmap image = null;
    private Path mDrawingPath;
    protected Point topLeft;
    /**
     * Boxed, so it reads null until setAnswered is first called.
     */
    private Boolean answered;

    public QuestionAnswer(Context context, Bitmap rightAnswer, Point topLeft) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        image = rightAnswer;

        int shadowWidth = (int) GraphicsHelper.getShadowWidth();
        this.topLeft = topLeft;
        // Shifts the caller's Point in place, up and left by the truncated shadow width: with
        // width 4.7, a point (100, 50) becomes (96, 46).
        this.topLeft.setX(this.topLeft.getX() - shadowWidth);
        this.topLeft.setY(this.topLeft.getY() - shadowWidth);

        updatePosition();
        // Lets onDraw run so the path overlay is painted.
        setWillNotDraw(false);
    }

    QuestionAnswer(Context context) {
        this(context, null, null);
    }

    public void setBitmap() {
        setImageBitmap(image);
    }

    protected void updatePosition() {
        Matrix matrix = getImageMatrix();
        // setTranslate replaces the whole matrix, so the image is drawn unscaled with its top-left
        // at the position.
        matrix.setTranslate(getXPosition(), getYPosition());
        setImageMatrix(matrix);

        invalidate();
    }

    public float getXPosition() {
        return topLeft.getX();
    }

    public float getYPosition() {
        return topLeft.getY();
    }

    public void setXYPosition(float x, float y) {
        topLeft.setX(x);
        topLeft.setY(y);

        updatePosition();
    }

    public int getPx() {
        // Half the width by integer division, so a 101-pixel bitmap gives 50; a bitmap must have
        // been passed at construction.
        return image.getWidth() / 2;
    }

    public int getPy() {
        return image.getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawingPath != null) {
            canvas.drawPath(mDrawingPath, mPathPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void clearRightAnswer() {
        setImageDrawable(null);
    }

    public Boolean getAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public Bitmap getBitmap() {
        return image;
    }
}
