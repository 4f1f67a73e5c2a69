package it.alvovan.market;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.alvovan.lib.adapters.CreatorAdapter;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.receivers.NetworkChangeReceiver;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.ServerApiManager;
import com.squareup.leakcanary.RefWatcher;

import it.alvovan.market.activities.ProfileDetailsActivity;
import it.alvovan.market.adapters.CreatorAdapterImpl;
import it.alvovan.market.views.onboarding.OnBoardingController;
import it.alvovan.market.views.onboarding.OnBoardingScreen;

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
        ImageManager.init(this);
        PlayForeverManager.init();
        Repository.init(this);
        // Nothing else turns connectivity changes into the app's local "connectivity_change" and
        // "network_changed" broadcasts.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setupAlvoVanAnalytics();
    }

    /**
     * Login is the onboarding flow started at its login screen; the listener hears how it ends.
     */
    @Override
    public void requireLogin(OnBoardingStateListener onBoardingStateListener) {
        OnBoardingController.getInstance().beginOnBoarding(this, onBoardingStateListener, OnBoardingScreen.LOGIN_SCREEN);
    }

    @Override
    public void showProfile(Context context, String userId) {
        ProfileDetailsActivity.startActivityForResult(context, userId);
    }

    @Override
    public CreatorAdapter getCreatorAdapter() {
        return new CreatorAdapterImpl();
    }

    /**
     * The leak watcher of the app; a build without leak analysis watches nothing.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return ((AlvoVanPlayer) getApplicationInstance()).mRefWatcher;
    }
}
