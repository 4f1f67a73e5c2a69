/*
 * Static screen and view helpers: hit-testing a screen point against a view, reading display size,
 * going fullscreen, converting between dp and pixels, scaling a size to fit a bound, detecting
 * tablets and dimming a button while it is pressed. The tablet flag read through the application
 * instance is cached in a static field after the first call, while the Context overload reads the
 * resource every time.
 */
package com.alvovan.lib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;

public class DisplayUitls {

    /**
     * Null until the first no-argument isTablet call, then keeps that resource value for the life
     * of the process.
     */
    private static Boolean isTablet;

    public static boolean isInsideView(int x, int y, View view) {
        Rect rect = new Rect();
        int location[] = new int[2];

        view.getDrawingRect(rect);
        view.getLocationOnScreen(location);
        // The drawing rect is in view-local coordinates, and offsetting it by the on-screen
        // location moves it into screen coordinates, so x and y must be screen coordinates too.
        rect.offset(location[0], location[1]);

        return rect.contains(x, y);
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();

        // From API 17 getRealSize reports the whole display including system decoration areas,
        // while older versions fall back to getSize, which leaves them out, so results differ
        // across versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        else
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

        return size;
    }

    public static void hideStatusBar(Activity activity) {
        // requestWindowFeature must run before the activity's content view is set, so call this
        // early in onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * Transform value in density independent pixels to actual pixels
     */
    public static float dp2Px(float dp) {
        // Uses the system resources' density, so no Context is needed.
        float dpscale = Resources.getSystem().getDisplayMetrics().density;
        // The added 0.5f rounds correctly when callers cast to int, but the float itself comes out
        // half a pixel larger, e.g. 10dp at density 2 gives 20.5.
        return dp * dpscale + 0.5f;
    }

    /**
     * Transform vlaue in actual pixels to density independent pixels
     */
    public static float px2Dp(float px) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // No rounding term here, so 20.5px at density 2 gives 10.25dp rather than 10.
        return (px / scale);
    }

    public static boolean isLandscapeOrientation(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout;
        // Decides from the configuration's screenLayout value through the AppUtils large and
        // extra-large checks; no orientation field is read.
        return AppUtils.isLargeScreen(screenSize) || AppUtils.isExtraLargeScreen(screenSize);
    }


    /**
     *
     * @param originalWidth image width
     * @param originalHeight image height
     * @param preferredSize device size
     * @param maxSizeFitPercent scale size
     * @return size
     */
    public static Point scaleToFit(int originalWidth, int originalHeight, Point preferredSize, float maxSizeFitPercent) {
        Point newSize = new Point(originalWidth, originalHeight);
        float aspectRatio = (float) originalWidth / originalHeight;
        // The bound is preferredSize divided by maxSizeFitPercent, so a percent below 1 enlarges
        // the bound and above 1 shrinks it.
        int newWidth = (int) (preferredSize.x  / maxSizeFitPercent);
        int newHeight = (int)(preferredSize.y / maxSizeFitPercent);

        // Only sizes smaller than the bound in both dimensions are rescaled; anything else is
        // returned unchanged.
        if(originalWidth < newWidth && originalHeight < newHeight) {
            // The side taken from the bound is its shorter one, and the other side follows from
            // the aspect ratio; e.g. 400x300 into 1080x1920 at percent 1 takes the else branch and
            // gives 1080x810.
            if(newWidth > newHeight) {
                LogUtils.log("set new height ar="+aspectRatio);
                newSize.x = (int) (newHeight * aspectRatio);
                newSize.y = newHeight;
                LogUtils.log("setted as "+newSize.x+"X"+newSize.y);
            } else {
                LogUtils.log("set new height #2 ar="+aspectRatio);
                newSize.y = (int) (newWidth / aspectRatio);
                newSize.x = newWidth;
                LogUtils.log("setted as "+newSize.x+"X"+newSize.y);
            }
        }

        return newSize;
    }

    public static boolean isTablet() {
        if (isTablet != null)
            return isTablet;

        // Needs the application instance to exist by this point, since a null context would throw
        // on getResources.
        Context context = AlvoVanApplication.getApplicationInstance();
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        return isTablet;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


    @SuppressLint("ClickableViewAccessibility")
    public static void setDimmableButton(ImageView button) {
        // On press the background gets a translucent black SCREEN filter, and on release or cancel
        // a fully transparent one; returning false leaves the event unconsumed so normal click
        // handling still runs.
        button.setOnTouchListener((v, event) -> {
            // The button must have a background drawable, otherwise setColorFilter throws on the
            // first touch.
            Drawable imgButton = v.getBackground();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                imgButton.setColorFilter(0xBB000000, PorterDuff.Mode.SCREEN);

            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                imgButton.setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);
            }
            v.setBackgroundDrawable(imgButton);
            return false;
        });
    }
}
