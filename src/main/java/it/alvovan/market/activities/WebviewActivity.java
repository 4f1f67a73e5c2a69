/*
 * Shows one URL in a WebView with JavaScript, DOM storage and an application cache, and swaps to a
 * no-internet panel with a reload button when offline. The URL comes from the urlAddress extra,
 * and a missing or empty one finishes the activity. Each load runs on the main looper, sends the
 * request manager's extra headers and starts an 18-second watchdog that asks the web client to
 * check the load state. Back presses walk the WebView history before leaving.
 */
package it.alvovan.market.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.other.AlvoVanWebClient;
import com.alvovan.lib.utils.LogUtils;

import it.alvovan.market.R;

public class WebviewActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = WebviewActivity.class.getSimpleName();
    public static final String URL_ADDRESS = "urlAddress";
    private String mUrl;
    protected WebView mWebView;
    protected LinearLayout mNoInternetLayout;
    protected Button mReloadBtn;

    /**
     * Kept so the watchdog can ask it to check the load state.
     */
    private AlvoVanWebClient mWebViewClient;


    /**
     * Non-null while a check is pending. startWatchDog returns early then, so reloads within 18
     * seconds share one check.
     */
    private Handler watchdog;

    public static void newInstance(Context context, String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_ADDRESS, url);
        context.startActivity(intent);
    }


    @NonNull
    protected static Bundle getArgs(String url) {
        Bundle args = new Bundle();
        args.putString(URL_ADDRESS, url);
        return  args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_webview);

        if (getIntent() != null && getIntent().getExtras() != null) {
            mUrl = getIntent().getExtras().getString(URL_ADDRESS, "");
        }
        // finish() does not leave onCreate, so the views are still set up; reloadWebview then
        // ignores the empty URL.
        if (mUrl == null || mUrl.equals("")) {
            finish();
        }

        mWebView = (WebView) findViewById(R.id.webviewMarket);
        mNoInternetLayout = (LinearLayout) findViewById(R.id.noInternetLayout);
        mReloadBtn = (Button) findViewById(R.id.reloadBtn);
        mReloadBtn.setOnClickListener(this);
        initWebView(mWebView);

        reloadWebview(mUrl);
    }

    protected void initWebView(WebView webview) {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        mWebViewClient = new AlvoVanWebClient(this, webview);
        webview.setWebViewClient(mWebViewClient);
        // LOAD_NO_CACHE skips the HTTP cache, while the app cache below stays enabled with an 8 MB
        // cap in the cache directory.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String cacheDirPath = getCacheDir().getAbsolutePath();
        webview.getSettings().setAppCachePath(cacheDirPath);
        webview.addJavascriptInterface(null, "Android");

        // Chrome-Inspector
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Console Log to Logcat
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the message as handled once it is logged.
                return true;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the storage requested, e.g. 3 MB needed becomes a 6 MB quota.
                long newQuota = requiredStorage * 2;
                quotaUpdater.updateQuota(newQuota);
            }
        });
        webview.getSettings().setAppCacheMaxSize(8388608L); // 8 MB
        final String appCachePath = getCacheDir().getAbsolutePath();
        webview.getSettings().setAppCachePath(appCachePath);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
    }

    /**
     * Posts to the main looper so it can be called from any thread. Connectivity is checked when
     * the post runs, not at the call. Online, the page loads and shows; offline, a toast and the
     * no-internet panel appear.
     */
    public void reloadWebview(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.loge(" fail, url=" + url + " activity=" + this);
            return;
        }
        final String finalUrl = url;
        final WebviewActivity activity = this;
        // the WebView is only touched on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (RequestsManager.getInstance().isConnectedToInternet()) {
                mWebView.loadUrl(finalUrl, RequestsManager.getInstance().getExtraHeaders());
                mWebView.setVisibility(View.VISIBLE);
                mNoInternetLayout.setVisibility(View.GONE);
                startWatchDog();
            } else {
                Toast.makeText(activity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                mWebView.setVisibility(View.GONE);
                mNoInternetLayout.setVisibility(View.VISIBLE);
            }

        });
    }


    private void startWatchDog() {
        if (watchdog != null) {
            return;
        }
        watchdog = new Handler(Looper.getMainLooper());
        // check the page load state after 18 seconds
        Runnable watchdogRunnable = () -> {
            mWebViewClient.checkLoadState();
            // Clearing the handler lets the next load start a fresh check.
            watchdog = null;
        };

        watchdog.postDelayed(watchdogRunnable, 1000 * 18);
    }



    @Override
    public void onBackPressed() {
        if (!goPageBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when it used the back press to go back in page history.
     */
    public boolean goPageBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Reloads the intent's URL, which is the same extra mUrl was read from.
        reloadWebview(getIntent().getExtras().getString(URL_ADDRESS));
    }

    /**
     * Turns on the drawing cache and returns its bitmap of the current WebView contents; the cache
     * stays enabled afterwards.
     */
    public Bitmap getBitmap(){
        mWebView.setDrawingCacheEnabled(true);
        mWebView.buildDrawingCache();

        return mWebView.getDrawingCache();
    }
}
