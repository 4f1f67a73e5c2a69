/*
 * Fires one burst of 20 thin rectangles in eight colours from (x, y) on the given view. The pieces
 * fade out within 2000 ms.
 */
package com.alvovan.lib.newdrawing;

import android.graphics.Color;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class NewConfetti {

    public static void show(KonfettiView viewKonfetti,float x, float y){
        int[] colors={ Color.rgb(0,111,218), Color.rgb(233,53,53),Color.rgb(83,244,154),Color.rgb(255,216,0),Color.rgb(255,121,74),Color.rgb(0,180,246),Color.rgb(210,136,235),Color.rgb(237,68,125)};
        // Each piece gets a random direction between 250° and 290° and a random speed between 5
        // and 9.
        viewKonfetti.build()
                .addColors(colors)
                .setDirection(250.0, 290.0)
                .setSpeed(5, 9)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000l)
                .addShapes(Shape.RECT)
                .addSizes(new Size(12, 3f))
                .setPosition(x,y)
                .burst(20);
    }
}
