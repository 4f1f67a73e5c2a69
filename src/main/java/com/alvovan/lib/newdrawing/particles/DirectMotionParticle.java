/*
 * Moves a particle in a straight line across a draw field, from just outside one edge to just
 * outside the opposite one. Callers pick a direction with appearFromBottom or appearFromSide, set
 * the field on the base class, and then call prepare. prepare fills any null start coordinate and
 * sets the finish coordinates from the field. Random positions keep a margin from the field's
 * edges, while off-field points sit a fixed offset beyond them. getTime returns a duration drawn
 * once for each instance.
 */
package com.alvovan.lib.newdrawing.particles;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Random;

public class DirectMotionParticle extends Particle {

    private static final int INSCREEN_MARGIN = 50; // margin to appeared element
    private static final int OFFSCREEN_OFFSET = 150; // element goes appeared not from screen surface for this offset

    /**
     * nextInt(10) + 5 gives a whole value from 5 to 14, fixed for the instance unless setTime
     * replaces it.
     */
    private float time = new Random().nextInt(10) + 5;

    private ParticleMovingDirection direction = ParticleMovingDirection.UP;


    public enum ParticleMovingDirection{
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    public DirectMotionParticle(int drawableResource, Context context) {
        super(drawableResource, context);
    }

    public DirectMotionParticle(Bitmap drawableResource, Context context) {
        super(drawableResource, context);
    }

    /**
     * startY is left as it is. A null startX lets prepare pick a random X, while a given X is also
     * copied into finishX so the path runs straight up.
     */
    public Particle appearFromBottom(Integer startX){
        direction = ParticleMovingDirection.UP;
        this.startX = startX;
        return this;
    }

    public Particle appearFromBottom(){
        return appearFromBottom(null);
    }


    public Particle appearFromSide(ParticleMovingDirection direction){
        this.direction = direction;
        // Clearing both start values makes prepare choose a fresh entry point on the field edge
        // for the chosen side.
        this.startX = null;
        this.startY = null;

        return this;
    }

    public static ParticleMovingDirection getRandomSideDirection(){
        // nextInt(2) returns 0 or 1, so LEFT and RIGHT each come back about half the time.
        if(new Random().nextInt(2) > 0)
            return ParticleMovingDirection.LEFT;

        return ParticleMovingDirection.RIGHT;
    }

    @Override
    public void prepare(){
        super.prepare();
        // prepare switches motion on, so every prepared particle of this type moves.
        setMoving(true);

        switch(direction){
            // UP starts below the field at bottom + 150 and ends above it at top - 150.
            case UP:
                finishX = getStarUpDownX();
                finishY = getStartDownY();

                // When both start values are null, the random X is reused as finishX, so the path
                // is vertical. If only startX is null, start X and finish X are drawn separately,
                // so the path may slant.
                if(startY == null && startX == null){
                    startX = getStarUpDownX();
                    finishX = startX;
                }
                if(startX == null){
                    startX = getStarUpDownX();
                }
                else {
                    finishX = startX;
                }

                if(startY == null){
                    startY = getStartUpY();
                }
                break;

            case DOWN:
                if(startX == null){ startX = getStarUpDownX(); }
                if(startY == null){ startY = getStartDownY(); }

                finishX = getStarUpDownX();
                finishY = getStartUpY();
                break;
            // RIGHT starts at left - 150 and ends at right + 150, and keeping finishY equal to
            // startY makes the path horizontal; LEFT does the reverse.
            case RIGHT:
                if(startX == null){ startX = getStartRightX(); }
                if(startY == null){ startY = getStartLeftRightY(); }

                finishX = getStartLeftX();
                finishY = startY;
                break;

            case LEFT:
                if(startX == null){ startX = getStartLeftX(); }
                if(startY == null){ startY = getStartLeftRightY(); }

                finishX = getStartRightX();
                finishY = startY;
                break;
        }
    }

    private int getStartLeftX(){ return field.right + OFFSCREEN_OFFSET; }
    private int getStartRightX(){ return field.left - OFFSCREEN_OFFSET; }
    /**
     * Example: a field from 0 to 1080 wide gives nextInt(980) + 50, which is 50 to 1029. The value
     * is not offset by field.left. A field 100 px wide or less gives nextInt a bound that is not
     * positive, so it throws IllegalArgumentException.
     */
    private int getStarUpDownX(){ return new Random().nextInt(field.right - field.left - (INSCREEN_MARGIN*2)) + INSCREEN_MARGIN; }

    private int getStartLeftRightY(){ return new Random().nextInt(field.bottom - field.top - (INSCREEN_MARGIN*2)) + INSCREEN_MARGIN; }
    private int getStartDownY(){ return field.top - OFFSCREEN_OFFSET; }
    private int getStartUpY(){ return field.bottom + OFFSCREEN_OFFSET; }

    @Override
    public float getTime(){
        return time;
    }

    /**
     * Each new value is logged under the tag "Particle".
     */
    public void setTime(float time){
        Log.d("Particle","SetTime "+time);
        this.time = time;
    }

}
