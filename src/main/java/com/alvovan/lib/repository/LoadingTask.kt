/*
 * Base AsyncTask that reports to a StateObservable: LOADING at 0 before the work, LOADING with the
 * reported fraction during it, and the returned state at 1.0 at the end. The target is held
 * weakly, so each callback does nothing once the target is gone.
 */
package com.alvovan.lib.repository

import android.os.AsyncTask

import java.lang.ref.WeakReference

abstract class LoadingTask : AsyncTask<String, Float, StateObservable.State> {
    protected var target: WeakReference<StateObservable>

    constructor(target: StateObservable) {
        this.target = WeakReference(target)
    }

    override fun onPreExecute() {
        val target = this.target.get()
        target?.setCurrentState(StateObservable.State.LOADING, 0f)
        super.onPreExecute()
    }

    override fun onPostExecute(result: StateObservable.State) {
        val target = this.target.get()
        target?.setCurrentState(result, 1.0f)
        super.onPostExecute(result)
        // Cleared after the final state, so the finished task no longer refers to the target.
        this.target.clear()
    }

    override fun onProgressUpdate(vararg values: Float?) {
        val target = this.target.get()
        // Only the first progress value is passed on, so publishProgress needs at least one
        // argument.
        target?.setCurrentState(StateObservable.State.LOADING, values[0])
        super.onProgressUpdate(*values)
    }
}
