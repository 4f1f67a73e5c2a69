/*
 * Locks an activity's orientation by screen size: large and extra-large screens get sensor-driven
 * landscape and everything else gets sensor-driven portrait.
 */
package it.alvovan.market.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.alvovan.lib.utils.AppUtils;

public class ActivityInitUtils {

    public static void setOrientation(final Activity activity) {
        // screenLayout packs size and other bits, and the AppUtils helpers are given the whole
        // value to test.
        int screenSize = activity.getResources().getConfiguration().screenLayout;

        if (AppUtils.isLargeScreen(screenSize) || AppUtils.isExtraLargeScreen(screenSize)) {
            // The sensor variants still let the device flip 180 degrees within the chosen
            // orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

}
