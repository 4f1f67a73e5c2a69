/*
 * A WebView that can turn off its over-scroll handling and always reports itself as a text editor.
 */
package com.alvovan.lib.other;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AlvoVanWebView extends WebView {

    private boolean disableScroll;

    public AlvoVanWebView(Context context) {
        super(context);
    }

    public AlvoVanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlvoVanWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // When disabled, it returns false without calling the superclass, so the over-scroll step
        // does not run.
        return !disableScroll && super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method connect to this view, so the soft keyboard can
        // serve fields in the page.
        return true;
    }
}
