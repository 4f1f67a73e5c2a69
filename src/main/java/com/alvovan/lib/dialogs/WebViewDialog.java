/*
 * Shows a web page inside a full-screen dialog fragment. The Android DialogFragment calls
 * onCreateDialog before onCreateView, so the web view, close button and progress bar found there
 * exist when onCreateView configures the web view, loads URL_ADDRESS with extra headers and stores
 * the resolved URL. onStart checks the network and sizes the window by device type and URL, and
 * CustomViewClient toggles the progress bar and close button while notifying
 * WebviewClientListeners. Dismiss, cancel and destroy each switch the activity back to fullscreen,
 * and closing notifies the host activity when it implements WebviewCloseListener.
 */
package com.alvovan.lib.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.other.AlvoVanWebView;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.views.CustomProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Full-screen dialog that loads the URL_ADDRESS argument in a AlvoVanWebView and sizes itself by
 * device type and URL.
 */
public class WebViewDialog extends ShowSafeDialogFragment {

	private static final String TAG = WebViewDialog.class.getSimpleName();
	
	/**
	 * Implemented by the host activity and picked up in onAttach; onClose runs on every dismissal,
	 * and instead of dismissal when PREVENT_CLOSE_ON_CLICK is true.
	 */
	public interface WebviewCloseListener{
		void onClose();
	}

	public static final String WEBVIEW_DIALOG_TAG = "webviewDialog";

	public static final String URL_ADDRESS = "urlAddress";
	/**
	 * When true, showCloseButton never makes the close button visible; absent means false, so the
	 * button appears after each page finishes.
	 */
	public static final String DISABLE_CLOSE_BUTTON = "disable_close_button";
	public static final String PREVENT_CLOSE_ON_CLICK = "prevent_close_on_click";
    protected AlvoVanWebView mWebView;
	private ImageView mCloseButton;
	/**
	 * Read only in onCreateView, so addJavascriptInterface must be called before the view is
	 * created for the object to be registered.
	 */
	private Object mJavasciptInterface;
	/**
	 * Null until onCreateView; all substring checks such as isOffer run against this resolved
	 * copy, not the raw argument.
	 */
	private String URL;
	private WebviewCloseListener webviewCloseListener;
	/**
	 * Filled from the display size in onStart, then adjusted by the scale methods;
	 * handleContentLoaded reuses width for offer pages.
	 */
	private int width;
	private int height;
	/**
	 * Assigned only after the listener cast succeeds, so it stays null when the activity does not
	 * implement WebviewCloseListener and the error toast is then skipped.
	 */
	private Context mContext;
    protected View mRootView;

	public interface WebviewClientListener {
		void onPageStarted();

		void onPageFinished();
	}

	/**
	 * Set to null by removeAllClientListeners, which onDestroy calls.
	 */
	protected List<WebviewClientListener> mClientListeners = new ArrayList<WebviewClientListener>();
	private IOnDetachListener mDetachListener;
    private CustomProgressBar mProgressBar;

	/**
	 * Subscribe a listener when dialog was detached.
	 *
	 * @param listener - listener to notify
	 */
	public void setDetachListener(IOnDetachListener listener) {
		mDetachListener = listener;
	}

	/**
	 * Subscribe a listener when dialog pages were loaded.
	 *
	 * @param listener - listener to be notify
	 */
	public void addClientListener(WebviewClientListener listener) {
		mClientListeners.add(listener);
	}

	/**
	 * Removes all subscribed listeners.
	 */
	public void removeAllClientListeners() {
		// Guards a second call, since the first one leaves the list null.
		if (mClientListeners == null) {
			return;
		}
		Iterator<WebviewClientListener> iter = mClientListeners.iterator();

		while (iter.hasNext()) {
			iter.next();

			iter.remove();
		}

		mClientListeners = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DisplayUitls.isTablet()) {
			setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		} else{
			setStyle(STYLE_NORMAL, R.style.DialogMobileFullscreen);
		}
		// Keeps this instance across configuration changes; onDestroyView pairs with this by
		// clearing the dismiss message so the retained dialog is not closed.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Throws ClassCastException when the activity lacks the interface, which skips the
			// mContext assignment on the next line.
			webviewCloseListener = (WebviewCloseListener) activity;
			mContext = activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, only log it
			Log.e(TAG, "onAttach: Not implemented WebviewCloseListener", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		FrameLayout enclosingLayout = new FrameLayout(getActivity());
		builder.setView(enclosingLayout);
		// Inflating into the FrameLayout given to the builder makes the layout the dialog's
		// content, so the views can be looked up right away.
		mRootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_webview, enclosingLayout);
        mCloseButton = (ImageView) mRootView.findViewById(R.id.close_webview_dialog);
        mWebView = (AlvoVanWebView) mRootView.findViewById(R.id.webview);
        mProgressBar = (CustomProgressBar) mRootView.findViewById(R.id.dialogWebviewProgressBar);
		mCloseButton.setOnClickListener(view -> handleCloseButtonClick());
        return builder.create();
	}

	private void handleCloseButtonClick(){
		// getBoolean returns false for a missing key, so by default a close tap dismisses.
		boolean preventCloseOnClick = getArguments().getBoolean(PREVENT_CLOSE_ON_CLICK);
		if(preventCloseOnClick){
			notifyCloseListener();
		}
		else {
			cleanDismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		setFullscreen();
		super.onCancel(dialog);
	}

   private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Depends on mWebView from onCreateDialog, which the DialogFragment runs earlier.
		initWebView(mWebView);

		// Registered under "Android", replacing the null object that initWebView registers under
		// that name.
		if (mJavasciptInterface != null) {
			mWebView.addJavascriptInterface(mJavasciptInterface, "Android");
		}

		mWebView.loadUrl(getArguments().getString(URL_ADDRESS), RequestsManager.getInstance().getExtraHeaders());

		URL = getArguments().getString(URL_ADDRESS);
		// Assigned after loadUrl, but setWebViewScale below needs it, so that call must stay after
		// this line.
		URL = ServerApiManager.getFullURL(URL, null);

		setWebViewScale();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(!AppUtils.isNetworkAvailable(conMgr)) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.network_is_not_available_message), Toast.LENGTH_LONG).show();
			// Removal is committed allowing state loss so it works even once the activity has
			// saved its state.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}

        if(!getResources().getBoolean(R.bool.isTablet)) {
        	// On phones the dialog window copies the activity's system UI flags so the bars stay
        	// hidden as in the activity, and clearing FLAG_NOT_FOCUSABLE lets the window take
        	// focus and keyboard input.
        	getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        	getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

		// Hardware layers from KitKat (API 19) on, software layers before that.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		else {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (getDialog() == null) {
			LogUtils.loge("NO dialog at all");
			return;
		}

		Point point = DisplayUitls.getDisplaySize(getActivity());
		width = point.x;
		height = point.y;

		Log.d(TAG, "WebViewDialog Device display is " + width + ":" + height);

		
		if(!getResources().getBoolean(R.bool.isTablet)) {
			setMobileScale();
		} else {
			setTabletScale();
		}
	}

	/**
	 * Picks one of three sizes: the registration page is scaled from a 637x583 base with factor
	 * 1.2; a screen that is not large uses the display size, adjusted for offer pages; a large
	 * screen uses height times 1.25 for offers or the configured dp size otherwise.
	 */
	private void setTabletScale() {
		LogUtils.log("in " + URL);

		Dialog dialog = getDialog();
		Point size = DisplayUitls.getDisplaySize(getActivity());

		if(URL.contains("community/register")){
			LogUtils.log("in 001");
			UiHelper.hideKeyboard(getActivity());
			Point newSize = DisplayUitls.scaleToFit(637, 583, size, 1.2f);
			dialog.getWindow().setLayout(newSize.x, newSize.y);
		}
		else if(isScreenLarge() == false){
			LogUtils.log("in 1");
			if(isOffer()){
				LogUtils.log("in 2");
				// Portrait offers wider than 1280 are capped, e.g. 1440x2560 becomes 1280x2272,
				// while 1080x1920 is kept; landscape offers get width = height * 1.25, e.g. height
				// 800 gives width 1000.
				if(width < height){
					if(width > 1280){
						width  = 1280;
						height = 2272;
					}
				}
				else{
					width = (int) (height * 1.25);
				}
				Log.d(TAG, "Webview changed to "+width + ":" + height);
			}
			dialog.getWindow().setLayout(width, height);
		}
		else{
			LogUtils.log("in 5");
			if(isOffer()){
				LogUtils.log("in 6");
				width = (int) (height * 1.25);
			}
			else{
				Point newSize = calculateLargeScreenDimensions();
				width = newSize.x;
				height = newSize.y;
			}
			getDialog().getWindow().setLayout(width, height);
		}	
	}

	/**
	 * Converts the configured integer resources from dp to pixels by multiplying by density and
	 * adding 0.5 before truncation, which rounds to nearest, e.g. 333 dp at density 1.5 gives
	 * 499.5 + 0.5 = 500 px.
	 */
	protected Point calculateLargeScreenDimensions() {
		// Converts the configured dialog size from dp to pixels
		int dialogWidth = getResources().getInteger(R.integer.webview_dialog_width);
		int dialogHeight = getResources().getInteger(R.integer.webview_dialog_height);

		float density = getResources().getDisplayMetrics().density;

		Point p = new Point();
		p.set((int) (((float) dialogWidth) * density + 0.5f), (int) (((float) dialogHeight) * density + 0.5f));
		return p;
	}

	/**
	 * Takes the shorter display side as width and the longer side plus 50 as height whatever the
	 * orientation, e.g. 1920x1080 gives 1080x1970; the window then goes fullscreen at
	 * MATCH_PARENT, and the computed width stays in the field for handleContentLoaded.
	 */
	private void setMobileScale() {
		LogUtils.log("in " + URL);

		Dialog dialog = getDialog();
		Point size = DisplayUitls.getDisplaySize(getActivity());

			if(size.x > size.y){
				width = size.y;
				height = size.x + 50;
			} else {
				width = size.x;
				height = size.y + 50;
			}

		dialog.getWindow().setBackgroundDrawable(null);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().getAttributes().width = width;
		dialog.getWindow().getAttributes().height = height;

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Goes through dismiss, so onDismiss notifies the close listener and restores fullscreen.
	 */
	public void cleanDismiss(){
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told before fullscreen is restored and before the base class finishes
		// dismissal.
		notifyCloseListener();

		setFullscreen();
		super.onDismiss(dialog);
	}

	private void notifyCloseListener(){
		if(webviewCloseListener != null){
			webviewCloseListener.onClose();
		}
	}

	@Override
	public void onDestroy() {
		setFullscreen();
		removeAllClientListeners();
		super.onDestroy();
	}

	private void setFullscreen() {
		UiHelper.hideNavigationBarAndEnableFullscreen(getActivity());
	}

	/**
	 * Masks the size bits out of screenLayout and treats both LARGE and XLARGE as large.
	 */
	public boolean isScreenLarge() {
	    final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public void addJavascriptInterface(Object javascriptInterface) {
		mJavasciptInterface = javascriptInterface;
	}

	/**
	 * Turns on JavaScript, DOM storage, overview mode and wide viewport, and an app cache in the
	 * activity's cache directory capped at 1024 * 1024 * 8 = 8388608 bytes; the chrome client logs
	 * console output, and returning true marks each message as handled.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView(final AlvoVanWebView webView) {

		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.setWebViewClient(new CustomViewClient());
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		String cachePath = getActivity().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(cachePath);
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.addJavascriptInterface(null, "Android");
		webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("Market WebView ", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
					return true;
				}

				@Override
				public void onReachedMaxAppCacheSize(long spaceNeeded, long quota, WebStorage.QuotaUpdater quotaUpdater) {
					// When the cache limit is hit, the quota is raised to twice the space needed,
					// e.g. 3 MB needed asks for 6 MB.
					quotaUpdater.updateQuota(spaceNeeded * 2);
				}
            });
	}

	/**
	 * onPageStarted hides the web view and shows the progress bar, onPageFinished reverses that
	 * and shows the close button, and both notify every registered WebviewClientListener in the
	 * order they were added.
	 */
	private class CustomViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return overrideUrl(view, url);
		}

		public void onPageFinished(WebView view, String url) {
			if(mWebView != null)
				mWebView.setVisibility(View.VISIBLE);
			hideProgressBar();
			showCloseButton();

			for (WebviewClientListener listener : mClientListeners) {
				listener.onPageFinished();
			}
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the page with a fixed HTML message, then toasts only when mContext was set
			// in onAttach.
			mWebView.loadData("<html><body>Could not connect to the server.</body></html>", "text/html", null);
			Log.e(TAG, "failingUrl: " + failingUrl);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
            }
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			// Main-frame errors from newer callbacks reuse the older handler with placeholder
			// values, so the logged failingUrl is empty.
			if (req.isForMainFrame()) {
				// Errors for sub-resources are ignored; only a main-frame failure swaps in the
				// error page.
				onReceivedError(view, 0, "", "");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// mWebView is null after onDestroyView, so callbacks arriving later do nothing.
			if (mWebView == null) {
				return;
			}
			mWebView.setVisibility(View.INVISIBLE);

			// showProgressBar does no null check, so a failure there is caught and logged, and
			// listeners are still notified.
			try {
				showProgressBar();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

		    for (WebviewClientListener listener : mClientListeners) {
				listener.onPageStarted();
			}
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d(TAG, "onReceivedSslError " + error.toString());
			// Every SSL error cancels the load, so a page with a certificate error is not shown.
			handler.cancel();
		}
	}

	/**
	 * Override the URL loading event. By default the URL is left unchanged.
	 *
	 * @param view The WebView that is initiating the callback
	 * @param url The url to be loaded
	 * @return false if the WebView should load the URL, true if it was handled here
	 */
	protected boolean overrideUrl(WebView view, String url) {
		LogUtils.log("override in " + url);
		if (url.startsWith("mailto:")) {
			startActivity(newEmailIntent(MailTo.parse(url)));
			view.reload();
			return true;
		}

		if(url.startsWith(Params.DEEP_LINK_SCHEMA + "://share")) {
			return false;
		}

		DeepLinksManager man = DeepLinksManager.getInstance();
		boolean wasRetrieved = man.handleLink((FragmentActivity)getActivity(), url, DeepLinkType.INTERNAL);

		if(wasRetrieved == true){
			if(handleDeepLink(url)){
				// handled internally
				return true;
			}
			if(man.isNonDeepLink(url) == false) {
				cleanDismiss();
			}
			return true;
		}

		return false;
	}

    /**
     * Override this if you want to handle your webdeeplink url outside this class. must return true if you consumed it, or false if you didnt.
     * @param url the link to handle
     * @return true if the link was consumed
     */
		protected boolean handleDeepLink(String url) {
			return false;
		}

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

	private void showCloseButton() {
		// A missing argument reads as false, so the button is shown by default.
		if (getArguments().getBoolean(DISABLE_CLOSE_BUTTON) == false) {
			mCloseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only offer, assign/, community/register/ and account/recover URLs get a pre-draw hook, and
	 * nothing happens before URL and mWebView are set.
	 */
	private void setWebViewScale(){
		if (URL == null) {
			return;
		}
		if (mWebView == null) {
			return;
		}

		if (isOffer()
                 || URL.contains("assign/")
                 || URL.contains("community/register/")
                 || URL.contains("account/recover")) {

			mWebView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				// Called when we are ready to measure views
				@Override
				public boolean onPreDraw() {
					// Waits until the web view has a non-zero measured height, resizes once and
					// unhooks itself; returning false cancels each draw pass until then.
					if ((mWebView.getMeasuredHeight()) != 0) {
						handleContentLoaded();

						mWebView.getViewTreeObserver().removeOnPreDrawListener(this);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Offer pages keep the stored width with WRAP_CONTENT height on tablets and MATCH_PARENT on
	 * phones; other pages use setNewWebviewLayout, which subclasses can override.
	 */
	private void handleContentLoaded() {
		if(getDialog() == null){
			return;
		}

		if (isOffer()) {
			getDialog().getWindow().setLayout(width, getResources().getBoolean(R.bool.isTablet) ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT);
		} else {
			setNewWebviewLayout();
		}
		mWebView.requestLayout();
	}

	protected void setNewWebviewLayout() {
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private Intent newEmailIntent(MailTo mailTo) {
		// The mailto subject wins when non-empty; otherwise the support subject string is used.
		String subject = !TextUtils.isEmpty(mailTo.getSubject()) ? mailTo.getSubject() : getString(R.string.support_mail_subject);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
		intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
		intent.setType("message/rfc822");
		return intent;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The detach listener is notified once and then cleared, so each registration fires at
		// most one time.
		if (mDetachListener != null) {
			mDetachListener.onDetached();
			mDetachListener = null;
		}
	}

	@Override
	public void onDestroyView()
	{
		if(mWebView != null){
			// Clears the cache including disk files, destroys the view and nulls the field so late
			// client callbacks stop early.
			mWebView.clearCache(true);
			mWebView.destroy();
			mWebView = null;
		}

		Dialog dialog = getDialog();

		// Keeps the retained dialog from being dismissed when its view is destroyed
		if((dialog != null && getRetainInstance())){
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}

	/**
	 * Does nothing once onDestroyView has released the web view.
	 */
	public void clearCache(){
		if(mWebView != null){
			mWebView.clearCache(true);
			Log.d(TAG, "dialog mWebView clearCache");
		}
	}

	/**
	 * Needs URL, so it may be called only after onCreateView; any URL containing "store/offer"
	 * counts.
	 */
	public boolean isOffer() {
		return isOffer(URL);
	}

	public boolean isOffer(String url) {
		return url.contains("store/offer");
	}

	/**
	 * Needs URL set as well and, unlike setWebViewScale's check, requires the trailing slash after
	 * "account/recover".
	 */
	public boolean isRecover() {
		return URL.contains("account/recover/");
	}
}
