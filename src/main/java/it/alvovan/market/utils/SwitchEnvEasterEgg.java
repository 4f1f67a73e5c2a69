/*
 * Lets a typed text command retarget the production server: the text after the "switchenv " marker
 * becomes the new API base, is persisted in shared preferences, and publish options are reloaded.
 */
package it.alvovan.market.utils;

import android.support.v4.app.FragmentActivity;

import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.PublishOptionsManager;

public class SwitchEnvEasterEgg {

    public static void switchDevEnvironment(String toastText, FragmentActivity activity) {
        // split gives a second element only when the marker occurs, e.g. "x switchenv abc" yields
        // ["x ", "abc"], and "abc" becomes the server.
        String[] serverUrls = toastText.split("switchenv ");
        if (serverUrls.length > 1) {
            // Any session is ended before the server changes, but only when an activity was
            // supplied.
            if (LoginManager.getInstance().isLoggedIn() && activity != null)
                LoginManager.getInstance().logout(null);
            ServerApiManager.SERVER_API_PROD = serverUrls[1];
            SharedPrefManager.getInstance().putString(sharedPrefKey.SERVER_API_PROD.getValue(), ServerApiManager.SERVER_API_PROD);
            PublishOptionsManager.loadPublishOptions(null, true);
        }
    }

}
