/*
 * Challenge-mode question drawer that changes only what a wrong touch does: the question is
 * disabled at once, and on a down touch it is also marked wrong, with wrongAnswer's tween and
 * listener report.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.util.Pair;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Polygon;

public class QuestionAnswerDrawerForChallengeMode extends QuestionAnswerDrawer {

    public QuestionAnswerDrawerForChallengeMode(Context context, Pair<Bitmap, Bitmap> bitmap,
                                                Point point, Polygon polygon,
                                                Path drawingPath,
                                                float maxDistance) {
        super(context, bitmap, point, polygon, drawingPath, maxDistance);
    }

    @Override
    protected void handleWrongAnswer(int x, int y, boolean isDown) {
        setEnabled(false);
        if (isDown)
            wrongAnswer();
    }
}
