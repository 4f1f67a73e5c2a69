/*
 * Builds a page's graphics state on a background thread and hands it to a listener once all of its
 * layers have loaded and been flattened. Each preparePage call numbers its load, and cancel marks
 * every load numbered so far as cancelled. The worker checks its number before and during its
 * wait, so a cancelled load stops without calling the listener. loadingThread and loadingPath
 * describe the most recently started load, and only that load's own thread clears them.
 */
package com.alvovan.lib.newdrawing.player;

import android.graphics.BitmapFactory;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.LogUtils;

import java.util.List;

class PagesLoader {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static volatile PagesLoader instance;

    static PagesLoader getInstance(){
        if(instance == null){ instance = new PagesLoader(); }
        return instance;
    }

    private volatile Thread loadingThread;
    private volatile String loadingPath;
    /**
     * loadsStarted is only incremented inside the synchronized preparePage, and loadsCancelled
     * holds the highest cancelled number. Example: after three loads, cancel sets loadsCancelled
     * to 3, so loads 1 to 3 stop but a fourth load runs on.
     */
    private int loadsStarted;
    private volatile int loadsCancelled;

    interface PreparedListener{
        void onPrepared(GameGraphicsState state);
    }

    synchronized void preparePage(Photo photo, Action action, Pair<BitmapFactory.Options, Point> backgroundImageBounds, PlayGameView reference, PreparedListener prepareListener){
        final int load = ++loadsStarted;
        loadingThread = new Thread(() -> {
            loadPageThreaded(load, photo, action, backgroundImageBounds, reference, prepareListener);
        });

        // Recording the cover path lets isLoadingPhoto recognise a request for the page that is
        // already being built.
        loadingPath = photo.getCoverImagePath();
        // A cancel covers only the loads started before it, so an earlier cancel does not abort this one.
        loadingThread.start();
    }

    private void loadPageThreaded(int load, Photo photo, Action action, Pair<BitmapFactory.Options, Point> background,
                                  PlayGameView reference, PreparedListener prepareListener){
        LogUtils.log("in");

        GameGraphicsState gameGraphicsState = new GameGraphicsState(reference);
        gameGraphicsState.createTempGifLayer(reference.getContext());

        // A null action gives null stroke points.
        List<Point> strokePoints = action != null ? action.getPoints() : null;

        gameGraphicsState.preSetupGameGraphicsStateFrom(background, photo.getCoverImagePath(),strokePoints, reference, action, photo.getLayers());

        // Cancellation is checked here, after layer setup, and again during the wait below.
        if(isLoadCancelled(load)){
            LogUtils.log("isLoadCancelled()=true");
            onCancelled();
            return;
        }

        // wait until all layers of the page are loaded
        while(!gameGraphicsState.isLayersLoaded()){
            if(isLoadCancelled(load)){
                onCancelled();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the load without calling the listener and without clearing
                // loadingThread.
                LogUtils.loge("interrupted, returning");
                return;
            }
        }

        gameGraphicsState.flatBitmap();

        // The listener runs on the worker thread, outside this object's lock.
        prepareListener.onPrepared(gameGraphicsState);

        synchronized (this) {
            // Clears the markers only if this thread is still the latest load, so an older load
            // finishing late leaves a newer load's markers in place.
            if (loadingThread == Thread.currentThread()) {
                loadingThread = null;
                loadingPath = null;
            }
        }
    }

    boolean isLoading() {
        // True from the start of the latest load until that load finishes or sees its
        // cancellation.
        return loadingThread != null;
    }

    public synchronized void cancel() {
        LogUtils.log("zload cancelling load");
        loadsCancelled = loadsStarted;
    }

    private boolean isLoadCancelled(int load){
        return load <= loadsCancelled;
    }

    private synchronized void onCancelled() {
        if (loadingThread == Thread.currentThread()) {
            loadingThread = null;
            loadingPath = null;
        }
    }

    PreparedListener additionalListener;

    public boolean isLoadingPhoto(Photo photo, PagesManager.LoadListener secondListener) {
        // Matches by cover image path against the load currently in flight.
        return loadingPath != null && photo.getCoverImagePath().equals(loadingPath);
    }
}
