/*
 * Sizes a ViewPager to its first child instead of filling the space it is given. onMeasure lets
 * the pager measure normally, measures the child at index 0 with the pager's own specs, and then
 * sets each dimension. EXACTLY keeps the given size, AT_MOST caps the child's size, and
 * UNSPECIFIED uses the child's size as it is.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class WrapContentViewPager extends ViewPager {
    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the child at index 0 is measured, so the other pages do not affect the size.
        View child = getChildAt(0);
        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Calling this after super.onMeasure replaces the size the pager measured for itself.
        setMeasuredDimension(measureWidth(widthMeasureSpec, child), measureHeight(heightMeasureSpec, child));
    }

    private int measureHeight(int measureSpec, View view) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // With no child, an unconstrained dimension measures 0.
            result = view != null ? view.getMeasuredHeight() : 0;
            if (specMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST 500, a 320 px child gives 320 and a 700 px child gives 500.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureWidth(int measureSpec, View view)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // This uses the same rules as measureHeight, applied to the child's measured width.
            result = view != null ? view.getMeasuredWidth() : 0;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
