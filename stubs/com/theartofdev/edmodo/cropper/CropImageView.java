// Stands for CropImageView of the Android Image Cropper library: a working replacement, an ImageView
// that shows the image with a crop window (the whole image until the user drags a new one).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum RequestSizeOptions {
        /** Scales the crop down, keeping its aspect ratio, until it fits the requested size. */
        RESIZE_INSIDE
    }

    private final Paint mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mWindow = new RectF();
    private Bitmap mBitmap;
    private float mStartX, mStartY;

    public CropImageView(Context context) {
        super(context);
        mWindowPaint.setStyle(Paint.Style.STROKE);
        mWindowPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mWindowPaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mWindow.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        super.setImageBitmap(bitmap);
    }

    /** A drag spans the crop window from where it starts to where it ends, in image pixels. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float x = Math.max(0, Math.min(mBitmap.getWidth(), point[0]));
        float y = Math.max(0, Math.min(mBitmap.getHeight(), point[1]));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartX = x;
            mStartY = y;
        } else if (Math.abs(x - mStartX) >= 1 && Math.abs(y - mStartY) >= 1) {
            mWindow.set(Math.min(mStartX, x), Math.min(mStartY, y), Math.max(mStartX, x), Math.max(mStartY, y));
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            RectF window = new RectF();
            getImageMatrix().mapRect(window, mWindow);
            canvas.drawRect(window, mWindowPaint);
        }
    }

    /** The part of the image inside the crop window, sized by the options (null: as it is). */
    Bitmap getCroppedImage(int reqWidth, int reqHeight, RequestSizeOptions options) {
        Rect r = new Rect();
        mWindow.round(r);
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
        if (options == RequestSizeOptions.RESIZE_INSIDE && reqWidth > 0 && reqHeight > 0
                && (cropped.getWidth() > reqWidth || cropped.getHeight() > reqHeight)) {
            float scale = Math.min(reqWidth / (float) cropped.getWidth(), reqHeight / (float) cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        return cropped;
    }
}
