/*
 * Tracks the loading lifecycle of a data source as an observable state plus a progress value, and
 * runs the load through a task supplied by createLoadingTask. Every state change stores the state
 * and progress, marks the object changed and notifies all observers with null data. prepareAsync
 * creates the task lazily and starts it on a cached thread pool only while it is still pending.
 * cancelLoadingTask and removeLoadingTask drop the task, so the next prepareAsync creates a fresh
 * one.
 */
package com.alvovan.lib.repository;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public abstract class StateObservable extends Observable {

    public enum State {
        NOT_LOADED, LOADING, LOADED, LoadingFAILED
    }

    private static final String TAG = "StateObservable";

    private State currentState = State.NOT_LOADED;
    /**
     * Progress starts at 1, and the one-argument setCurrentState resets it to 1, so only the
     * two-argument form reports partial progress.
     */
    private Float progress = 1f;
    private LoadingTask loadingTask;
    private Executor mExecutor;

    protected abstract LoadingTask createLoadingTask();

    public State getCurrentState() {
        return currentState;
    }

    public Float getCurrentProgress() {
        return progress;
    }

    protected final void setCurrentState(State currentState) {
        this.currentState = currentState;
        this.progress = 1f;
        // setChanged must precede notifyObservers, otherwise Observable sees no change and skips
        // every observer.
        this.setChanged();
        this.notifyObservers(null);
    }

    protected final void setCurrentState(State currentState, Float progress) {
        this.currentState = currentState;
        this.progress = progress;
        this.setChanged();
        this.notifyObservers(null);
    }

    /**
     * @return true if loading task need to be create.
     */
    protected boolean validateState() {
        // LOADED gives false, LOADING throws, and NOT_LOADED or LoadingFAILED give true, so a
        // failed load may start again.
        if (isLoaded()) { // already Loaded
            return false;
        }

        if (getCurrentState() == State.LOADING) { // currently loading
            throw new IllegalStateException();
        }

        return true;
    }

    protected void setLoading() {
        this.setCurrentState(State.LOADING);
    }

    protected void setLoadingFailed() {
        this.setCurrentState(State.LoadingFAILED);
    }

    protected void setLoaded() {
        this.setCurrentState(State.LOADED);
    }

    public boolean isLoaded() {
        return getCurrentState() == State.LOADED;
    }

    public boolean isLoadingFailed() {
        return getCurrentState() == State.LoadingFAILED;
    }

    public boolean isLoading() {
        return getCurrentState() == State.LOADING;
    }

    public boolean isNotLoaded() {
        return getCurrentState() == State.NOT_LOADED;
    }

    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }

    protected LoadingTask getLoadingTask() {
        // Double-checked creation lets concurrent callers share one task; a null result is retried
        // on the next call.
        if (loadingTask == null) {
            synchronized (this) {
                if (loadingTask == null) {
                    loadingTask = createLoadingTask();
                }
            }
        }

        return loadingTask;
    }

    public LoadingTask prepareAsync() {
        // An empty argument array is passed to the task.
        return prepareAsync(new String[]{});
    }

    public LoadingTask prepareAsync(String... args) {
        LoadingTask lt = getLoadingTask();
        if (lt != null) {
            // A running or finished task is returned without being run again; an
            // IllegalStateException from executeOnExecutor is logged, not rethrown.
            try {
                // make sure LoadingTask is executed only once.
                if (lt.getStatus() == AsyncTask.Status.PENDING) {
                    lt.executeOnExecutor(getExecutor(), args);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "prepareAsync", e);
            }
        }
        return lt;
    }

    protected Executor getExecutor() {
        if (mExecutor == null) {
            // Created on first use and reused for every later task.
            mExecutor = Executors.newCachedThreadPool();
        }
        return mExecutor;
    }

    public void removeLoadingTask() {
        // Only forgets the task; a started task keeps running.
        this.loadingTask = null;
    }

    public void cancelLoadingTask() {
        // Only a running task is cancelled, with interruption; a pending one is simply dropped.
        if (loadingTask != null && loadingTask.getStatus() == AsyncTask.Status.RUNNING){
            loadingTask.cancel(true);
        }
        this.loadingTask = null;
    }

    /**
     * Add an observer using weak reference. It means that the observer will be
     * removed automatically when it's garbage collected.
     * 
     * @param observer
     */
    public void addWeakObserver(final Observer observer) {
        // The wrapper is what gets registered, so deleteObserver with the original observer will
        // not match it; after the observer is collected, the wrapper removes itself on the next
        // notification.
        this.addObserver(new Observer() {
            final WeakReference<Observer> ref = new WeakReference<Observer>(observer);

            @Override
            public void update(Observable observable, Object data) {
                Observer o = ref.get();
                if (o != null) {
                    o.update(observable, data);
                } else {
                    observable.deleteObserver(this);
                }
            }
        });
    }

}
