/*
 * Timber tree that forwards warnings and errors to Crashlytics and to a Slack channel. Each
 * message is prefixed with the app's version name, attached to Crashlytics custom keys and
 * recorded as a non-fatal exception, then posted as a JSON payload through RequestsManager.
 */
package com.alvovan.lib.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.managers.RequestsManager;

import org.json.JSONObject;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";
    private static final String CRASHLYTICS_KEY_VERSION = "version";

    private static final String TAG = "Logger";
    @Override
    protected void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {

        // Don't send Verbose, Debug or Info to Crashlytics
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return;
        }

        try {
            String packageName = AlvoVanApplication.getAppContext().getPackageName();
            PackageInfo info = AlvoVanApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            String version = info.versionName;
            // With versionName 2.1 and message x, the text becomes "Version: *2.1*, Message: *x*";
            // if the package lookup fails, the message keeps no prefix.
            message = String.format("Version: *%s*, Message: *%s*", version, message);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String flavor = "release";
        if (flavor.toString().contains("release")) {
            Crashlytics.setString(CRASHLYTICS_KEY_VERSION, "release_version");
        } else if (flavor.toString().contains("production")) {
            Crashlytics.setString(CRASHLYTICS_KEY_VERSION, "production_version");
        } else {
            Crashlytics.setString(CRASHLYTICS_KEY_VERSION, "test_version");
        }

        // These keys attach to the report logged just below, so they must be set before
        // logException is called.
        Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority);
        Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag);
        Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message);

        if (throwable == null) {
            // Without a throwable, the message is wrapped in a new Exception so Crashlytics still
            // records an entry; its stack trace then points here rather than at the caller.
            Crashlytics.logException(new Exception(message));
        } else {
            Crashlytics.logException(throwable);
        }

        // Send log to slack
        try {
            JSONObject json = new JSONObject();
            json.put("channel", "#tt_android_talk_to_me");
            json.put("username", "android_debugger");
            json.put("text", message);
            json.put("icon_emoji", "ghost");
            RequestsManager.getInstance().postToSlack(json);
        } catch (Exception e) {
            // Failures while building or posting the payload are only logged, and through
            // android.util.Log rather than Timber, so an error here cannot loop back into this
            // tree.
            Log.e(TAG, "Send to Slack Error", e);
        }
    }
}
