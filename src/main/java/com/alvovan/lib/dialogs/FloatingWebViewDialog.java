/*
 * WebViewDialog variant that shows its web view without scroll bars or scrolling, at a fixed
 * horizontal offset. On large screens it sizes itself to a fixed width and height.
 */
package com.alvovan.lib.dialogs;

import android.graphics.Point;

public class FloatingWebViewDialog extends WebViewDialog {
    public static final int FLOATING_WIDTH = 1274;
    public static final int FLOATING_HEIGHT = 1234;

    @Override
    public void setNewWebviewLayout() {
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollX(123); //crop scroll
        mWebView.setDisableScroll(true);
    }

    @Override
    public Point calculateLargeScreenDimensions() {
        Point point = new Point();
        point.set(FLOATING_WIDTH, FLOATING_HEIGHT);
        return point;
    }
}
