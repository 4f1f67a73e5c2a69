/*
 * WebView that can clip its drawing to a rounded rectangle tracking the visible area, and that
 * routes navigation through an overridable WebViewClient. When roundCornerFix is true, onDraw
 * clips to clipPath, which recreateRect rebuilds from rect whenever size or scroll changes. Link
 * clicks go to parseDeepLinks, SSL errors cancel the load, and page-finish and scale-change events
 * call empty hooks a WebClient subclass can fill. A NewsPopupListener is notified through
 * onNewsFinishLoading.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.NewsPopupListener;
import com.alvovan.lib.utils.AppUtils;

@SuppressLint("NewApi")
public class RoundedWebView extends WebView {
    private static final String TAG = "RoundedWebView";
    private NewsPopupListener mNewsPopupListener;
    //region KLUDGE
    private RectF rect = new RectF();
    /**
     * Read on every draw and scroll; off by default, leaving drawing unclipped.
     */
    public boolean roundCornerFix = false;
    private boolean scaled = false;
    /**
     * Corner radii in pixels, fixed in the constructor.
     */
    private float cornerRadiusX;
    private float cornerRadiusY;
    private Path clipPath = new Path();
    //endregion
    GestureDetector gestureDetector;
    boolean doubleTap = false;
    GestureDetector.SimpleOnGestureListener simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTap = true;
            return false;
        }
    };

    @SuppressLint("InlinedApi")
    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //region KLUDGE
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Software rendering keeps the path clip in onDraw usable on devices whose
            // hardware-accelerated canvases don't support clipPath.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        //endregion
        Log.d(TAG, "RoundedWebView init");
        cornerRadiusX = AppUtils.convertDpToPixel(13.0f, getContext().getResources());
        cornerRadiusY = AppUtils.convertDpToPixel(10.0f, getContext().getResources());

        // Screens not larger than normal get smaller radii: 5 by 4 dp instead of 13 by 10 dp.
        if (!AppUtils.isScreenLargerThanNormal(getResources().getConfiguration().screenLayout)) {
            cornerRadiusX = AppUtils.convertDpToPixel(5.0f, getContext().getResources());
            cornerRadiusY = AppUtils.convertDpToPixel(4.0f, getContext().getResources());
        }

        gestureDetector = new GestureDetector(getContext(), simpleGestureListener);

        setWebViewClient(new WebClient());
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RoundedWebView, 0, 0);
        a.recycle();

        // Application cache of up to 8 MB in the app's cache directory; LOAD_NO_CACHE still makes
        // normal loads fetch from the network.
        getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        String appCachePath = getContext().getCacheDir().getAbsolutePath();
        getSettings().setAppCachePath(appCachePath);
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    }


    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps rect's current origin and only resizes it to the new view size.
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        Log.d(TAG, "RoundedWebView onSizeChanged");
        recreateRect();
    }

    private void recreateRect() {
        // A zero-size view keeps the previous path instead of building an empty clip.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        //region KLUDGE

        clipPath = new Path();
        clipPath.addRoundRect(rect, cornerRadiusX, cornerRadiusY, Path.Direction.CW);
        //endregion

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before WebView paints, so nothing outside clipPath is drawn.
        if (roundCornerFix) canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.d("WebView scroll", String.valueOf(t));
        super.onScrollChanged(l, t, oldl, oldt);

        // Example: scrolled to y 300 in an 800 px tall view, rect becomes top 300, bottom 1100,
        // the visible slice of content.
        if (roundCornerFix) {
            rect.left = l;
            rect.top = t;
            rect.right = l + getWidth();
            rect.bottom = t + getHeight();
            recreateRect();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void loadUrl(String url) {
        Log.d("WebClient", "WebClient loadUrl " + url);
        super.loadUrl(url);
    }

    /**
     * Loads through WebView directly, skipping the logging loadUrl override and any subclass
     * override of it.
     */
    public void loadUrlInternal(String url) {
        super.loadUrl(url);
    }

    public void setNewsPopupListener(NewsPopupListener newsPopupListener) {
        this.mNewsPopupListener = newsPopupListener;
    }

    public void onNewsFinishLoading(){
        if (mNewsPopupListener != null){
            mNewsPopupListener.OnNewsFinishLoading();
        }
    }

    /**
     * Inner class, so it reads the view's scaled flag and calls its recreateRect.
     */
    public class WebClient extends WebViewClient {
        int attemtps = 0;
        public final int MAX_ATTEMPS_COUNT = 5;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("WebClient", "WebClient shouldOverrideUrlLoading " + url);
            Log.d("WebClient", "WebClient shouldOverrideUrlLoading2 " + url);
            // Returning true tells WebView the URL was handled and must not load here; false lets
            // WebView load it.
            if (parseDeepLinks(url)) return true;
            Log.d("WebClient", "WebClient shouldOverrideUrlLoading3 " + url);
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("WebClient", "RoundedWedView onReceivedSslError");
            // cancel() stops the load, so pages with certificate errors are not shown.
            handler.cancel();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            pageScaled();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("WebClient", "WebClient onPageFinished scaled:" + scaled + " " + url);
            Log.d("WebClient", "WebClient  "
                    + view.getWidth() + " x " + view.getHeight() + " : "
                    + view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
            // Rebuilds the clip path from the current rect before calling the subclass hook.
            recreateRect();
            pageFinished();
        }

        protected void pageFinished() {
            //do nothing
        }


        protected void pageScaled() {
            //do nothing
        }

        /**
         * This version reports every URL as handled, so no link navigation loads in the view
         * unless a subclass returns false for it.
         */
        protected boolean parseDeepLinks(String url) {
            Log.d(TAG, "parseDeepLinks " + url);
            return true;
        }
    }
}
