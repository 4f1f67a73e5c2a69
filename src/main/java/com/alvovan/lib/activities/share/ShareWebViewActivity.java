/*
 * Opens a share page in a full-screen web dialog, built from a store key passed in the launching
 * intent, and asks the user to log in first if needed. The key comes from the "album_store_pk"
 * extra, or from the intent's text extra as a fallback. If neither is present, a toast is shown
 * and the activity finishes. The dialog's close and detach callbacks and the back key all finish
 * the activity, so it ends when the page is dismissed.
 */
package com.alvovan.lib.activities.share;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.dialogs.IOnDetachListener;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.ServerApiManager;

public class ShareWebViewActivity  extends GoogleSignInSupportFragmentActivity implements IOnDetachListener, WebViewDialog.WebviewCloseListener {


    private static final String TAG = "ShareWebViewActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title and fullscreen window settings are made before super.onCreate so they come
        // ahead of any content being added; requestWindowFeature fails if it is called after
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        Log.e(TAG, "bundle: " + bundle);

        // With no extras there is no key to read, so the user sees a toast and the activity
        // closes; the return stops the rest of onCreate from running after finish.
        if (bundle == null) {
            Toast.makeText(getBaseContext(), getString(R.string.can_not_use_assign_share), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String storePk = bundle.getString("album_store_pk");
        // Fallback for a plain text share: the shared text itself is used as the store key.
        if(storePk == null) {
            storePk = bundle.getString(Intent.EXTRA_TEXT);
        }
        Log.e(TAG, "storePk: " + storePk);
        if (storePk == null) {
            Toast.makeText(getBaseContext(), getString(R.string.can_not_use_assign_share), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // url is final so the anonymous login listener below can capture it.
        final String url = ServerApiManager.getShareURL(storePk);
        Log.d(TAG, "assignurl: " + url);

        if (LoginManager.getInstance().isLoggedIn()) {
            showPage(url);
        }
        else {
            // When the user is not logged in, the page opens only if onFinished reports a
            // successful login; otherwise nothing is opened here.
            AlvoVanApplication.getApplicationInstance().requireLogin(new OnBoardingStateListener() {
                @Override
                public void onBeginned() {

                }

                @Override
                public void onFinished(boolean loggedIn) {
                    if (loggedIn)
                        showPage(url);
                }

                @Override
                public void notRequired() {

                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Passes this activity as the listener, since it implements both dialog callbacks. Once the
     * page opens, phones are locked to sensor portrait, while devices whose isTablet resource is
     * true keep their orientation.
     */
    private void showPage(String url) {
        UiManager.getInstance().openWebviewDialog(this, url, this);

        if(!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Finishing here means the activity goes away as soon as the dialog detaches.
     */
    @Override
    public void onDetached() {
        finish();
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();

    }

}
