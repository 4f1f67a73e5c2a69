/*
 * Drives page loads in an app WebView: it tracks loading through two flags, shows a progress
 * dialog, sends link clicks to mail, a share filter or the deep-link manager, and shows an inline
 * error page when a load fails. onPageStarted and shouldOverrideUrlLoading clear loadingFinished,
 * and onPageFinished sets it again unless a redirect was flagged. When a top-level load completes,
 * the callback hears onLoaded and the page gets the installed game ids through a JavaScript call.
 * checkLoadState lets the owner report a load that has not finished as a timeout.
 */
package com.alvovan.lib.other;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.listeners.PageLoaderCallback;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.CustomProgressBarDialog;

public class AlvoVanWebClient extends WebViewClient {

    private static final String TAG = AlvoVanWebClient.class.getSimpleName();
    /**
     * Starts true so checkLoadState reports nothing before the first load; any page start or link
     * override sets it false.
     */
    boolean loadingFinished = true;
    /**
     * Set when a link override comes in while a load is still running, so the next onPageFinished
     * belongs to the old page and is skipped.
     */
    boolean redirect = false;
    final Context mContext;
    final CustomProgressBarDialog mProgressDialog;
    private PageLoaderCallback pageLoaderCallback;
    private Boolean mLargeDevice;
    private WebView mWebView;
    private String pageURL;
    /**
     * Defaults to false, so showProgress does nothing until setShowProgress(true) is called.
     */
    private boolean mShowProgress;

    public AlvoVanWebClient(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
        mProgressDialog = new CustomProgressBarDialog(mContext);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {

        if (onWebLoadingListener != null) {
            onWebLoadingListener.onLoadingFinished();
        }

        showingErrorPage = false;

        // A finish with no pending redirect ends the load; with a pending redirect,
        // loadingFinished stays false until the final page finishes.
        if (!redirect) {
            loadingFinished = true;
        }

        // After the step above this holds exactly when redirect is false. Example: a link clicked
        // mid-load sets redirect, the next finish only clears it in the else branch, and the
        // finish after that reaches onLoaded.
        if (loadingFinished && !redirect) {
            // HIDE LOADING IMAGE
            if (pageLoaderCallback != null) pageLoaderCallback.onLoaded();

            try {
                cancelProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Repository.getInstance() != null) {
                String installedGamesStoreIds = Repository.getInstance().getInstalledGamesStoreIds();

                // The id string goes inside single quotes in the script, so the page's own
                // setInstalledGamesIds function receives it as one string argument.
                if (mWebView != null)
                    mWebView.loadUrl("javascript:setInstalledGamesIds('" + installedGamesStoreIds + "')");
            }
        } else {
            redirect = false;
        }
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (onWebLoadingListener != null) {
            onWebLoadingListener.onLoadingStarted();
        }
        loadingFinished = false;
        pageURL = url;
        try {
            showProgress();
            // Closes the dialog after 7000 ms even if onPageFinished never arrives; cancelling a
            // dialog that is already closed does no harm.
            new Handler().postDelayed(() -> {
                try {
                    cancelProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 7000);
        } catch (Exception e) {
            cancelProgress();
            e.toString();
        }
    }

    public void cancelProgress() {
        mProgressDialog.cancel();
    }

    public void setShowProgress(boolean mShowProgress) {
        this.mShowProgress = mShowProgress;
    }

    public boolean ismShowProgress() {
        return mShowProgress;
    }

    public void showProgress() {
        if (mShowProgress)
            mProgressDialog.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest url) {
        if (!loadingFinished) {
            redirect = true;
        }
        loadingFinished = false;
        // This overload routes through shouldOverrideUrl, as the String overload does.
        return shouldOverrideUrl(webView, url.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (!loadingFinished) {
            redirect = true;
        }
        loadingFinished = false;
        return shouldOverrideUrl(webView, url);
    }

    /**
     * Returns true when the URL is consumed here, and in that case the WebView does not load it
     * itself. Mail links open the user's mail app through a send intent, share links are dropped,
     * and every other URL goes to the deep-link manager, whose result decides. mContext must be a
     * FragmentActivity for the last branch.
     */
    boolean shouldOverrideUrl(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent i = newEmailIntent(mt);
            mContext.startActivity(i);
            // The view reloads after the mail app is started.
            view.reload();
            return true;
        } else if (url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").startsWith("alvovan.it/share")) {
            return true;
        } else {
            DeepLinksManager deepLinksManager = DeepLinksManager.getInstance();
            // Orientation is applied again on every in-page navigation, before the deep-link
            // manager runs.
            setupScreenOrientation();
            return deepLinksManager.handleLink((FragmentActivity) mContext, url, DeepLinkType.INTERNAL);
        }
    }

    @Override
    public void onReceivedError(final WebView wView, int errorCode, String description, String failingUrl) {
        showingErrorPage = true;
        String htmlErrorPage = "<html><body>Could not connect to the server.</body></html>";
        // The error HTML goes into the stored mWebView, not the view passed in. The tag tells the
        // owner that the view needs restarting.
        mWebView.loadData(htmlErrorPage, "text/html", null);
        if (pageLoaderCallback != null) pageLoaderCallback.onError(errorCode, description, failingUrl);
        mWebView.setTag(R.id.TAG_RESTART_REQUIRED, true);
        LogUtils.loge("failingUrl: " + failingUrl + " description: " + description + "/" + errorCode);
        Toast.makeText(mContext, mContext.getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Failed subresources such as images are ignored, so only a main-frame failure
            // replaces the page.
            if (!request.isForMainFrame()) return;
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        } else {
            // Below API 23 the error details are not read, so a code of 0 and empty strings are
            // passed on.
            onReceivedError(view, 0, "", "");
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.d(TAG, "BannerWebClient onReceivedSslError");
        // Cancelling refuses the certificate, so the load stops instead of going on.
        handler.cancel();
    }

    protected void setupScreenOrientation() {

        int screenSize = mContext.getResources().getConfiguration().screenLayout;

        // Large and extra-large layouts are locked to landscape; every smaller size is locked to
        // portrait.
        if (AppUtils.isLargeScreen(screenSize) || AppUtils.isExtraLargeScreen(screenSize)) {
            mLargeDevice = true;
            setupScreenOrientation(true);
        } else {
            mLargeDevice = false;
            setupScreenOrientation(false);
        }
    }

    protected void setupScreenOrientation(boolean largeDevice) {
        try {
            if (largeDevice) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    ((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    ((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                ((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "setupScreenOrientation: Failed attempt to request fullscreen");
        }
    }

    private Intent newEmailIntent(MailTo mt) {

        // Use the mailto subject if present, otherwise the default support subject.
        String subject = !TextUtils.isEmpty(mt.getSubject()) ? mt.getSubject() : mContext.getString(R.string.support_mail_subject);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL and EXTRA_CC take string arrays, so each single address is wrapped. CC is
        // left null when the mailto has none.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
        // This MIME type lets the chooser offer mail apps for the send intent.
        intent.setType("message/rfc822");
        return intent;
    }

    public void setPageLoaderCallback(PageLoaderCallback pageLoaderCallback) {
        this.pageLoaderCallback = pageLoaderCallback;
    }

    public boolean isLoadingFinished() {
        return loadingFinished;
    }

    /**
     * Reports code -1 with "timeout" only while loadingFinished is false, meaning a page or
     * redirect has started but not finished.
     */
    public void checkLoadState() {
        if (!isLoadingFinished() && pageLoaderCallback != null) {
            pageLoaderCallback.onError(-1, "timeout", "");
        }

    }

    /**
     * Set when an error page is shown and cleared on the next onPageFinished.
     */
    private boolean showingErrorPage;

    private OnWebLoadingListener onWebLoadingListener;

    public void setOnWebLoadingListener(OnWebLoadingListener onWebLoadingListener) {
        this.onWebLoadingListener = onWebLoadingListener;
    }

    public interface OnWebLoadingListener {
        void onLoadingStarted();
        void onLoadingFinished();
    }
}
