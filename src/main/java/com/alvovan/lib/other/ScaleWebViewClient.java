/*
 * After each page load, zooms the page body so that a 1024-dp-wide layout fills the device's
 * screen width.
 */
package com.alvovan.lib.other;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ScaleWebViewClient extends WebViewClient {

    final Context mContext;

    public ScaleWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        double newScale;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The compound division stores its result back into the int field, so dp width is
        // truncated. Example: 1080 px at density 2.625 is 411.43, kept as 411, and gives a zoom of
        // about 0.401.
        metrics.widthPixels /= metrics.density;
        // The ratio keeps its fractional part. Example: 2048 px at density 2.0 is
        // 1024 dp, giving 1.
        newScale = ((((double) metrics.widthPixels / (double) 1024)));
        // The double is written with Java's default formatting, for example 0.4013671875, straight
        // into the CSS zoom value.
        String jsZoomScript = "javascript:document.body.style.zoom = " + newScale + ";";
        view.loadUrl(jsZoomScript);
    }
}
