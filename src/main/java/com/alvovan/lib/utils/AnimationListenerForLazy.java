package com.alvovan.lib.utils;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, so callers override only what they need.
 */
public abstract class AnimationListenerForLazy implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
