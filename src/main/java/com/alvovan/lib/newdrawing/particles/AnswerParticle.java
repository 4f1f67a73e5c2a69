/*
 * Sets up a short particle that drifts 10 px right and 10 px up from a jittered point while
 * turning from 0 to -30 degrees.
 */
package com.alvovan.lib.newdrawing.particles;

import android.content.Context;
import android.graphics.Bitmap;

public class AnswerParticle extends Particle {

    public AnswerParticle(Bitmap drawableResource, Context context, int x, int y) {
        super(drawableResource, context);

        // The cast truncates Math.random() * 10, so each axis is shifted by 0 to 9 px.
        startX = x + (int) (Math.random() * 10);
        startY = y + (int) (Math.random() * 10);
        finishX = startX + 10;
        finishY = startY - 10;
        startDegree = 0f;
        finishDegree = -30f;

    }

    @Override
    public float getTime(){ return 0.7f; }
}
