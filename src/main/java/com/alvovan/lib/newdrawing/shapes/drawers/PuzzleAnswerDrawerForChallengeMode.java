/*
 * Answer drawer for puzzle pieces in challenge mode. Its constructor passes null and 0 for the
 * last two superclass arguments. On a right answer it plays the pop animation on the answer view
 * and, when that animation ends, tells the listener.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Polygon;

public class PuzzleAnswerDrawerForChallengeMode extends QuestionAnswerDrawerForChallengeMode {

    public PuzzleAnswerDrawerForChallengeMode(Context mContext, Pair<Bitmap, Bitmap> answerImageData, Point location, Polygon polygon) {
        super(mContext, answerImageData, location, polygon, null, 0);
    }

    @Override
    protected void playRightAnswerAnimation() {
        // The local is named shakeAnimation but loads the pop animation resource.
        Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pop_animation);

        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener may be null by the time the animation ends, and then the end goes
                // unreported.
                if (listener == null) {
                    return;
                }
                listener.rightAnswerAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Attaching and then starting the animation makes it run from the next frame.
        answer.setAnimation(shakeAnimation);
        shakeAnimation.start();
    }


}
