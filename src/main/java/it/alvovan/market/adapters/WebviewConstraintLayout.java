package it.alvovan.market.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * This class is used to host a webview as its first child and destroy it on detach.
 */
public class WebviewConstraintLayout extends ConstraintLayout {
    private WebView mWebView;

    public WebviewConstraintLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (getChildCount() > 0) {
            View view = getChildAt(0);
            if (view instanceof WebView) {
                mWebView = (WebView) view;
            }
        }
    }

    public WebviewConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public WebviewConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The WebView is only set if a WebView was child 0 when the constructor ran or when
        // inflation finished. It is nulled
        // after destroy(), so a second detach skips this block.
        if (mWebView != null) {
            // Child views are removed before destroy() is called on the WebView.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDetachedFromWindow();
    }
}
