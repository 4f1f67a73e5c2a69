/*
 * Base for animated sprites: it wraps a bitmap in an ImageView tagged with the particle itself. It
 * holds optional start and finish values for position, rotation and scale, and each group has its
 * own on/off flag. Subclasses fill those values and supply getTime. A draw field must be set
 * before prepare is called, and callComplete runs the completion listener. The setters return
 * this, so calls can be chained.
 */
package com.alvovan.lib.newdrawing.particles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.alvovan.lib.utils.ImageUtils;

import java.security.InvalidParameterException;

public abstract class Particle {

    public interface ParticleDelegate {
        void particleHasDisappeared();
    }

    /**
     * Bounds that subclasses measure positions against; it is set only through setDrawField.
     */
    protected Rect field;
    protected ImageView imageView;

    protected boolean rotating = false;
    /**
     * These boxed values stay null until they are set, and the float getters unbox them, so
     * reading one that is still null throws NullPointerException.
     */
    protected Float startDegree = null;
    protected Float finishDegree = null;

    protected boolean moving = false;
    protected Integer startX = null;
    protected Integer startY = null;
    protected Integer finishX = null;
    protected Integer finishY = null;

    protected boolean scaling = false;
    protected Float startScale = null;
    protected Float finishScale = null;

    protected Runnable disappearListener;

    public Particle(int drawableResource, Context context) {
        // Decodes the resource id into a bitmap before building the view.
        Bitmap bitmap = ImageUtils.decodeResource(context.getResources(), drawableResource);
        imageView = createImageView(bitmap, context);
    }

    public Particle(Bitmap drawableBitmap, Context context) {
        imageView = createImageView(drawableBitmap, context);
        imageView.setTag(this);
    }

    private ImageView createImageView(Bitmap bitmap, Context context) {
        ImageView imageView = new ImageView(context);
        // MATRIX draws the bitmap through the view's image matrix instead of fitting it to the
        // view bounds.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(bitmap);
        // The tag links the view back to its particle, so code that holds only the view can reach
        // the particle.
        imageView.setTag(this);
        return imageView;
    }

    public ImageView getImageView() { return imageView; }

    // Animation settings

    public Particle setMoving(boolean moving){
        this.moving = moving;
        return this;
    }

    public boolean isMoving() {
        return moving;
    }

    public float getStartX(){
        return startX;
    }

    public float getStartY(){
        return startY;
    }

    public float getFinishX(){
        return finishX;
    }

    public float getFinishY(){
        return finishY;
    }

    public Particle setScaling(boolean scaling){
        this.scaling = scaling;
        return this;
    }

    public boolean isScaling() {
        return scaling;
    }

    public float getStartScale(){
        return startScale;
    }

    public float getFinishScale(){
        return finishScale;
    }

    /**
     * Animation length, as each subclass defines it; for example, AnswerParticle returns 0.7.
     */
    public abstract float getTime();

    public Particle setDrawField(Rect drawField){

        // Rejects a field with zero height or zero width. An inverted rect, such as top greater
        // than bottom, passes this check.
        if((drawField.top == drawField.bottom) || (drawField.left == drawField.right)){
            throw new InvalidParameterException("Field is empty");
        }

        field = drawField;
        return this;
    }

    /**
     * Subclasses call super.prepare first, so a missing field fails before their position math
     * runs.
     */
    public void prepare(){
        if(field == null){
            throw new IllegalStateException("Draw Field is null");
        }
    }

    public Particle setRotating(boolean rotating){
        this.rotating = rotating;
        return this;
    }

    /**
     * Unlike setRotating, which only flips the flag, this also stores both angles.
     */
    public Particle rotate(float startDegree, float finishDegree){
        rotating = true;
        this.startDegree = startDegree;
        this.finishDegree = finishDegree;
        return this;
    }

    public boolean isRotating() {
        return rotating;
    }

    public float getStartDegree(){
        return startDegree;
    }

    public float getFinishDegree(){
        return finishDegree;
    }

    /**
     * Does nothing when no listener is set.
     */
    public void callComplete(){
        if(disappearListener == null) return;

        disappearListener.run();
    }

    public Runnable getDisappearListener() {
        return disappearListener;
    }

    public void setDisappearListener(Runnable disappearListener) {
        this.disappearListener = disappearListener;
    }
}
