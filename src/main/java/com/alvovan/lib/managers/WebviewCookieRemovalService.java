/*
 * Static helpers keep the WebView cookie store in step with the cookies saved by
 * SharedPrefManager: clearCookies wipes all WebView cookies, and setCookieOnLogin writes the saved
 * sessionid back as a cookie for the app's domain. Both choose API calls by SDK level, using
 * CookieManager.flush from Lollipop MR1 onward and CookieSyncManager below it.
 * SharedPrefManager.init calls them in that order, so each launch first wipes WebView cookies and
 * then restores the saved session cookie.
 */
package com.alvovan.lib.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.application.AlvoVanApplication;

import java.util.Map;

public class WebviewCookieRemovalService {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("CookieRemovalService", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // With null callbacks, the removals report no completion.
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On older releases nothing is cleared while the application instance is unavailable.
            Context context = getApplicationContext();
            if (context == null) {
                return;
            }
            Log.d("CookieRemovalService", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            try {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            } catch (RuntimeException e) {
                Logger.e("CookieRemovalService", e.getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setCookieOnLogin() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
        Map<String, String> cookies = sharedPrefManager.getCookies();

        // Does nothing when no cookies are stored.
        if (!cookies.isEmpty()) {

            Context context = getApplicationContext();
            if (context != null) {
                // On older releases CookieSyncManager.getInstance throws unless createInstance ran
                // first, so the sync below is skipped when there is no context.
                CookieSyncManager.createInstance(context);
            }
            CookieManager cookieManager = CookieManager.getInstance();

            for (String key : cookies.keySet()) {
                if (key.equals("sessionid")) {
                    // A stored value abc becomes "sessionid=abc" with the domain and Path=/
                    // attributes; cookie acceptance is turned on before the cookie is set.
                    String cookieString = key + "=" + cookies.get(key) + "; domain=kidsapp.example; Path=/";
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie("kidsapp.example", cookieString);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        cookieManager.flush();
                    } else if (context != null) {
                        CookieSyncManager.getInstance().sync();
                    }
                }
            }
        }
    }

    /**
     * Returns null until the application object exists, and both helpers check for that.
     */
    public static Context getApplicationContext() {
        if (AlvoVanApplication.getApplicationInstance() == null) {
            return null;
        }
        return AlvoVanApplication.getApplicationInstance().getApplicationContext();
    }
}
