/*
 * Starts GuideActivity after a delay to show a guide, and opens WebViewDialog fragments with a URL
 * argument. Boolean flags in the package-named SharedPreferences file record which guides have
 * opened, so the welcome and artist guides open on their own only once per install unless forced.
 * init must run before getInstance, which returns the current instance without creating one.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.alvovan.lib.dialogs.IOnDetachListener;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.enums.GuideType;
import com.viewpagerindicator.GuideActivity;

public class UiManager {

    private static final String IS_WELCOME_GUIDE_OPENED = "isWelcomeGuideOpened";
    private static final String IS_ARTIST_GUIDE_OPENED = "isArtistGuideOpened";

    private static UiManager msInstance;
    private static SharedPreferences msPrefs;
    private Handler mHandler;

    private UiManager(Context context) {
    }

    /**
     * The context is used only to fetch the preferences handle, which is kept statically.
     */
    public static UiManager init(Context context) {
        if (msInstance == null) {
            msInstance = new UiManager(context);
            msPrefs = context.getSharedPreferences(context.getPackageName(), 0);
        }

        return msInstance;
    }

    public static UiManager getInstance() {
        return msInstance;
    }

    /**
     * A new Handler is bound to the calling thread's Looper, so callers must be on a Looper thread
     * such as the main thread. A forced call skips the flags and leaves them unchanged; otherwise
     * each guide type opens only while its flag is unset. Any other guide type does nothing unless
     * forced.
     */
    public void showGuide(final Context context, final GuideType guideType, boolean isImmediately) {
        mHandler = new Handler();

        if (isImmediately) {
            openGuide(context, guideType, isImmediately);
        } else {
            switch (guideType) {
                case TYPE_WELCOME:
                    if (!msPrefs.getBoolean(IS_WELCOME_GUIDE_OPENED, false)) {
                        openGuide(context, guideType, isImmediately);
                        // The flag is set when the open is scheduled, before the activity starts
                        // 1.5 s later.
                        msPrefs.edit().putBoolean(IS_WELCOME_GUIDE_OPENED, true).commit();
                    }
                    break;

                case TYPE_ARTIST:
                    if (!msPrefs.getBoolean(IS_ARTIST_GUIDE_OPENED, false)) {
                        openGuide(context, guideType, isImmediately);
                        msPrefs.edit().putBoolean(IS_ARTIST_GUIDE_OPENED, true).commit();
                    }
                    break;
            }
        }
    }

    private void openGuide(final Context context, final GuideType guideType, boolean isImmediately) {
        // The delay is 0 ms when forced and 1500 ms otherwise.
        int delay = isImmediately ? 0 : 1500;
        mHandler.postDelayed(() -> {
            Intent intent = new Intent(context, GuideActivity.class);
            intent.putExtra("guideType", guideType);
            context.startActivity(intent);
        }, delay);
    }

    /**
     * Attaches the listener before showing; the dialog is added through the framework
     * FragmentManager under the tag webviewDialog.
     */
    public void openWebviewDialog(FragmentActivity activity, String url, IOnDetachListener onDetachListener) {
        WebViewDialog dialog = buildWebViewDialog(url);
        dialog.setDetachListener(onDetachListener);
        dialog.show(activity.getFragmentManager(), "webviewDialog");
    }

    /**
     * Returns without showing when the activity is null or finishing.
     */
    public void openWebviewDialog(FragmentActivity activity, String url) {
        if (activity == null || activity.isFinishing())
            return;
        WebViewDialog dialog = buildWebViewDialog(url);
        dialog.show(activity.getFragmentManager(), "webviewDialog");
    }

    @NonNull
    public WebViewDialog buildWebViewDialog(String url) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle bundle = new Bundle();
        bundle.putString("urlAddress", url);
        dialog.setArguments(bundle);
        return dialog;
    }
}
