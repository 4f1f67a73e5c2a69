/*
 * Main-screen base that inflates the subclass layout into parentView and wraps the window's
 * existing callback in GlobalWindowCallback with this activity as listener. goPlay launches the
 * play activity for a game path once gameNotLoaded reports the game ready. When loading is still
 * needed, gameNotLoaded starts async preparation and attaches Observers to the Game and then its
 * Album; these call goPlay again, or gameLoadingFailed on failure. The two wait hooks decide
 * whether ready means a fully loaded album or just one ready photo. Leaving by back press needs a
 * second tap within BACK_DELAY, and a visible loadingPanel consumes a press instead.
 */
package com.alvovan.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.managers.PushManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.window.GlobalWindowCallback;
import com.alvovan.lib.utils.window.WindowEventListener;
import com.alvovan.lib.views.CustomProgressBar;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseMainActivity extends BaseMonetizationActivity implements WindowEventListener {

    private static final String TAG = BaseMainActivity.class.getSimpleName();
    /**
     * When visible, a back press hides it instead of starting the exit sequence.
     */
    protected ViewGroup loadingPanel;


    /**
     * If either wait hook returns true, gameNotLoaded checks load state; if both are false, goPlay
     * starts the play activity immediately.
     */
    protected abstract boolean waitUntilFullGameLoaded();
    /**
     * When true, an album that is still loading but has at least one ready photo counts as ready
     * to play.
     */
    protected abstract boolean waitUntilFirstQuestionLoaded();
    protected abstract int layoutForActivity();
    /**
     * Called when the game or its album reports a failed load, either directly from gameNotLoaded
     * or from an observer.
     */
    protected abstract void gameLoadingFailed(Game game);
    protected abstract Class<? extends PlayGameActivity> playActivityClass();

    /**
     * Stays null if the inflater service is unavailable; it is returned by parentView for
     * BaseActivity's cleanup on destroy.
     */
    private ViewGroup parentView;

    public static final String URL_KEY = "URL";
    public static final String POPULATE_GAME_KEY = "POPULATE_GAME_KEY";

    protected CustomProgressBar progressBar;
    /**
     * Armed by the first back press and reset by a delayed task after BACK_DELAY milliseconds.
     */
    private boolean doubleBackToExitPressedOnce;
    Toast exitToast;

    private static final int BACK_DELAY = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the full flag set applied by setFullScreen during super.onCreate with
        // navigation hiding alone.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated without a root, so it is not added to the window here.
            parentView = (ViewGroup) inflater.inflate(layoutForActivity(), null, false);
        }
        // The window's previous callback is passed in together with this activity, which
        // implements WindowEventListener.
        getWindow().setCallback(new GlobalWindowCallback(getWindow().getCallback(), this));
    }

    @Override
    public ViewGroup parentView() {
        return parentView;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void activityClosingByBackPressed() {}

    /**
     * Returns early while gameNotLoaded reports waiting or failure; observers registered there
     * call goPlay again later. Otherwise the play activity starts with the path under GAME_PATH,
     * and this activity finishes.
     */
    public void goPlay(final String gamePath) {
        if (this.gameNotLoaded(gamePath)) return;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        final Intent intent = new Intent(this, playActivityClass());
        intent.putExtra("GAME_PATH", gamePath);
        // CLEAR_TOP removes activities above an existing play activity in the task, and finish
        // closes this screen so it does not stay behind the game.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns false when the game can be played now, and true when the caller must wait or loading
     * has failed. A game without an album counts as album-not-loaded, so it is never ready at the
     * first check.
     */
    protected boolean gameNotLoaded(final String gamePath) {
        if (waitUntilFullGameLoaded() || waitUntilFirstQuestionLoaded()) {
            Game game = Repository.getInstance().getDownloadedItem(gamePath);
            boolean hasAlbum = (game.getAlbum() != null);
            boolean albumLoaded = hasAlbum && game.getAlbum().isLoaded();
            boolean albumLoadingFailed = hasAlbum && game.getAlbum().isLoadingFailed();
            // Because && binds tighter than ||, this is true when the album exists but is not
            // loaded, or when there is no album at all.
            boolean albumNotLoaded = hasAlbum && game.getAlbum().isNotLoaded() || (!hasAlbum);
            boolean albumLoading = hasAlbum && game.getAlbum().isLoading();
            // Both game and album must be loaded. For example, a loaded game whose album is still
            // loading falls through to the waiting paths.
            if (game.isLoaded() && albumLoaded) {
                return false;
            }
            // A failure on either side is reported at once, and the caller waits no further.
            if (game.isLoadingFailed() || albumLoadingFailed) {
                gameLoadingFailed(game);
                return true;
            } else if (game.isNotLoaded() || albumNotLoaded) {
                // Starts asynchronous preparation, then re-reads whether the album is loading,
                // since its state may have changed.
                game.prepareAsync(true);
                albumLoading = ((game.getAlbum() != null) && game.getAlbum().isLoading());
            }
            if (game.isLoading()) {
                /* in case when we skip to this point */
                if (waitUntilFirstQuestionLoaded()) {
                    try {
                        Album album = game.getAlbum();
                        // In first-question mode one ready photo is enough to start. A missing album
                        // falls through to the observers; any exception is logged as still waiting.
                        if (album != null && album.getReadyPhotos().size() > 0) {
                            return false;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        return true;
                    }
                }
                // Handles three outcomes: both loaded starts play, any failure is reported, and an
                // album still loading hands the waiting over to an album observer. Each path
                // removes this observer before returning.
                game.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        Game game = (((Game) observable));
                        boolean hasAlbum = (game.getAlbum() != null);
                        boolean albumLoaded = hasAlbum && game.getAlbum().isLoaded();
                        boolean albumLoading = hasAlbum && game.getAlbum().isLoading();
                        boolean albumLoadingFailed = hasAlbum && game.getAlbum().isLoadingFailed();
                        if (game.isLoaded() && albumLoaded) {
                            goPlay(gamePath);
                            observable.deleteObserver(this);
                            return;
                        }
                        if (game.isLoadingFailed() || albumLoadingFailed) {
                            gameLoadingFailed(game);
                            observable.deleteObserver(this);
                            return;
                        }
                        if (albumLoading) {
                            observable.deleteObserver(this);
                            // Unlike the album observer in the else branch below, this one can
                            // start play as soon as one photo is ready in first-question mode.
                            game.getAlbum().addObserver(new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    Album album = (Album) observable;
                                    // Returns here, so the failure and isLoaded checks below
                                    // do not run in the same update.
                                    if (waitUntilFirstQuestionLoaded() && (album.getReadyPhotos().size() > 0)) {
                                        goPlay(gamePath);
                                        observable.deleteObserver(this);
                                        return;
                                    }
                                    if (album.isLoadingFailed()) {
                                        gameLoadingFailed(game);
                                        observable.deleteObserver(this);
                                        return;
                                    }
                                    if (album.isLoaded()) {
                                        goPlay(gamePath);
                                        observable.deleteObserver(this);
                                    }
                                }
                            });
                        }
                    }
                });
                // Shown while waiting; goPlay hides it again before launching.
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
            else if (albumLoading) {
                /* in case when we skip to this point */
                if (waitUntilFirstQuestionLoaded() && (game.getAlbum().getReadyPhotos().size() > 0)) {
                    return false;
                }
                // Has no ready-photo shortcut, so even in first-question mode it waits for a full
                // load or a failure.
                game.getAlbum().addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        Album album = (Album) observable;
                        if (album.isLoadingFailed()) {
                            gameLoadingFailed(game);
                            observable.deleteObserver(this);
                            return;
                        }
                        if (album.isLoaded()) {
                            goPlay(gamePath);
                            observable.deleteObserver(this);
                        }
                    }
                });
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
            // Reached whenever no shortcut returned false; play can then only start from an
            // observer.
            return true;
        } else {
            // With no wait hook set, play starts without checking load state.
            return false;
        }
    }

    /**
     * The first press shows a toast and arms the flag. A second press within BACK_DELAY cancels
     * the toast, calls activityClosingByBackPressed and performs the normal back. While
     * loadingPanel is visible, a press only hides it and does not arm the flag.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            if (exitToast != null) exitToast.cancel();
            activityClosingByBackPressed();
            super.onBackPressed();
            return;
        }
        if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE) {
            loadingPanel.setVisibility(View.GONE);
            return;
        }
        doubleBackToExitPressedOnce = true;
        exitToast = Toast.makeText(this, getString(R.string.tap_again_to_exit), Toast.LENGTH_LONG);
        exitToast.show();
        final BaseMainActivity activity = this;
        // The Handler uses the calling thread's looper; after 3000 ms the flag clears, so a later
        // press starts over.
        new Handler().postDelayed(() -> {
            activity.exitToast = null;
            doubleBackToExitPressedOnce = false;
        }, BACK_DELAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGlobalTouchEvent(MotionEvent motionEvent) {

    }

    /**
     * Registers only when PushManager finds Play Services available; otherwise it only logs the
     * error string.
     */
    protected void registerGoogleCloudMessages(String sender) {
        if (PushManager.getInstance().checkPlayServices(this)) {
            PushManager.getInstance().gcmRegistration(sender);
        } else {
            Log.i(TAG, getResources().getString(R.string.googlePlayServicesError));
        }
    }
}
