/*
 * Shows a web page in a WebView, with a no-internet layout and a reload button as fallback.
 * onCreateView configures the WebView, then builds a ReloadRunnable that runs on the main looper
 * and either loads the URL with RequestsManager's extra headers and starts a watchdog, or shows
 * the offline layout and a toast. reloadWebview swaps in the runnable's URL and posts it, and the
 * watchdog asks the web client to check its load state 18000 ms after the load that started it.
 * onDestroyView cancels a queued reload and destroys the WebView, nulling the handler, runnable
 * and view so later reloadWebview calls do nothing.
 */
package it.alvovan.market.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvovan.lib.listeners.PageLoaderCallback;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.other.AlvoVanWebClient;
import com.alvovan.lib.utils.LogUtils;

import it.alvovan.market.R;
import it.alvovan.market.AlvoVanPlayer;
import it.alvovan.market.others.ReloadRunnable;

public class WebviewFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = WebviewFragment.class.getSimpleName();

    /**
     * Argument key, read in onCreate for the first load and again in onClick for the reload
     * button.
     */
    public static final String URL_ADDRESS = "urlAddress";

    protected String mUrl;
    protected WebView mWebView;
    protected LinearLayout mNoInternetLayout;
    protected Button mReloadBtn;
    protected AlvoVanWebClient mWebViewClient;

    private ReloadRunnable mRunnable;
    /**
     * mHandler and mRunnable exist only between onCreateView and onDestroyView; reloadWebview
     * checks both for null.
     */
    private Handler mHandler;

    /**
     * Non-null only while a watchdog check is pending.
     */
    private Handler watchdog;

    protected boolean mIsFragmentVisible = false;
    /**
     * Applied only inside initWebView, so it must be set before onCreateView to reach the web
     * client.
     */
    private PageLoaderCallback onPageLoadedListener;

    public static WebviewFragment newInstance(String url) {

        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(getArgs(url));

        return fragment;
    }

    @NonNull
    protected static Bundle getArgs(String url) {
        Bundle args = new Bundle();
        args.putString(URL_ADDRESS, url);
        return args;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // mUrl stays null without arguments, and in that case the first reloadWebview only
            // logs.
            mUrl = getArguments().getString(URL_ADDRESS);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView) view.findViewById(R.id.webviewMarket);
        mNoInternetLayout = (LinearLayout) view.findViewById(R.id.noInternetLayout);
        mReloadBtn = (Button) view.findViewById(R.id.reloadBtn);
        mReloadBtn.setOnClickListener(this);

        // Runs before the runnable is built, so the client and settings are in place before any
        // load.
        initWebView(mWebView);

        mHandler = new Handler(Looper.getMainLooper());
        mRunnable = new ReloadRunnable(mUrl) {
            @Override
            public void run() {

                // Connectivity is checked when the runnable runs, not when it is posted.
                if (RequestsManager.getInstance().isConnectedToInternet()) {
                    mWebView.loadUrl(getUrl(), RequestsManager.getInstance().getExtraHeaders());
                    mWebView.setVisibility(View.VISIBLE);
                    mNoInternetLayout.setVisibility(View.GONE);
                    startWatchDog();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    mWebView.setVisibility(View.GONE);
                    mNoInternetLayout.setVisibility(View.VISIBLE);
                }

            }
        };

        // Only posts the runnable, so the page loads on a later turn of the main looper.
        reloadWebview(mUrl);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mWebView != null)
            mWebView.clearCache(true);

        AlvoVanPlayer.getRefWatcher(getActivity()).watch(this);
    }

    public void setOnPageLoadedListener(PageLoaderCallback onPageLoadedListener) {
        this.onPageLoadedListener = onPageLoadedListener;
    }

    @SuppressLint("NewApi")
    protected void initWebView(final WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        mWebViewClient = new AlvoVanWebClient(getActivity(), webView);
        webView.setWebViewClient(mWebViewClient);
        // LOAD_NO_CACHE makes the WebView fetch from the network instead of serving cached
        // responses.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String cachePath = getActivity().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cachePath);

        webView.addJavascriptInterface(null, "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = getContext();
            if (context != null) {
                // Bit test on the application flags, so debugging of web contents is enabled only
                // for debuggable builds.
                if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                    WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        final Context myApp = getActivity();

        webView.setWebChromeClient(new WebChromeClient() {

            // Returning true tells the WebView this code handles the alert; the page's script
            // stays blocked until OK calls result.confirm(), and the dialog cannot be dismissed
            // any other way.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(myApp)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                // Returning true marks the message as handled here rather than left to the
                // WebView's default console handling.
                return true;
            }

            @TargetApi(18)
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the requested size, so 3 MB required becomes a 6 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }
        });

        // 8 MB, that is 8,388,608 bytes.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getActivity().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);


        if (onPageLoadedListener != null)
            mWebViewClient.setPageLoaderCallback(onPageLoadedListener);
    }

    public void reloadWebview(String url) {
        if (TextUtils.isEmpty(url) || getActivity() == null) {
            LogUtils.loge(" fail, url=" + url + " activity=" + getActivity());
        } else {
            if (mHandler != null && mRunnable != null) {
                // The shared runnable keeps the last URL set, so if it is posted twice before
                // running, both runs load the newest URL.
                mRunnable.setUrl(url);
                mHandler.post(mRunnable);
            }
        }
    }

    /**
     * Unlike reloadWebview, this does nothing when offline: no offline layout or toast is shown,
     * and it turns off the web client's progress display before loading.
     */
    public void reloadWebviewWithoutProgress(String url) {
        if (TextUtils.isEmpty(url) || getActivity() == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked inside the post because onDestroyView may null the view before the post
            // runs.
            if (mWebView == null) return;
            if (RequestsManager.getInstance().isConnectedToInternet()) {
                mWebViewClient.setShowProgress(false);
                mWebView.loadUrl(url, RequestsManager.getInstance().getExtraHeaders());
                mNoInternetLayout.setVisibility(View.GONE);
                startWatchDog();
            }
        });
    }

    private void startWatchDog() {
        // At most one check is pending at a time: loads at 0 s and 5 s share the single check due
        // at 18 s, after which watchdog is cleared so the next load can schedule another.
        if (watchdog != null)
            return;
        watchdog = new Handler(Looper.getMainLooper());
        watchdog.postDelayed(() -> {
            mWebViewClient.checkLoadState();
            watchdog = null;
        }, 18000);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsFragmentVisible = isVisibleToUser;
    }

    @Override
    public void onClick(View view) {
        // Reloads the URL from the arguments, not the last one passed to reloadWebview.
        reloadWebview(getArguments().getString(URL_ADDRESS));
    }

    @Override
    public void onDestroyView() {
        // Removed first so a queued reload cannot reach the WebView after destroy().
        if (mHandler != null && mRunnable != null)
            mHandler.removeCallbacks(mRunnable);
        if (mWebView != null)
            mWebView.destroy();
        mHandler = null;
        mRunnable = null;
        mWebView = null;
        super.onDestroyView();
    }
}
