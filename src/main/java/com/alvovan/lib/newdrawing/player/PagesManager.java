/*
 * Keeps a small cache of page graphics states around the page on screen: current, prepared (a page
 * being brought in), and two neighbouring slots called next and previous. preparePhoto reuses a
 * cached state when the requested cover path matches. Otherwise it asks PagesLoader to build one
 * in the background, and the loader's callback stores the result as prepared and notifies a
 * LoadListener. setCurrentPage then promotes the matching state to current and shifts the others
 * between slots, and canGoToPage reports in advance whether a cached state matches the requested
 * page. setup must supply the view before any loading, and free releases every cached state.
 */
package com.alvovan.lib.newdrawing.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.util.Objects;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.LogUtils;

public class PagesManager{

    public interface LoadListener{
        void onLoaded();
    }

    /**
     * Each transition is logged along with the new state.
     */
    void setState(State state) {
        this.state = state;
        LogUtils.log("setState "+state);
    }

    enum State{
        OFF,
        LOADING,
        LOADED,
        SETTING,
        SETTED
    }

    /**
     * Set by the constructor, so getInstance returns null until a PagesManager is created, and
     * after that it returns the most recently created one.
     */
    private static PagesManager instance;
    public static PagesManager getInstance(){
        return instance;
    }

    private GameGraphicsState current, prepared, next, previous;
    private PlayGameView reference;
    private LoadListener secondListener;

    public PagesManager(){
        instance = this;
    }

    /**
     * Sets the state to OFF, cancels any load in PagesLoader, frees every cached state, and drops
     * all references.
     */
    public synchronized void free() {
        setState(State.OFF);
        abortPrepare();

        if(next != null){
            next.free();
        }
        if(current != null){
            current.free();
        }
        if(prepared != null){
            prepared.free();
        }
        if(previous != null){
            previous.free();
        }
        reference = null;
        current = next = previous = prepared = null;

        reference = null;
        preparingThread = null;
    }

    GameGraphicsState getCurrentPage(){
        return current;
    }

    /**
     * Compares cover paths only; a null current gives false.
     */
    boolean isCurrentPageAndNextPageEquals(String nextCoverImagePath){
        return current != null && current.getCoverImagePath().equals(nextCoverImagePath);
    }

    private State state;
    synchronized boolean setCurrentPage(boolean slidePrev, int slideId, String path) {
        setState(State.SETTING);
        LogUtils.log("zload in " + slidePrev + "//" + slideId);

        // Fast path, taken when a current page exists and prepared already holds the requested
        // cover. With slidePrev, the old current moves to previous (the old previous is freed) and
        // next is freed and cleared. Otherwise the old current becomes next.
        if((current != null) && (prepared != null) && (prepared.getCoverImagePath() != null) && prepared.getCoverImagePath().equals(path)){

            if(slidePrev){
                LogUtils.log("zload before previous = " + previous + ", current=" + current);

                if(previous != null){
                    LogUtils.log("free previous");
                    previous.free();
                }

                previous = current;
                if(next != null){
                    next.free();
                }
                next = null;
            }
            else {
                next = current;
            }

            // Stops the outgoing page's animation before prepared takes its place.
            current.controlAnimation(false);
            current = prepared;
            prepared = null;

            LogUtils.log("zload after previous = " + previous + ", current=" + current);

            setState(State.SETTED);
            return true;
        }

        // Slow path with slidePrev: previous is freed, then next is taken if its path matches, or
        // else prepared if its path matches. next is cleared either way. Example: next holds
        // "b.jpg" and path is "b.jpg", so next becomes current and the method returns true.
        if(slidePrev){
            LogUtils.log("zload setcurrentpage "+previous);
            if(previous != null){
                LogUtils.log("free previous #2");
                previous.free();
                previous = null;
            }
            current = null;
            GameGraphicsState res = null;
            LogUtils.log("zload setcurrentpage 2 "+prepared);
            if((next != null) && path.equals(next.getCoverImagePath())){
                res = next;
            }
            else if((prepared != null) && path.equals(prepared.getCoverImagePath())){
                res = prepared;
            }
            next = null;

            if(res != null){

                current = res;
                setState(State.SETTED);
                prepared = null;
                return true;
            }
            else {
                setState(State.SETTED);
                return false;
            }
        }
        else {
            // Slow path without slidePrev: the old current moves into next, after the earlier next
            // is freed. previous is used if its path matches, otherwise prepared. previous is then
            // freed unless it was the one taken.
            if(next != null){
                next.free();
            }

            next = current;
            current = null;
            GameGraphicsState res = null;
            if((previous != null) && path.equals(previous.getCoverImagePath())){
                res = previous;
            }

            if(res == null){
                if((prepared != null) && path.equals(prepared.getCoverImagePath())){
                    res = prepared;
                }
            }

            if((previous != null) && (previous != res)){
                previous.free();
            }
            previous = null;

            if(res != null){

                current = res;
                setState(State.SETTED);
                prepared = null;
                return true;
            }
            else {
                // Returning false leaves current null.
                setState(State.SETTED);
                return false;
            }
        }

    }

    /**
     * Requires a current page; current is null after free or after a failed setCurrentPage.
     */
    void swapCurrentPage() {
        current.swapGraphicsStates();
    }

    synchronized void preparePhoto(Photo photo, Action action, Pair<BitmapFactory.Options, Point> backgroundImageBounds, LoadListener secondListener){
        setState(State.LOADING);

        // Each call starts by freeing and clearing previous.
        if(previous != null){
            previous.free();
            previous = null;
        }

        // If nothing is prepared and the loader is already building this cover, only the listener
        // is recorded, and the pending loader callback notifies it.
        if((prepared == null) && PagesLoader.getInstance().isLoadingPhoto(photo, secondListener)){
            this.secondListener = secondListener;
            return;
        }

        if((photo == null) || (backgroundImageBounds == null)){
            LogUtils.logCritical("photo/action/bgimage null " + photo + "/" + action + "/" + backgroundImageBounds);
            return;
        }

        // If the current page already shows an action that equalTo matches, the listener is told
        // at once and nothing is loaded.
        if((current != null) && (current.getAction() != null) && (action != null) && (current.getAction().getOrder() != null)){
            if(current.getAction().equalTo(action)){
                LogUtils.loge("in slide to current page ");

                if(secondListener != null){
                    secondListener.onLoaded();
                }

                return;
            }
        }

        prepared:{
            // breaking out of "next" starts loading the page, breaking out of "prepared" reuses a cached one
            next:{
                if((previous != null) && photo.getCoverImagePath().equals(previous.getCoverImagePath())){
                    if((action != null) && (previous.getAction() != null)){
                        if(!Objects.equals(action.getOrder(), previous.getAction().getOrder())){
                            prepared = null;
                            break next;
                        }
                    }

                    LogUtils.log("zload in slide to prev page");
                    prepared = previous;

                    setState(State.LOADED);
                    break prepared;
                }

                // A cached next state with this cover is freed and rebuilt, not reused.
                if((next != null) && photo.getCoverImagePath().equals(next.getCoverImagePath())){
                    next.free();
                    next = null;
                    break next;
                }

                // A prepared state for a different cover is freed, and a new load starts.
                if((prepared != null) && !photo.getCoverImagePath().equals(prepared.getCoverImagePath())){
                    LogUtils.log("zload prepared not linked to required photo, clear all");
                    LogUtils.log("zload prepared="+(photo.getCoverImagePath())+"/"+(prepared.getCoverImagePath()));

                    LogUtils.log("zload prepared = "+prepared);
                    LogUtils.log("zload next = "+next);
                    LogUtils.log("zload previous = "+previous);

                    if(prepared != null){
                        LogUtils.log("free prepared");
                        prepared.free();
                    }

                    prepared = null;

                    break next;
                }

                // A prepared state for this cover is reused unless both actions exist and their
                // orders differ. Reuse notifies the listener right away and skips the loader.
                if(prepared != null){
                    if((action != null) && (prepared.getAction() != null)){
                        if(!Objects.equals(action.getOrder(), prepared.getAction().getOrder())){
                            prepared.free();
                            prepared = null;
                            break next;
                        }
                    }

                    LogUtils.log("in slide to prepared page "+prepared+":"+prepared.getCoverImagePath());

                    setState(State.LOADED);

                    if(secondListener != null){
                        secondListener.onLoaded();
                    }

                    return;
                }
            }

            // Reached after the next block ends or breaks. Without a view from setup, nothing is
            // loaded.
            if(reference == null){
                LogUtils.log("abrt no reference");
                return;
            }

            LogUtils.log("preparing photo "+photo.getCoverImagePath());
            PagesLoader.PreparedListener preparedListener = genPrepareListener(secondListener);
            PagesLoader.getInstance().preparePage(photo, action, backgroundImageBounds, reference, preparedListener);
        }

    }

    /**
     * Runs on the loader thread and locks this manager before storing the result as prepared. It
     * notifies the listener passed in, or else the listener recorded by the in-flight match in
     * preparePhoto. It clears that recorded listener so it fires only once.
     */
    private PagesLoader.PreparedListener genPrepareListener(LoadListener finalSecondListener) {
        return prepared -> {
            synchronized (this) {
                LogUtils.log("pagesloader called "+finalSecondListener+"/ secondlistener="+secondListener);
                this.prepared = prepared;
                if(finalSecondListener != null){
                    finalSecondListener.onLoaded();
                } else {
                    if (secondListener != null) {
                        secondListener.onLoaded();
                        secondListener = null;
                    }
                }

                setState(State.LOADED);
            }
        };
    }

    /**
     * Cancels every load started so far, not only the latest one.
     */
    void abortPrepare(){
        PagesLoader.getInstance().cancel();
    }

    private Thread preparingThread;

    /**
     * The lookup runs on a new thread; prepareNextPhotoImpl reads next without the lock before
     * calling the synchronized preparePhoto.
     */
    void prepareNextPhoto(){
        preparingThread = new Thread(this::prepareNextPhotoImpl);
        preparingThread.start();
    }

    void prepareNextPhotoImpl() {
        LogUtils.log("zload in");
        // Preloads only when the next slot is empty, a player exists, no load is running, and the
        // player offers a next action.
        if(next == null){
            if((reference == null) || (reference.getGamePlayer() == null)){
                LogUtils.log("ret1 next ="+next+" / ref="+reference);
                return;
            }
            if(PagesLoader.getInstance().isLoading()){
                LogUtils.log("ret2 "+PagesLoader.getInstance().isLoading());
                return;
            }
            Action action = reference.getGamePlayer().getNextAction();
            if(action == null){
                LogUtils.log("ret3 action="+action);
                return;
            }

            Photo photo = reference.getGamePlayer().getNextPhoto();

            // preparingThread is the thread set by prepareNextPhoto, so a direct call with no such
            // thread skips loading. A null listener means the result is simply kept in prepared,
            // unless a recorded listener is waiting.
            if((preparingThread != null) && !preparingThread.isInterrupted()){
                preparePhoto(photo, action, photo
                                        .getBackgroundImageBounds(
                                              reference.getWidth(),
                                              reference.getHeight())
                        , null);
            }
            else {
                LogUtils.log("ret4 no preparingThread"+ preparingThread);
                if(preparingThread != null){
                    LogUtils.log("ret4 isinterrupted"+ preparingThread.isInterrupted());
                }


            }
        }
        else {
            LogUtils.log("ret1 next ="+next+" / ref="+reference);
        }
    }

    public boolean havePreviousPage() {
        return previous != null;
    }

    /**
     * Returns the current page's flattened bitmap, or null when there is no current page.
     */
    public Bitmap getCurrentPageBitmap() {
        if(current == null){
            return null;
        }
        return current.mFlatBitmap;
    }

    public Bitmap getPreviousPageBitmap() {
        if(previous == null){
            return null;
        }
        return previous.mFlatBitmap;
    }

    /**
     * Returns true at once when current already has this cover or an action with the same order.
     * Otherwise it checks next and prepared when nextImagePath is true, or previous and prepared
     * when it is false. i is only logged.
     */
    public boolean canGoToPage(int i, boolean nextImagePath, Photo photo, Action action) {
        LogUtils.log("zload in "+nextImagePath+" "+i+":current="+ current);

        if(photo == null){
            LogUtils.loge("path for index path=null, abort");
            return false;
        }

        String path = photo.getCoverImagePath();
        if((current != null) && current.getCoverImagePath().equals(path)){
            LogUtils.log("in2 "+ current);
            return true;
        }

        if(current != null && current.getAction() != null && action != null && Objects.equals(current.getAction().getOrder(), action.getOrder())){
            LogUtils.log("zload in3 "+ next);
            return true;
        }

        if(nextImagePath){
            LogUtils.log("zload in1 "+ next);
            if((next == null) && (prepared == null)){
                LogUtils.loge("next null & prepared=null abort");
                return false;
            }

            String nextPath = "";
            if(next != null){
                nextPath = next.getCoverImagePath();
            }
            String preparedPath = "";
            if(prepared != null){
                preparedPath = prepared.getCoverImagePath();
            }


            // Example: next is "a.jpg", prepared is "b.jpg" and path is "c.jpg", so the result is
            // false; with path "a.jpg" the check passes. If prepared's path is null, this check is
            // skipped and true follows.
            if((preparedPath != null) && (!preparedPath.equals(path) && !nextPath.equals(path))){
                LogUtils.loge("IP next not equal");
                return false;
            }
        }
        else {
            if((previous == null) && (prepared == null)){
                LogUtils.loge("prepared not equals");
                return false;
            }

            String prevPath = "";
            if(previous != null){
                prevPath = previous.getCoverImagePath();
            }

            String preparedPath = "";
            if(prepared != null){
                preparedPath = prepared.getCoverImagePath();
            }

            // Objects.equals allows null cover paths on either side.
            if(!Objects.equals(preparedPath, path) && !Objects.equals(prevPath, path)){
                LogUtils.loge("prepared IP not equal");
                return false;
            }
        }

        LogUtils.log("out");
        return true;
    }

    /**
     * Stores the view and hands it to the current page, if there is one. loadPage and
     * prepareNextPhotoImpl abort while no view is set.
     */
    public void setup(PlayGameView reference) {
        this.reference = reference;
        if(current != null){
            current.setup(reference);
        }
    }

    /**
     * Derives the background bounds from the view's width and height and forwards everything to
     * preparePhoto with the caller's listener.
     */
    public void loadPage(Photo photo, Action action, LoadListener listener) {
        if((reference == null) || (reference.getGamePlayer() == null) || (photo == null)){
            LogUtils.loge("reference empty, abort");
            return;
        }

        this.preparePhoto(photo, action, photo
                                                     .getBackgroundImageBounds(
                                                        reference.getWidth(),
                                                        reference.getHeight())
                                                ,listener);
    }
}
