package it.alvovan.market;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.ServerApiManager;
import com.squareup.leakcanary.RefWatcher;

/**
 * The market's Application: after the library's own start it sets the version and brings up the
 * library's singletons, the stored server host first (SharedPrefManager), then the managers, the
 * repository of games and the analytics of the session.
 */
public class AlvoVanPlayer extends AlvoVanApplication {

    private RefWatcher mRefWatcher = RefWatcher.DISABLED;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ServerApiManager.VERSION = version;

        SharedPrefManager.init(this);
        LoginManager.init();
        RequestsManager.init();
        DeepLinksManager.init();
        UiManager.init(this);
        ContentManager.init();
        PlayForeverManager.init();
        Repository.init(this);
        setupAlvoVanAnalytics();
    }

    /**
     * The leak watcher of the app; a build without leak analysis watches nothing.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return ((AlvoVanPlayer) getApplicationInstance()).mRefWatcher;
    }
}
