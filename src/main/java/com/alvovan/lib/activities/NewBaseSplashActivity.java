/*
 * Holds a splash screen on display until two conditions meet: a fixed delay has passed and, when
 * games must be loaded first, the Repository singleton reports its first item as a ready Game.
 * onCreate picks the orientation and layout, then subscribes to the Repository and checks its
 * current state at once. onResume starts the intro music and the delay timer. Both update and the
 * timer end by calling openMainActivityIfNeeded, which launches the main activity once, and only
 * after both flags are set. A load failure shows a dialog to restart or exit, and a back press
 * stops any later launch.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.DisplayUitls;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses react to each loaded game and supply the main activity class. When nothing is
 * preloaded, they also decide between deep links and onboarding.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class NewBaseSplashActivity extends BaseMonetizationActivity implements Observer {

    public static final String PUSH_DATA = "data";
    private static final String TAG = NewBaseSplashActivity.class.getSimpleName();
    protected ViewGroup mRootView;
    protected boolean isLandscape = true;
    // Three seconds, so the splash stays up at least this long even when games are ready sooner.
    private static final long SPLASH_DURATION = TimeUnit.SECONDS.toMillis(3);


    // Set by onBackPressed. Once true, update drops every later notification, and
    // openMainActivityIfNeeded finishes without launching.
    private boolean mBackPressed = false;
    private LinearLayout mProgressBarLayout;
    // Keeps the intro music to a single start, although every onResume runs playIntro again.
    private boolean mIntroPlayed;
    /* do not let the splash screen to start the main intent unless this holds true */
    private boolean mIsPreparingDone = false;
    // Guards against a second launch, since update and any pending timer can each reach
    // openMainActivityIfNeeded after both flags are set.
    private boolean mIsMainLaunched = false;
    // Set only by the delayed callback in playIntro, and only while the activity is active.
    private boolean mIsDelayFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because it is what inflates mRootView.
        setupScreenOrientation();
        setContentView(mRootView);
        mProgressBarLayout = (LinearLayout) findViewById(R.id.installingProgressBarLayout);
        // Comes after mProgressBarLayout is found, because the immediate update may open the error
        // alert, which hides that layout.
        initRepositoryInNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the screen schedules another delayed check;
        // mIsMainLaunched keeps the launch to one.
        handlePushEvent();
    }

    //region Repository init.
    protected boolean shouldLoadGamesBeforeStart() {
        // Subclasses return false to skip the Repository entirely. The timer then shows onboarding
        // or finishes instead of waiting for games.
        return true;
    }

    protected int getViewID(boolean isLandscape) {
        if (isLandscape) {
            return R.layout.new_splash_screen_activity;
        } else {
            return R.layout.new_splash_screen_activity_port;
        }
    }

    protected void setupScreenOrientation() {
        isLandscape = DisplayUitls.isLandscapeOrientation(this);
        setupScreenOrientation(isLandscape);
        // Inflated without a parent. The result becomes the content view in onCreate and is what
        // parentView returns.
        mRootView = (ViewGroup) getLayoutInflater().inflate(getViewID(isLandscape), null);
    }

    @SuppressLint("InlinedApi")
    protected void setupScreenOrientation(boolean isLandscape) {
        if (isLandscape) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void initRepositoryInNeeded() {
        if (shouldLoadGamesBeforeStart()) {
            Repository.getInstance().addObserver(this);
            // Checks the state present at subscription time instead of waiting for the next
            // notification.
            update(Repository.getInstance(), null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (mBackPressed) return;
        if (!Repository.class.isInstance(observable)) {
            return;
        }
        Repository repo = (Repository) observable;

        Log.d(TAG, "update " + repo.getCurrentState());
        if (repo.isLoadingFailed()) {
            Log.d(TAG, "Repository loading failed, error = " + repo.getCurrentErrorType());
            showErrorAlert(getString(R.string.something_went_wrong));
            return;
        }

        if (repo.isLoading()) {
            Log.d(TAG, "Repository is loading, progress = " + repo.getCurrentProgress().toString());
            return;
        }

        List<?> games = repo.getDownloadedItems();
        // An empty list stops here. ASSETS_EMPTY and UNKNOWN get the alert; any other error type
        // returns without a message.
        if (games.size() == 0) {
            switch (Repository.getInstance().getCurrentErrorType()) {
                case ASSETS_EMPTY:
                case UNKNOWN:
                    showErrorAlert(getString(R.string.something_went_wrong));
                    break;
            }
            return;
        }
        // Items present while the repository is still not fully loaded also wait for a later
        // notification.
        if (!repo.isLoaded()) {
            return;
        }
        // check for complete game loaded
        for (Object item : games) {
            if (Game.class.isInstance(item)) {
                Log.d(TAG, ((Game) item).path);

                gameIsLoaded((Game) item);
            }
        }
        // Only the first item decides readiness. The launch is attempted both here and from the
        // playIntro timer, so whichever finishes last opens the main activity.
        if (Game.class.isInstance(games.get(0))) {
            Game game = (Game) games.get(0);
            firstGameIsLoaded(game);

            gameIsLoaded(game);
            Log.d(TAG, game.path + " is loaded");
            /* first game is ready to play */
            mIsPreparingDone = true;
            openMainActivityIfNeeded();
        } else {
            Log.d(TAG, games.get(0) + " is not a ready Game yet");
        }
    }

    protected abstract boolean firstGameIsLoaded(Game game);

    protected abstract boolean gameIsLoaded(Game game);

    @Override
    public ViewGroup parentView() {
        return mRootView;
    }

    private void showErrorAlert(String message) {
        // The dialog callbacks use this reference. Try again finishes and restarts this activity
        // with the same intent, giving a fresh load. Exit or cancelling just finishes.
        NewBaseSplashActivity self = this;
        mProgressBarLayout.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.try_again),
                        (dialog, which) -> {
                            Intent intent = self.getIntent();
                            self.finish();
                            self.startActivity(intent);
                        })
                .setNegativeButton(getString(R.string.Exit),
                        (dialog, which) -> self.finish())
                .setOnCancelListener(dialog -> self.finish());

        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes, so a destroyed activity gets no more Repository updates.
        Repository.deleteObserverStatic(this);
    }

    //endregion

    private synchronized void openMainActivityIfNeeded() {
        // Example: if games are ready at 1 s, update sets mIsPreparingDone and returns here; the 3
        // s timer then sets mIsDelayFinished and passes. If loading takes 5 s, the timer returns
        // here and the later update passes.
        if (!mIsPreparingDone || !mIsDelayFinished) {
            return;
        }
        if (mIsMainLaunched) {
            return;
        }
        // The splash finishes even after a back press, but the main activity starts only when back
        // was not pressed.
        finish();
        if (!mBackPressed) {
            mIsMainLaunched = true;
            if (shouldLoadGamesBeforeStart()) {
                Repository.deleteObserverStatic(this);
            }
            launchMainActivity();
        }
    }

    private void playIntro() {
        playBackgroundMusic();
        NewBaseSplashActivity self = this;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            // An inactive activity ignores the timer, so nothing is launched or shown.
            if (!self.mActive) {
                return;
            }
            self.mIsDelayFinished = true;
            // Without preloading, the timer alone decides: onboarding when there are no deep
            // links, otherwise the splash just finishes.
            if (!shouldLoadGamesBeforeStart()) {
                if (!haveDeepLinks()) {
                    showOnBoarding();
                } else {
                    self.finish();
                }
            } else {
                openMainActivityIfNeeded();
                // While the launch still waits and the Repository is installing, the progress bar
                // appears.
                if (!mIsMainLaunched && Repository.getInstance().isInstalling()) {
                    mProgressBarLayout.setVisibility(View.VISIBLE);
                }
            }
        }, SPLASH_DURATION);
    }

    protected abstract boolean haveDeepLinks();

    protected abstract void showOnBoarding();

    public void handlePushEvent() {
        playIntro();
    }

    protected synchronized void openMainActivity() {
        // Unlike openMainActivityIfNeeded, this ignores both flags and the back press, and starts
        // the main activity before finishing.
        launchMainActivity();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, so notifications that arrive during or after finishing
        // are ignored.
        mBackPressed = true;
        if (shouldLoadGamesBeforeStart()) {
            Repository.deleteObserverStatic(this);
        }
        super.onBackPressed();
    }

    public void playBackgroundMusic() {
        if (!mIntroPlayed) {
            MediaLibrary.playIntro(this);
            mIntroPlayed = true;
        }
    }

    @Override
    protected abstract Class<? extends BaseMainActivity> getMainActivityClass();
}
