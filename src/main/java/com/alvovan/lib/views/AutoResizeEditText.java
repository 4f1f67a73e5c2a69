/*
 * Shrinks the text size of an EditText in steps of 1 pixel until the text fits the padded content
 * area or reaches 8sp. resizeText runs on every text change, every size change and every
 * setTextSize call from outside. A setTextSize call from outside also records the new largest
 * size. The size that resizeText sets itself is flagged by mResizing, so it never becomes the
 * largest size.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText whose text shrinks, down to MIN_TEXT_SIZE_SP, so that what is typed fits the view.
 * The text size in force when the view is laid out first is the largest it grows back to.
 */
public class AutoResizeEditText extends EditText {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float mMaxTextSize;
    /**
     * True only while resizeText applies its own size. While it is true, setTextSize does not
     * reset mMaxTextSize and does not call resizeText again.
     */
    private boolean mResizing;

    public AutoResizeEditText(Context context) {
        this(context, null);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!mResizing) {
            mMaxTextSize = getTextSize();
            resizeText();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    private void resizeText() {
        // Called from the super constructor before the field is set.
        if (mMaxTextSize <= 0) {
            return;
        }
        // Before layout the view has no size, so nothing is measured until onSizeChanged reports
        // one.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        CharSequence text = getText();
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Each run starts again from the largest size, so the text grows back when it gets
        // shorter. For example, with a largest size of 40px a long word may step down to 31px;
        // after text is deleted, the search starts again at 40px.
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size -= 1f;
        }
        if (size != getTextSize()) {
            mResizing = true;
            // The loop can end up to 1px below minSize. With a minimum of 21px, a size of 21.5px
            // that does not fit becomes 20.5px, so it is clamped back to 21px.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
            mResizing = false;
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // A single-line field is checked by width alone, as one run of text. Otherwise
        // StaticLayout wraps the text at the content width, and only its height is checked.
        if (getMaxLines() == 1) {
            return paint.measureText(text, 0, text.length()) <= width;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight() <= height;
    }
}
