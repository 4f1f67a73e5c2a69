/*
 * Wraps three SharedPreferences files named after the package: the main file and files with the
 * suffixes _COOKIES and _SCORE. The first init syncs the production server API URL between
 * preferences and ServerApiManager, wipes WebView cookies and restores the saved session cookie,
 * and counts sessions. The plain getters return "", 0 or false for missing keys. storeCookies
 * parses cookie header strings into the cookies file; getCookies and getCookiesString read them
 * back, and WebviewCookieRemovalService uses getCookies.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.server.ServerApiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedPrefManager {

    private final static String TAG = SharedPrefManager.class.getSimpleName();
    private static SharedPrefManager msInstance;
    private static SharedPreferences msPrefs;
    private static SharedPreferences cookiesPrefs;
    private static SharedPreferences scorePrefs;


    private SharedPrefManager() {
    }

    /**
     * Not synchronized. The body runs only on the first call, and later context arguments are
     * ignored.
     */
    public static SharedPrefManager init(Context context) {
        if (msInstance == null) {
            msInstance = new SharedPrefManager();
            msPrefs = context.getSharedPreferences(context.getPackageName(), 0);
            cookiesPrefs = context.getSharedPreferences(context.getPackageName() + "_COOKIES", 0);
            scorePrefs = context.getSharedPreferences(context.getPackageName() + "_SCORE", 0);

            // On a fresh install the key is empty, so the built-in URL is saved; otherwise the
            // saved URL replaces ServerApiManager.SERVER_API_PROD.
            if (msPrefs != null && msPrefs.getString(sharedPrefKey.SERVER_API_PROD.getValue(), "").equals("")) {
                msInstance.putString(sharedPrefKey.SERVER_API_PROD.getValue(), ServerApiManager.SERVER_API_PROD);
            } else {
                ServerApiManager.SERVER_API_PROD = msInstance.getString(sharedPrefKey.SERVER_API_PROD.getValue());
            }
            // setCookieOnLogin calls SharedPrefManager.getInstance(), which returns this instance
            // without recursing because msInstance is already assigned above.
            WebviewCookieRemovalService.clearCookies();
            WebviewCookieRemovalService.setCookieOnLogin();
            // A missing key reads as 0, so the first launch stores 1.
            msInstance.putInt("sessions_count", msInstance.getInt("sessions_count") + 1);
        }
        return msInstance;
    }

    public static SharedPrefManager getInstance() {
        if (msInstance == null) {
            init(AlvoVanApplication.getAppContext());
        }

        return msInstance;
    }

    public void putString(String key, String value) {
        msPrefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return msPrefs.getString(key, "");
    }

    public void putInt(String key, int value) {
        msPrefs.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        return msPrefs.getInt(key, 0);
    }

    public void putBoolean(String key, Boolean bln) {
        msPrefs.edit().putBoolean(key, bln).commit();
    }

    /**
     * Each entry needs "name=value" before its first semicolon. For example, "sessionid=abc;
     * Path=/" stores key sessionid with value abc. An entry without ';' or '=' makes indexOf
     * return -1, and substring then throws. After all entries are stored, the session cookie is
     * pushed to the WebView again.
     */
    public void storeCookies(List<String> cookiesList) {
        SharedPreferences.Editor editor = cookiesPrefs.edit();
        for (String cookie : cookiesList) {
            String cookieVal = cookie.substring(0, cookie.indexOf(";"));
            String key = cookieVal.substring(0, cookieVal.indexOf("="));
            String value = cookieVal.substring(cookieVal.indexOf("=") + 1, cookieVal.length());
            editor.putString(key, value);
            if (key.equals("sessionid")) {
                Log.d(TAG, "getCookiesString: COOKIE SESSIONID CREATED");
            }
            editor.apply();
        }
        WebviewCookieRemovalService.setCookieOnLogin();
    }

    /**
     * Copies every stored entry into a new map, turning each value into text with toString.
     */
    public Map<String, String> getCookies() {
        Map<String, String> cookiesMap = new HashMap();
        SharedPreferences store = cookiesPrefs;
        Map<String, ?> all = store.getAll();

        for (Map.Entry entry : all.entrySet()) {
            cookiesMap.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return cookiesMap;
    }

    /**
     * Emits only sessionid, with a trailing separator, for example "sessionid=abc; "; returns ""
     * when none is stored.
     */
    public String getCookiesString() {
        Map<String, String> ckMap = this.getCookies();
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : ckMap.entrySet()) {
            if (entry.getKey().equals("sessionid")) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("; ");
            }
        }
        return sb.toString();
    }

    /**
     * The context only decides whether WebView cookies are wiped; the stored cookies file is
     * cleared in every case.
     */
    public void removeCookies(Context context) {
        if (context != null) {
            WebviewCookieRemovalService.clearCookies();
        }
        SharedPreferences.Editor editor = cookiesPrefs.edit();
        editor.clear();
        editor.apply();
    }

    public Boolean getBoolean(String key) {
        return msPrefs.getBoolean(key, false);
    }

    public void removePreference(String prefKey) {
        msPrefs.edit().remove(prefKey).apply();
    }

    public Boolean contains(String key) {
        return msPrefs.contains(key);
    }


}
