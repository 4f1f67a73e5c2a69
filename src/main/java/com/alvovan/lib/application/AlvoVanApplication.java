/*
 * Application object that keeps one process-wide instance reachable through static accessors.
 * onCreate records that instance, starts Crashlytics and the Timber tree that reports to it,
 * creates the shared bitmap cache, and copies flavor-specific strings and URLs from resources into
 * static fields, which stay null until then. Analytics is created lazily on the first request. The
 * toast helpers and the context callback reach the context through the stored instance, so they
 * work only after onCreate. Several public methods are empty or return defaults so that a subclass
 * can supply real behavior.
 */
package com.alvovan.lib.application;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.adapters.CreatorAdapter;
import com.alvovan.lib.adapters.CreatorAdapterImplNoOp;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.managers.AlvoVanAnalytics;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class AlvoVanApplication extends MultiDexApplication {

	public static boolean msIsFullVersion;
	public static String version;

	public static String HTTP_PREFIX;
	public static String HTTPS_PREFIX;
	public static String DEEP_LINK_SCHEMA;
	public static String DEEP_LINK_HTTP_HOST;
	public static String SUBSCRIPTION_INFO_URL;
	public static String TERMS_PRIVACY_URL;
	public static String FAQ_URL;
	public static String SCREENSHOT_PREFIX;
	public static String ALVOVAN_FOLDER_NAME;
	public static String DEEP_LINK_DEV_HOST ;
	public static String SLACK_DEBUG_CHANNEL;
    private boolean mIapSubscriptionEnabled = false;

    private AlvoVanAnalytics alvoVanAnalytics;

	private BitmapCache bitmapCache;

	public static AlvoVanApplication getApplicationInstance() {
		return applicationInstance;
	}

	private static AlvoVanApplication applicationInstance;

	@Override
	protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Keeps the handler installed before this one and passes every uncaught exception to it;
		// when there was none, the exception goes no further.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, e);
			}
		});

		// Stored before Crashlytics and Timber are set up, because the tree's log method reaches
		// the app context through this instance.
		applicationInstance = this;

		setupCrashlytics();
		setupTimber();

		bitmapCache = new BitmapCache();
		HTTP_PREFIX = getString(R.string.intent_filter_http_prefix);
		HTTPS_PREFIX = getString(R.string.intent_filter_https_prefix);
		DEEP_LINK_SCHEMA = getString(R.string.flavor_deep_link_schema);
		DEEP_LINK_HTTP_HOST = getString(R.string.flavor_deep_link_http_host);
		DEEP_LINK_DEV_HOST = getString(R.string.flavor_deep_link_dev_host);
		SUBSCRIPTION_INFO_URL = getString(R.string.subscription_info_url);
		FAQ_URL = getString(R.string.faq_url);
		TERMS_PRIVACY_URL = getString(R.string.terms_privacy_url);
        SCREENSHOT_PREFIX = getString(R.string.flavor_screenshot_prefix);
		ALVOVAN_FOLDER_NAME = getString(R.string.flavor_folder_name);
        SLACK_DEBUG_CHANNEL = getString(R.string.slack_debug_channel);
	}

    protected void setupAlvoVanAnalytics() {

        alvoVanAnalytics = new AlvoVanAnalytics();
        alvoVanAnalytics.init();
    }

	/**
	 * Creates and initializes the analytics object on the first call and returns that same object
	 * on later calls.
	 */
	public static AlvoVanAnalytics getAnalytics() {

		if (AlvoVanApplication.getApplicationInstance().alvoVanAnalytics == null) {
			AlvoVanApplication.getApplicationInstance().setupAlvoVanAnalytics();
		}

		return AlvoVanApplication.getApplicationInstance().alvoVanAnalytics;
	}

	public CreatorAdapter getCreatorAdapter() {
		// Returns a new no-op adapter on each call.
		return new CreatorAdapterImplNoOp();
	}

	private void setupTimber() {
		Timber.plant(new CrashlyticsTree());
	}

	public static BitmapCache getBitmapCache() {

		return getApplicationInstance().bitmapCache;
	}

	private void setupCrashlytics() {
		Fabric.with(this, new Crashlytics());

		String flavor = "release";
		if (flavor.toString().contains("release")) {
			Crashlytics.setString("version", "release_version");
		} else if (flavor.toString().contains("production")) {
			Crashlytics.setString("version", "production_version");
		} else {
			Crashlytics.setString("version", "test_version");
		}
	}

	@NonNull
	public static Context getAppContext() {
		return getApplicationInstance().getApplicationContext();
	}

	public static String getStr(int resource) {
		return getAppContext().getString(resource);
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated process environments, never on production
		// devices.
		alvoVanAnalytics.destroy();
		super.onTerminate();
	}

	public static void useAppContext(ContextListener contextListener) {
		Context context = AlvoVanApplication.getAppContext();
		// The callback runs synchronously on the calling thread with the application context.
		contextListener.onContextExists(context);
	}

	public static void showToast(final int resourceId){
        AlvoVanApplication.useAppContext(new ContextListener() {
            @Override
            public void onContextExists(Context context) {
                // Uses the application context, so the toast does not depend on any activity; the
                // resource id is resolved when the toast is built.
                Toast.makeText(context, context.getResources().getString(resourceId), Toast.LENGTH_LONG).show();
            }
        });
	}

    public static void showToast(final String msg){
        AlvoVanApplication.useAppContext(new ContextListener() {
            @Override
            public void onContextExists(Context context) {
                Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
            }
        });
    }

	// Empty by default
	public void requireLogin(OnBoardingStateListener onBoardingStateListener) {}


	// Empty by default
	public void showProfile(Context mContext, String userId) {

	}

    public boolean isIAPSubscriptionEnabled() {

        // The flag is private and set only by its initializer, so this returns false unless a
        // subclass overrides the method.
        return mIapSubscriptionEnabled;
    }
}
