/*
 * Stateless Android helpers: navigation bar height, dp/px conversion, connectivity checks,
 * screen-size tests on a screenLayout bitfield, API level checks, per-game best scores in
 * SharedPreferences, and a few activity and app-identity checks. Methods that need a platform
 * object take it as a parameter, except the one-argument convertDpToPixel, which reads resources
 * from the application context.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.application.AlvoVanApplication;

public class AppUtils {

    public static final String PREFERENCES_ID = "PREFERENCES_ID";
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Returns 0 when the device reports hardware keys or a back key. Otherwise the system dimen is
     * read in px and converted to dp. For example, 144 px at densityDpi 480 gives 144 / 3 = 48.
     */
    public static int getNavBarHeight(Resources resources, boolean hasHard, int screenLayout, int orientation) {
        int result = 0;
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (hasHard || hasBackKey) {
            return (int) convertPixelsToDp(result, resources.getDisplayMetrics());
        }

        final boolean isTablet = isTablet(screenLayout);

        final int resourceId;
        if (isTablet) {
            resourceId = resources
                    .getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        } else {
            // On phones in landscape the bar sits at the side, so its width is used instead of a
            // height.
            resourceId = resources
                    .getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
        }

        // getIdentifier returns 0 when the dimen does not exist, which leaves the result at 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return (int) convertPixelsToDp(result, resources.getDisplayMetrics());
    }

    /**
     * 	convert pixels to dp
     * @param px pixel to convert
     * @param dm display metrics
     * @return value in dp
     */
    private static float convertPixelsToDp(float px, DisplayMetrics dm) {
        // For example, 96 px at densityDpi 320 gives 96 / 2 = 48 dp.
        return px / (dm.densityDpi / 160f);
    }

    public static boolean isNetworkAvailable(ConnectivityManager cm) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network yields false rather than an exception.
        return activeNetwork != null && activeNetwork.isConnected();
    }
    public static boolean isDeviceOnMobile(ConnectivityManager cm){
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobile != null && mobile.isConnected());
    }

    public enum SelectableMode {CENTER, LEFT_TOP, LEFT_BOTTOM};

    /**
     * The score may have been stored as an int, and then getFloat throws. In that case the int is
     * only logged, and 0 is returned as if no best result existed.
     */
    public static float bestResultForGame(SharedPreferences preferences, String gameIdentifier) {
        try {
            return preferences.getFloat(gameIdentifier, 0);
        } catch (Exception e) {
            try {
                Log.e(TAG, "Error getting game best result "+preferences.getInt(gameIdentifier, 0));
            } catch (Exception e1) {
                Log.e(TAG, "bestResultForGame", e1);
            }
            return  0;
        }
    }

    public static void setBestResultForGame(SharedPreferences preferences, String gameIdentifier, float bestResult) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(gameIdentifier, bestResult);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static float convertDpToPixel(float dp, Resources resources){
        // The inverse of convertPixelsToDp: 16 dp at densityDpi 320 gives 32 px.
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        return px;
    }
    public static float convertDpToPixel(float dp){
        return convertDpToPixel(dp, AlvoVanApplication.getAppContext().getResources());
    }

    public static float dp2px(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * The size bits are compared with >=, so both LARGE and XLARGE count as tablet.
     */
    public static boolean isTablet(int screenLayout) {
        return (screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeScreen(int screenLayout) {
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isExtraLargeScreen(int screenLayout) {
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isScreenLargerThanNormal(int screenLayout) {
        return isLargeScreen(screenLayout) || isExtraLargeScreen(screenLayout);
    }

    public static boolean hasFroyo() {
        // Can use static final constants like FROYO, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Compares the package name with one fixed application id; a null context gives false.
     */
    public static boolean isThomasApp(Context context){
        String packageName = context != null ? context.getPackageName() : "";
        return context != null && "com.animocabrands.google.thomasWorld".equals(packageName);
    }

    public static String getPopoverMenuFontName(Context context) {
        // The font name comes from resources only for that specific app; every other app gets the
        // bundled medium font file.
        return AppUtils.isThomasApp(context) ? context.getString(R.string.content_app_custom_font_name) : "font-medium.ttf";
    }

    public static void setFullScreen(Context context) {
        if (context == null) {
            return;
        }

        // Contexts that are not a BaseActivity are left unchanged.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).setFullScreen();
        }
    }

    /**
     * Anything that is not a BaseActivity, including null, is reported as running.
     */
    public static boolean isActivityRunning(Activity activity) {
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).isActive();
        }
        return true;
    }
}
