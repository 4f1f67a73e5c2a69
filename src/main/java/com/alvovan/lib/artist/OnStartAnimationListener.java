package com.alvovan.lib.artist;

/**
 * Told by StickerLayout when the user puts a finger down on the drawing area or lifts it.
 */
public interface OnStartAnimationListener {
    /**
     * @param motionAction MotionEvent.ACTION_DOWN or MotionEvent.ACTION_UP
     */
    void onUserTouchEvent(int motionAction);
}
