/*
 * A FrameLayout holding one centred TextView that shows a menu entry's text and reports its own
 * width and height to the enclosing menu. The sizes come from measuring the text with a separate
 * Paint, whose text size is doubled for headers, and are cached in mMeasuredWidth and
 * mMeasuredHeight. measureHeight and measureWidth measure only while their cached value is zero,
 * but onMeasure remeasures on every layout pass. click forwards to the listener given at
 * construction.
 */
package com.alvovan.lib.views.popovers.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.CustomSwitcher;

public class PopoverElement extends FrameLayout {
    private Paint mTextPaint;
    private String text;
    /**
     * Set at construction. A header doubles the measuring paint's text size, and a checkbox type
     * also creates a switcher.
     */
    private MenuType mMenuType;
    private OnClickListener mClickListener;
    /**
     * Cached height in pixels. Zero means not yet measured, which is the case measureHeight checks
     * for.
     */
    private float mMeasuredHeight;
    private int mMeasuredWidth;
    private CustomSwitcher mSwitcher;
    private TextView mTextView;

    public PopoverElement(Context context) {
        super(context);
        text = "";
        mTextPaint = new Paint();
    }

    /**
     * setText runs before setFontSize here, so its first measurement uses the paint's default size
     * and typeface.
     */
    public PopoverElement(Context context, int fontSize, Typeface font, MenuType menuType) {
        this(context);
        mMenuType = menuType;
        setText("");
        setFontSize(fontSize, font);
    }

    public PopoverElement(Context context, String text, int fontSize, OnClickListener listener, Typeface font, MenuType menuType) {
        this(context, fontSize, font, menuType);
        setText(text);
        // The font is applied again after the text is set. If the earlier empty-text measurement
        // gave a nonzero height, that height is kept, because measureHeight measures only while
        // the height is zero.
        setFontSize(fontSize, font);
        mClickListener = listener;
        if (mMenuType == MenuType.CHECKBOX_MENU_ITEM) {
            initCheckBoxControl();
        }
    }

    private void initCheckBoxControl() {
        // The switcher is created once and reused on later calls.
        if (mSwitcher == null) {
            mSwitcher = new CustomSwitcher(getContext(), null);
            mSwitcher.measure((int) AppUtils.dp2px(20, getContext()), (int) AppUtils.dp2px(60, getContext()));
            mSwitcher.setBackgroundColor(Color.GREEN);
        }
    }

    protected void setText(String text) {
        setupTextView();
        this.text = text;
        mTextView.setText(this.text);
        measureHeight();
    }

    protected void setFontSize(int fontSize, Typeface font) {
        setupTextView();
        mTextPaint.setTypeface(font);
        mTextPaint.setTextSize(fontSize * (mMenuType == MenuType.HEADER_MENU_ITEM ? 2 : 1));
        mTextView.setTypeface(font);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mTextView.setGravity(Gravity.CENTER);
    }

    /**
     * The TextView is created lazily, so whichever of setText or setFontSize runs first adds the
     * single TextView child.
     */
    private void setupTextView() {
        if (mTextView == null) {
            mTextView = new TextView(getContext());
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(mTextView, params);
            mTextView.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * Derives both cached sizes from the text. For example, a measured TextView width of 100 sets
     * the TextView's layout width to 200 and, once this element has layout params, its own width
     * to 120.
     */
    private void measure() {
        if (mTextView == null) return;

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        mTextView.measure((int) (bounds.width() * 1.2), bounds.height());
        mMeasuredWidth = mTextView.getMeasuredWidth();
        mTextView.setMinWidth(mMeasuredWidth);
        LogUtils.log("zmeasuredwidth2 " + bounds.width() + "/" + mTextView.getMeasuredWidth() + " : " + bounds + " " + text + " : " + mTextView.getLayoutParams());
        if (mTextView.getLayoutParams() != null) {
            LogUtils.log("zmeasuredwidth3 " + mMeasuredWidth);
            mTextView.getLayoutParams().width = mMeasuredWidth * 2;
            mTextView.requestLayout();

            if (getLayoutParams() != null) {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = (int) (mMeasuredWidth * 1.2);
            }
        }
        // A TextView height of 40 gives a cached height of 80 after the doubling. A zero height
        // falls back to the height of the paint's text bounds.
        if (mTextView.getMeasuredHeight() != 0) {
            mMeasuredHeight = mTextView.getMeasuredHeight();
        } else {
            mMeasuredHeight = bounds.height();
        }
        mMeasuredHeight *= 2;
        setPadding((int) AppUtils.dp2px(7, getContext()), 0, 0, 0);
    }

    /**
     * Keeps the width the FrameLayout computed but replaces the height with the cached, doubled
     * text height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measure();
        setMeasuredDimension(getMeasuredWidth(), (int) mMeasuredHeight);
    }

    /**
     * Counts non-overlapping matches of str in the element's text by restarting the search just
     * past each match. For text "aaaa" and str "aa", the matches at 0 and 2 give a count of 2.
     */
    public int countOfSubstringInString(String str) {
        // an empty substring would never advance the search index
        if (str.isEmpty()) {
            return 0;
        }
        int subStrCount = 0;
        int strIdx = 0;
        while (strIdx != -1) {
            strIdx = text.indexOf(str, strIdx);
            if (strIdx != -1) {
                subStrCount++;
                strIdx += str.length();
            }
        }
        return subStrCount;
    }

    /**
     * Lets the menu push its width into the element. A nonzero value also stops measureWidth from
     * measuring.
     */
    public void setMeasuredWidth(int width) {
        mMeasuredWidth = width;
    }

    public float measureHeight() {
        if (mMeasuredHeight == 0) {
            measure();
        }
        return mMeasuredHeight;
    }

    /**
     * Returns the cached text width plus 20 dp. It measures first only when no width is cached.
     */
    public float measureWidth() {
        if (mMeasuredWidth == 0) {
            measure();
        }
        return mMeasuredWidth + AppUtils.dp2px(20, getContext());
    }

    private void drawCheckBox(Canvas canvas, int width, int height) {
        mSwitcher.buildDrawingCache();
        mSwitcher.draw(canvas);
    }


    /**
     * Passes the given view to the listener (PopoverMenu passes itself) and does nothing when
     * there is no listener.
     */
    public void click(View view) {
        if (mClickListener != null) {
            mClickListener.onClick(view);
        }
    }
}
