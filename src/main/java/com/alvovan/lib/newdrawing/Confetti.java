/*
 * Building an instance at once starts a confetti animation over decorView, emitted from the point
 * (x, y). The bitmaps are made from four colour resources, and the speed comes from a dimension
 * resource stored in a static field. The instance keeps no link to the running manager after the
 * constructor returns.
 */
package com.alvovan.lib.newdrawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.alvovan.lib.R;

import java.util.List;
import java.util.Random;

public class Confetti {

    /**
     * These are static, so every construction overwrites the values loaded here for all instances.
     */
    private static int defaultVelocitySlow;
    private static int defaultVelocityNormal;
    private static int defaultVelocityFast;
    private static int defaultConfettiSize; // Size in pixels, of the confetti
    private static int explosionRadius; // Decides the default explosion radius
    private int colorBlue;
    private int colorPink;
    private int colorOrange;
    private int colorYellow;
    private int[] colors;

    public Confetti(Context context, int x, int y,ViewGroup decorView) {
        // Get all the used colors
        Resources res = context.getResources();
        colorBlue   = res.getColor(R.color.blueLightTextArtist);
        colorPink   = res.getColor(R.color.pinkTextArtist);
        colorOrange = res.getColor(R.color.orangeTextArtist);
        colorYellow = res.getColor(R.color.dark_yellow);
        colors = new int[] { colorBlue, colorPink, colorOrange,  colorYellow };

        // Load the default velocity

        defaultVelocityFast = res.getDimensionPixelOffset(R.dimen.default_velocity_fast);

        // Load the default explosion radius
        explosionRadius = res.getDimensionPixelOffset(R.dimen.default_explosion_radius);


        // The bitmaps are created once for each burst; the generator picks one of them with equal
        // chance through random.nextInt(size) for every confetto.
        final List<Bitmap> bitmaps = Utils.generateConfettiBitmaps(colors, 32);
        final int mNumBmps = bitmaps.size();
        final ConfettoGenerator generator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                final Bitmap bmp = bitmaps.get(random.nextInt(mNumBmps));
                return new BitmapConfetto(bmp);
            }
        };
        // The source is a single point, so every confetto starts at (x, y).
        final ConfettiSource source = new ConfettiSource(x, y);
        // It emits 100 per second for 1000 ms, so about 100 pieces, each living 800 ms and fading
        // out. The x and y speeds centre on 0 with a deviation of defaultVelocityFast, so the
        // pieces spread in both directions on each axis.
        new ConfettiManager(context, generator, source, decorView)
        .setTTL(800L)
                .setVelocityX(0, defaultVelocityFast)
                .setVelocityY(0, defaultVelocityFast)
                .setEmissionDuration(1000L)
                .setEmissionRate(100)
                .enableFadeOut(Utils.getDefaultAlphaInterpolator())
                .setInitialRotation(180, 180)
                .setRotationalAcceleration(360, 180)
                .setTargetRotationalVelocity(360)
                .animate();


    }
}
