/*
 * Popup that loads a web page over a dimmed backdrop. showWithURL stores the caller's context,
 * builds the popup, shows it through the base class and loads the URL 500 ms later, while plain
 * show() is blocked by throwing. The web view stays invisible behind a progress indicator until
 * its client reports the page finished or scaled. URLs the page navigates to are offered first to
 * the deep-link manager, and a handled link closes the popup. Touching the dim backdrop also
 * closes it, and the backdrop fades in on show and out on hide.
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.views.RoundedWebView;

/**
 * Popup that shows web content.
 * Use showWithURL(...) instead of show().
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class WebViewPopup extends BasePopup {

    // Hidden by setupWebView and made visible only by the client callbacks once content is ready.
    private RoundedWebView webView;
    private View dimView;
    private View newsProgressBar;
    // Set by showWithURL, not by the constructor; parseDeepLinks casts it to FragmentActivity, so
    // the context passed there must be one.
    private Context context;

    public WebViewPopup(final Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected View getViewForPopup() {
        // Inflates with no parent, so the root's layout params are not applied here; the setup
        // calls below cache child views into fields that later callbacks use.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.webview_popup, null);

        setupDimView(view);
        this.setupProgressBar(view);
        this.setupWebView(view);

        return view;
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();
        Animation introAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fadein);
        this.dimView.startAnimation(introAnim);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();
        Animation targetAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fadeout);
        this.dimView.startAnimation(targetAnim);
    }

    @Override
    protected View viewToAnimate() {
        // Returns only the animated_part subtree, so the dim backdrop is excluded and fades on its
        // own through willBeShown and willBeHidden.
        return this.popupView.findViewById(R.id.animated_part);
    }

    private void setupProgressBar(View view) {
        this.newsProgressBar = view.findViewById(R.id.webLoadProgressBar);
    }

    private void setupWebView(View rootView) {
        this.webView = rootView.findViewById(R.id.news_web_view);
        this.webView.roundCornerFix = true;
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are expired and goes to
        // the network only when nothing is cached.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Kept invisible until pageFinished or pageScaled below, so a partly loaded page is not
        // shown.
        this.webView.setVisibility(View.INVISIBLE);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);

        RoundedWebView.WebClient webClient = webView.new WebClient() {
            @Override
            protected void pageFinished() {
                // Both callbacks reveal the page and remove the progress bar; whichever fires
                // first does the work and the other repeats the same visibility settings.
                WebViewPopup.this.webView.setVisibility(View.VISIBLE);
                WebViewPopup.this.newsProgressBar.setVisibility(View.GONE);
            }

            @Override
            protected void pageScaled() {
                WebViewPopup.this.webView.setVisibility(View.VISIBLE);
                WebViewPopup.this.newsProgressBar.setVisibility(View.GONE);
            }

            @Override
            protected boolean parseDeepLinks(String url) {
                // Passes the URL to the deep-link manager as an internal link; when it is handled
                // the popup hides and true goes back to the web client, otherwise false.
                if (DeepLinksManager.getInstance().handleLink((FragmentActivity) WebViewPopup.this.context, url, DeepLinkType.INTERNAL)) {
                    WebViewPopup.this.hide();
                    return true;

                } else {
                    return false;
                }
            }
        };

        this.webView.setHorizontalScrollBarEnabled(false);

        //Fix strange scroller movement: keep the touch x position where it went down
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            // Starts at 0, so events arriving before any ACTION_DOWN would be pinned to x = 0.
            float m_downX = 0;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Replaces x with the down position so horizontal motion never reaches the
                        // web view: a drag from x=120 to x=180 arrives with x=120, while the y
                        // change still scrolls vertically.
                        event.setLocation(m_downX, event.getY());
                        break;
                }
                // Returning false leaves the adjusted event to the web view's own handling.
                return false;
            }
        });

        this.webView.setWebViewClient(webClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Forces software rendering on API 14 and above, where setLayerType exists.
            this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        this.webView.requestLayout();
    }

    private void setupDimView(View view) {
        this.dimView = view.findViewById(R.id.dim_view);
        final WebViewPopup popup = this;

        // Consumes every touch on the backdrop so nothing underneath reacts, and hides the popup
        // when the finger lifts.
        this.dimView.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                popup.hide();
            }
            return true;
        });
    }


    @Override
    public void show() {
        // Throws an Error rather than an exception, so any direct show() call fails; showWithURL
        // reaches the base show through super.
        throw new NoSuchMethodError("Please use show with URL method");
    }

    public void showWithURL(String url, Context context) {
        this.context = context;
        Log.d("WebviewPopup", "showWithURL " + url);
        // Built before the base show, whose willBeShown runs ahead of its own build and fades dimView in.
        prepare();
        super.show();

        final WebViewPopup popup = this;

        // new Handler() binds to the calling thread's looper, so showWithURL must run on a looper
        // thread such as the main thread; the URL loads 500 ms after the popup is shown.
        new Handler().postDelayed(() -> popup.webView.loadUrl(url), 500);
    }
}
