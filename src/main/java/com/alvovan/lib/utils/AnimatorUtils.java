/*
 * Plays a one-off drop-in bounce on a view.
 */
package com.alvovan.lib.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.BounceInterpolator;

public class AnimatorUtils {
    private static final int BOUNCE_DURATION = 1500; //ms

    public static void bounceView(View view) {
        if (view == null) {
            return;
        }
        //bounce animation:
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", -60f, 0).setDuration(BOUNCE_DURATION);
        // The view starts 60 px above its layout position and settles back to 0 with decaying
        // bounces over 1.5 s.
        objectAnimator.setInterpolator(new BounceInterpolator());
        objectAnimator.start();
    }
}
