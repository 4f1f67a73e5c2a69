package it.alvovan.market;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.NewBaseSplashActivity;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.repository.model.Game;

import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.views.onboarding.OnBoardingController;

/**
 * The market's launcher. The market holds no games of its own at start (its shelf fills from the
 * store), so it waits for no game: after the splash delay it checks whether the onboarding is
 * needed, then opens the main screen. A launch that carries a deep link leaves it to the link.
 */
public class SplashScreenActivity extends NewBaseSplashActivity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    @Override
    protected boolean shouldLoadGamesBeforeStart() {
        return false;
    }

    @Override
    protected boolean firstGameIsLoaded(Game game) {
        return true;
    }

    @Override
    protected boolean gameIsLoaded(Game game) {
        return true;
    }

    @Override
    protected boolean haveDeepLinks() {
        return getIntent() != null && getIntent().getData() != null;
    }

    @Override
    protected void showOnBoarding() {
        OnBoardingController.getInstance().verifyOnBoardingStatus(this, new OnBoardingStateListener() {
            @Override
            public void onBeginned() {
            }

            @Override
            public void onFinished(boolean loggedIn) {
                openMainActivity();
            }

            @Override
            public void notRequired() {
                openMainActivity();
            }
        });
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MarketMainActivity.class;
    }
}
