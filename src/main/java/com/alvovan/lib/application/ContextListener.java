package com.alvovan.lib.application;

import android.content.Context;

/**
 * Callback that receives the application context from AlvoVanApplication.useAppContext.
 */
public interface ContextListener {
    void onContextExists(Context context);
}
