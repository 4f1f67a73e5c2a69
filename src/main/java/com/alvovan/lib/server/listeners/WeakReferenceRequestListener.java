/*
 * Adapts RequestListener so results reach the subclass hooks only while the Context is still
 * reachable. Because the Context is held weakly, it can be garbage collected, and after that both
 * success and error callbacks are dropped without notice.
 */
package com.alvovan.lib.server.listeners;

import android.content.Context;

import com.alvovan.lib.server.common.ServerError;

import java.lang.ref.WeakReference;

public class WeakReferenceRequestListener<T> implements RequestListener<T> {

    WeakReference<Context> contextWeakReference;

    protected WeakReferenceRequestListener(Context context){
        contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    public void onRequestSucceed(T response) {
        Context context = contextWeakReference.get();
        if(context != null){
            onRequestSucceed(context, response);
        }
    }

    @Override
    public void onError(ServerError serverError) {
        Context context = contextWeakReference.get();
        if(context != null){
            onError(context, serverError);
        }
    }

    /**
     * Both hooks are empty, so a subclass overrides only the outcome it needs.
     */
    protected void onRequestSucceed(Context context, T response) {
    }

    protected void onError(Context context, ServerError serverError) {
    }
}
