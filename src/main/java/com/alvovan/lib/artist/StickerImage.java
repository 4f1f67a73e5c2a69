package com.alvovan.lib.artist;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alvovan.lib.R;

/**
 * A sticker of the artist screen. Its type (ServerParams.STICKER_*) says where it goes: 0 is a
 * sticker the user moves, scales and rotates on the StickerLayout, 1 the background and 3 the
 * foreground of the ArtistView. Its picture may arrive later (setImageBitmap), which is reported to
 * the OnImageChangeListener. A text sticker shows its text as a picture; a tap on it opens an editor
 * for the text and its font.
 */
public class StickerImage extends AppCompatImageView {

    public interface OnImageChangeListener {
        void onImageChange(ImageView image);
    }

    private static final float TEXT_SIZE = 64f;

    private final int mStickerType;
    private OnImageChangeListener mOnImageChangeListener;
    private String mText;
    private Typeface mTypeface = Typeface.DEFAULT;
    private boolean mPlaced;

    private final Matrix mMatrix = new Matrix();
    private final Matrix mStartMatrix = new Matrix();
    private float mStartX, mStartY, mStartDistance, mStartAngle;
    private boolean mPinching, mMoved;

    public StickerImage(Context context, int stickerType) {
        super(context);
        mStickerType = stickerType;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScaleType(ScaleType.MATRIX);
        // Until the picture arrives the sticker shows nothing, but has a drawable to measure.
        setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * A regular sticker showing the given text.
     */
    public StickerImage(Context context, String text) {
        this(context, 0);
        setText(text, Typeface.DEFAULT);
    }

    public int getStickerType() {
        return mStickerType;
    }

    public void setOnImageChangeListener(OnImageChangeListener onImageChangeListener) {
        mOnImageChangeListener = onImageChangeListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The placeholder set by the constructor is no picture yet.
        if (drawable instanceof ColorDrawable) return;
        mPlaced = false;
        placeInMiddle();
        if (mOnImageChangeListener != null) {
            mOnImageChangeListener.onImageChange(this);
        }
    }

    private void setText(String text, Typeface typeface) {
        mText = text;
        mTypeface = typeface;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setTypeface(typeface);
        paint.setColor(Color.BLACK);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int padding = (int) (TEXT_SIZE / 4);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width() + 2 * padding),
                Math.max(1, bounds.height() + 2 * padding), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, padding - bounds.left, padding - bounds.top, paint);
        // A changed text keeps the place, size and angle the user gave the sticker.
        Matrix matrix = new Matrix(mMatrix);
        boolean placed = mPlaced;
        setImageBitmap(bitmap);
        if (placed) {
            mMatrix.set(matrix);
            mPlaced = true;
            setImageMatrix(mMatrix);
        }
    }

    /**
     * Puts the picture in the middle of the view, at most half as large as the view.
     */
    private void placeInMiddle() {
        Drawable drawable = getDrawable();
        if (mPlaced || getScaleType() != ScaleType.MATRIX || drawable == null || getWidth() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.min(1f, 0.5f * Math.min(getWidth() / (float) drawable.getIntrinsicWidth(),
                getHeight() / (float) drawable.getIntrinsicHeight()));
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(mMatrix);
        mPlaced = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeInMiddle();
    }

    /**
     * Where the picture is on the screen, in the coordinates of the sticker's parent.
     */
    public RectF getmRectF() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, Math.max(0, drawable.getIntrinsicWidth()), Math.max(0, drawable.getIntrinsicHeight()));
        getImageMatrix().mapRect(rect);
        rect.offset(getLeft(), getTop());
        return rect;
    }

    /**
     * Gets the gestures that StickerLayout hands on: one finger moves the sticker, two scale and
     * rotate it. The sticker is focusable in touch mode while a gesture runs on it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setFocusableInTouchMode(true);
                mMoved = false;
                startGesture(event, -1);
                if (getParent() instanceof StickerLayout) {
                    // The touched sticker goes on top, and first in line for the next touch.
                    StickerLayout layout = (StickerLayout) getParent();
                    bringToFront();
                    layout.removeImageFromList(this);
                    layout.addImageToList(this);
                    layout.imagePositon(this);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                startGesture(event, -1);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                startGesture(event, event.getActionIndex());
                return true;
            case MotionEvent.ACTION_MOVE:
                mMatrix.set(mStartMatrix);
                if (mPinching && event.getPointerCount() > 1) {
                    float scale = distance(event) / mStartDistance;
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    mMatrix.postScale(scale, scale, mStartX, mStartY);
                    mMatrix.postRotate(angle(event) - mStartAngle, mStartX, mStartY);
                    mMatrix.postTranslate(midX - mStartX, midY - mStartY);
                    mMoved = true;
                } else {
                    float dx = event.getX() - mStartX;
                    float dy = event.getY() - mStartY;
                    mMatrix.postTranslate(dx, dy);
                    mMoved |= Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                }
                setImageMatrix(mMatrix);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setFocusableInTouchMode(false);
                mPinching = false;
                if (!mMoved && mText != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    editText();
                }
                return true;
        }
        return false;
    }

    /**
     * Starts the gesture again from the fingers now down, leaving out the one at skipIndex.
     */
    private void startGesture(MotionEvent event, int skipIndex) {
        mStartMatrix.set(mMatrix);
        int first = skipIndex == 0 ? 1 : 0;
        mPinching = event.getPointerCount() - (skipIndex >= 0 ? 1 : 0) > 1;
        if (mPinching) {
            mStartDistance = Math.max(1f, distance(event));
            mStartAngle = angle(event);
            mStartX = (event.getX(0) + event.getX(1)) / 2;
            mStartY = (event.getY(0) + event.getY(1)) / 2;
        } else {
            mStartX = event.getX(first);
            mStartY = event.getY(first);
        }
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * Lets the user type a new text and pick its font.
     */
    private void editText() {
        Context context = getContext();
        final EditText editText = new EditText(context);
        editText.setText(mText);
        final Spinner fonts = new Spinner(context);
        FontListAdapter adapter = new FontListAdapter(context, mText);
        fonts.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(mTypeface)) {
                fonts.setSelection(i);
            }
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(fonts);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    String text = editText.getText().toString();
                    if (!text.trim().isEmpty()) {
                        setText(text, (Typeface) fonts.getSelectedItem());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
