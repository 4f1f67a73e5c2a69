/*
 * Single-line search field that paints a tinted search glass 40 px from its left edge and shows a
 * clear button as a compound drawable. The clear button shows only while the field is focused and
 * holds text; touching it clears the text and calls Listener.didClearText. The view is its own
 * touch, focus and text-change listener, and the overridden setters keep caller listeners aside so
 * they still get every event the clear button doesn't consume.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.TextWatcherAdapter;

public class SearchEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {

    public interface Listener {
        void didClearText();
    }

    public SearchEditText(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int h = bottom - top;
        setDrawingHeight(h);
    }

    /**
     * Places the icon's top at 75% of the height left over below it. Example: h 100, bitmap 48 px
     * scaled to 38, diff 62, top 46. Scale comes first, so the 40 px and 46 px offsets are in view
     * pixels.
     */
    private void setDrawingHeight(int h) {
        int searchHeight = (int) (searchBitmap.getHeight() * imgscale);
        int diff = h - searchHeight;
        int screenHeight = (int) (0.75f * diff);
        drawMatrix.reset();
        drawMatrix.setScale(imgscale, imgscale);
        drawMatrix.postTranslate(40, screenHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the text, so the icon sits on top of it.
        if (searchBitmap == null) return;
        canvas.drawBitmap(searchBitmap, drawMatrix, bmpaint);
    }

    public enum Location {
        /**
         * idx indexes getCompoundDrawables(), ordered left, top, right, bottom.
         */
        LEFT(0), RIGHT(2);

        Location(int idx) {
            this.idx = idx;
        }

        final int idx;
    }

    Matrix drawMatrix;
    Bitmap searchBitmap;
    Paint bmpaint;
	/**
	 * Used both for drawing the bitmap and for the scaled height in setDrawingHeight.
	 */
	float imgscale = 0.8f;
    Context mContext;
    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be set before init, which uses it to load the search icon.
        mContext = context;
        init();
    }

    private Drawable clearDrawable;
    private Listener listener;

    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    private void init() {
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setSingleLine(true);
        setBackgroundResource(R.drawable.search_edit_text_background);
        // Makes sure onDraw runs, since the icon is painted there.
        setWillNotDraw(false);

        searchBitmap = getBitmapFromVectorDrawable(R.drawable.ic_action_search);
        drawMatrix = new Matrix();
        drawMatrix.reset();
        // Initial matrix; onLayout replaces it with one positioned for the real height.
        drawMatrix.postScale(imgscale, imgscale);

        int clr = getResources().getColor(R.color.blueAlvoVan);
        bmpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_ATOP paints the colour over the icon's opaque pixels only, tinting it while keeping
        // its shape.
        bmpaint.setColorFilter(new PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_ATOP));


        // super setters are needed because this class's setters only store the caller's listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcherAdapter(this, this));
        initIcon();
        // Starts hidden; clearDrawable keeps the icon for when text appears.
        setClearIconVisible(false);
    }

    /**
     * Rasterizes a drawable at its intrinsic size; one without an intrinsic size (-1) makes
     * createBitmap throw. Below Lollipop it is wrapped and mutated through DrawableCompat first.
     */
    public Bitmap getBitmapFromVectorDrawable(int id) {
        Drawable drawable= ContextCompat.getDrawable(mContext, id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * If setCompoundDrawables runs during the superclass constructor, this is still null, since
     * field initializers run after super returns; initIcon and getDisplayedDrawable allow for
     * that.
     */
    private Location loc = Location.RIGHT;

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Kept to be chained from onTouch, not installed on the view.
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        focusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getDisplayedDrawable() != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Hit box runs from the icon's inner edge to the view edge, full height. Example with
            // RIGHT: width 600, right padding 20, icon 48 gives x 532 to 600.
            int left = loc == Location.LEFT ? 0 : getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth();
            int right = loc == Location.LEFT ? getPaddingLeft() + clearDrawable.getIntrinsicWidth() : getWidth();

            if (x >= left && x <= right && y >= 0 && y <= getBottom() - getTop()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) listener.didClearText();
                }
                // Every event in the box is consumed, so it never moves the cursor or reaches the
                // caller's listener; text clears only on finger up.
                return true;
            }
        }


        if (touchListener != null) return touchListener.onTouch(v, event);
        return false;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (hasFocus) setClearIconVisible(!TextUtils.isEmpty(getText()));
        else setClearIconVisible(false);

        if (focusChangeListener != null) focusChangeListener.onFocusChange(view, hasFocus);

    }

    @Override
    public void onTextChanged(EditText edit, String text) {
        // Changes while unfocused leave the icon hidden.
        if (isFocused()) setClearIconVisible(!TextUtils.isEmpty(text));
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right,
                                     final Drawable bottom) {
        // Re-reads the clear icon from the new drawables, so a caller can supply its own.
        super.setCompoundDrawables(left, top, right, bottom);
        initIcon();
    }

    private void initIcon() {
        // Takes the drawable in loc's slot, else the built-in one; bounds are set here because
        // setCompoundDrawables needs drawables that already have bounds.
        clearDrawable = null;
        if (loc != null) clearDrawable = getCompoundDrawables()[loc.idx];
        if (clearDrawable == null) clearDrawable = getResources().getDrawable(R.drawable.ic_search_x);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());

        // Raises the minimum height so the icon plus vertical padding always fits.
        final int minHeight = getPaddingTop() + clearDrawable.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < minHeight) {
            setMinimumHeight(minHeight);
        }
    }

    private Drawable getDisplayedDrawable() {
        // Non-null means the clear button is currently shown.
        return loc != null ? getCompoundDrawables()[loc.idx] : null;
    }



    protected void setClearIconVisible(boolean visible) {
        Drawable[] cd = getCompoundDrawables();
        Drawable displayed = getDisplayedDrawable();
        boolean wasVisible = (displayed != null);
        // Nothing changes when the state already matches. super.setCompoundDrawables is called
        // directly because the override would rerun initIcon and, after hiding, replace
        // clearDrawable with the built-in icon.
        if (visible != wasVisible) {
            Drawable x = visible ? clearDrawable : null;
            super.setCompoundDrawables(loc == Location.LEFT ? x : cd[0], cd[1], loc == Location.RIGHT ? x : cd[2], cd[3]);
        }
    }


}
