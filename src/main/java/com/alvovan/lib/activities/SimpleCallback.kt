package com.alvovan.lib.activities

/**
 * Some object that generate some activities/action need to know when to be finish
 */
interface SimpleCallback {
    /**
     * Called when the activity or action started by the caller has finished.
     */
    fun onFinish()
}
