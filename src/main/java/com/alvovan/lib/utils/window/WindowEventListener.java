package com.alvovan.lib.utils.window;

import android.view.MotionEvent;

/**
 * Sees every touch of a window before it is dispatched.
 */
public interface WindowEventListener {
    void onGlobalTouchEvent(MotionEvent motionEvent);
}
