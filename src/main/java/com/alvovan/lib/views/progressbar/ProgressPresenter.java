package com.alvovan.lib.views.progressbar;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvovan.lib.player.ProgressDatabase;
import com.alvovan.lib.player.ProgressEntity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a game's progress per page (a percentage each) in ProgressDatabase under its store pk,
 * and shows it in a ProgressView. A page without actions counts as done once started.
 */
public class ProgressPresenter {

    private static final String TAG = "ProgressPresenter";
    private static final int COMPLETE = 100;

    /**
     * One thread, so loads and stores run in the order they were asked for.
     */
    private static final ExecutorService sDatabaseExecutor = Executors.newSingleThreadExecutor();

    private final ProgressView mView;
    private final List<Integer> mActionCounts;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int[] mProgress;
    /**
     * Until the stored progress is read, storing would overwrite it with nothing done.
     */
    private boolean mLoaded;

    /**
     * Loads the stored progress of the game, shows it, then runs onReady on the main thread.
     *
     * @param actionCounts the number of actions of each page, in page order
     */
    public ProgressPresenter(ProgressView view, List<Integer> actionCounts, String storePk, Runnable onReady) {
        mView = view;
        mActionCounts = actionCounts;
        mProgress = new int[actionCounts.size()];
        sDatabaseExecutor.execute(() -> {
            int[] stored = load(storePk);
            mMainHandler.post(() -> {
                if (stored != null && stored.length == mProgress.length) {
                    mProgress = stored;
                }
                mLoaded = true;
                updateView();
                if (onReady != null) {
                    onReady.run();
                }
            });
        });
    }

    /**
     * @return the first page not done yet, or null when every page is
     */
    public Integer getNextIncompleteSegment() {
        for (int i = 0; i < mProgress.length; i++) {
            if (mProgress[i] < COMPLETE) {
                return i;
            }
        }
        return null;
    }

    /**
     * Sets every page back to not started and stores that.
     *
     * @param keepView true to leave the bar as it is on screen
     */
    public void reset(String storePk, boolean keepView) {
        mProgress = new int[mProgress.length];
        storeProgress(storePk);
        if (!keepView) {
            updateView();
        }
    }

    public void storeProgress(String storePk) {
        if (storePk == null || !mLoaded) {
            return;
        }
        final int[] progress = mProgress.clone();
        sDatabaseExecutor.execute(() -> {
            try {
                ProgressDatabase.getInstance().progressDao().insert(new ProgressEntity(storePk, progress));
            } catch (Exception e) {
                Log.e(TAG, "storeProgress", e);
            }
        });
    }

    /**
     * @param percent the page's answered share as the player reports it: one below the percentage
     */
    public void onQuestionCompleted(int pageIndex, int actionIndex, int percent) {
        setPageProgress(pageIndex, percent + 1);
    }

    /**
     * Makes the page the current one.
     *
     * @param percent not needed: a page's progress comes from onQuestionCompleted
     */
    public void onSlideStarted(int pageIndex, int percent) {
        if (pageIndex < 0 || pageIndex >= mProgress.length) {
            return;
        }
        if (mActionCounts.get(pageIndex) == 0) {
            mProgress[pageIndex] = COMPLETE;
        }
        if (mView != null) {
            mView.setCurrentSegment(pageIndex);
        }
        updateView();
    }

    private void setPageProgress(int pageIndex, int percent) {
        if (pageIndex < 0 || pageIndex >= mProgress.length) {
            return;
        }
        // Progress only grows: replaying a page does not take back what was done.
        mProgress[pageIndex] = Math.max(mProgress[pageIndex], Math.max(0, Math.min(COMPLETE, percent)));
        updateView();
    }

    private void updateView() {
        if (mView != null) {
            mView.setProgress(mProgress);
        }
    }

    private static int[] load(String storePk) {
        if (storePk == null) {
            return null;
        }
        try {
            ProgressEntity entity = ProgressDatabase.getInstance().progressDao().get(storePk);
            return entity != null ? entity.progress : null;
        } catch (Exception e) {
            Log.e(TAG, "load", e);
            return null;
        }
    }
}
