/*
 * Holds one layer of a scene: its type, file name, frame, raw transform and drawing order, plus
 * interactive flags and the image resources loaded for it. Construction only stores values;
 * extractAffineParams must run before getTransform, getImageWidth or getImageHeight give useful
 * results, because it turns the raw transform into the screen matrix those getters read. Loaders
 * attach a bitmap, drawable, GIF, image views and Glide targets through the setters, and free
 * drops the image and view references again.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

public class Layer {

    private String type;
    private String filename;
    private android.graphics.Point[] frame;
    /**
     * Raw matrix from the constructor, read only by extractAffineParams; getTransform never
     * returns it.
     */
    private Matrix transform;
    private int order;
    private Bitmap imageBitmap;


    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Start at 1f, and nothing in this class reads them, so extractAffineParams ignores them.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;

    private boolean imageLoaded;
    private boolean animationCompletedOnce;
    private boolean mediaCompletedOnce;

    /**
     * The names match the type strings, but extractAffineParams compares against the literal "txt"
     * rather than this enum.
     */
    public enum LayerType {
        BG("bg"),
        TXT("txt"),
        IMAGE("img");

        private final String mName;

        LayerType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
    String[] strValues;

    /**
     * -1 means unset; isInteractiveLayer treats any value above -1 as a sign of interactivity.
     */
    private int interactiveLoopType = -1;
    private int interactiveShowType = -1;
    private Boolean interactiveToggleShow;
    private boolean interactiveAnimated = false;
    private boolean toggledOnce = false;
    private Boolean soundHideHints;
    private String interactiveLayerSound;

    private Matrix resultMatrix;

    private Drawable imageDrawable;
    private Target<Drawable> glideTarget;

    private Target<GifDrawable> glideGifTarget;

    /**
     * Held weakly: the getter returns null once the GIF has been collected, as well as when none
     * was set.
     */
    private WeakReference<GifDrawable> gifDrawable;

    private WeakReference<ImageView> imageview;

    /**
     * Strong reference kept beside the weak one above, so this view stays reachable until free or
     * the setter clears it.
     */
    private ImageView imageviewHardlink;

    private float imageWidth, imageHeight;

    public Layer(int order, String type, String filename, android.graphics.Point[] frame, Matrix transform, String[] strValues, int interactiveLoopType, int interactiveShowType, Boolean interactiveToggleShow, Boolean soundHideHints, String interactiveLayerSound) {
        setOrder(order);
        setType(type);
        setFilename(filename);
        setFrame(frame);
        setTransform(transform);
        this.strValues = strValues;
        this.interactiveLoopType = interactiveLoopType;
        this.interactiveShowType = interactiveShowType;
        this.interactiveToggleShow = interactiveToggleShow;
        this.soundHideHints = soundHideHints;
        this.interactiveLayerSound = interactiveLayerSound;
    }

    public void setAnimationCompletedOnce() {
        animationCompletedOnce = true;
    }

    public void setMediaCompletedOnce() {
        mediaCompletedOnce = true;
    }

    public boolean getMediaCompletedOnce() {
        return mediaCompletedOnce;
    }

    public boolean isMediaCompletedOnce() {
        return mediaCompletedOnce;
    }

    public boolean isAnimationCompletedOnce() {
        return animationCompletedOnce;
    }

    /**
     * Builds resultMatrix by chaining steps: half scale for text layers, centring the image on the
     * origin, the layer's own affine, moving to the screen centre, then scaling from a 1024x768
     * design space. Example: a 200x100 image, identity transform, 2048x1536 screen: the image
     * centre (100,50) goes to (0,0), then to (1024,768), and the centre-anchored scale keeps it
     * there. The corner (0,0) goes to (-100,-50), then (924,718), then (824,668), so the image is
     * doubled.
     */
    public void extractAffineParams(float imageWidth, float imageHeight, float screenWidth, float screenHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        float[] m = new float[9];
        // The values are copied into a new matrix, so later changes to transform don't reach
        // resultMatrix.
        transform.getValues(m);
        // A zero side would give a zero scale factor and flatten the layer to a line or point.
        if(screenWidth==0 || screenHeight==0)
            throw new IllegalStateException("Width or height = 0 in extractAffineParams "+screenWidth+" x "+screenHeight);
        Matrix prmatrix = new Matrix();

        // Applied with preScale and before the centring preTranslate, so text is halved about its
        // own centre; a null type throws here.
        if(getType().equals("txt"))
            prmatrix.preScale(0.5f, 0.5f);

        float scaleToScreenX = screenWidth/1024f;
        float scaleToScreenY = screenHeight/768f;

        prmatrix.preTranslate(-imageWidth/2, -imageHeight/2); // center the image on the origin

        Matrix affine = new Matrix();
        affine.setValues(m);
        prmatrix.postConcat(affine);
        prmatrix.postTranslate(screenWidth/2, screenHeight/2);

        // Scaling about the screen centre keeps the centre fixed while design units become screen
        // pixels.
        prmatrix.postScale(scaleToScreenX,scaleToScreenY,screenWidth/2, screenHeight/2);
        resultMatrix = prmatrix;
    }

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    private void setFilename(String filename) {
        this.filename = filename;
    }

    public android.graphics.Point[] getFrame() {
        return frame;
    }

    private void setFrame(android.graphics.Point[] frame) {
        this.frame = frame;
    }

    /**
     * Returns the computed screen matrix, which is null until extractAffineParams has run.
     */
    public Matrix getTransform() {
        return resultMatrix;
    }

    private void setTransform(Matrix transform) {
        this.transform = transform;
    }

    public int getOrder() {
        return order;
    }

    private void setOrder(int order) {
        this.order = order;
    }


    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

    private boolean faulty;

    public boolean isFaulty() {
        return faulty;
    }

    public void setFaulty(boolean faulty) {
        this.faulty = faulty;
    }



    public int getInteractiveLoopType() {
        return interactiveLoopType;
    }

    public int getInteractiveShowType() {
        return interactiveShowType;
    }

    public void setInteractiveShowType(int interactiveShowType) {
        this.interactiveShowType = interactiveShowType;
    }

    /**
     * True only when at least one type is above -1 and the two are not both 0. For example,
     * (-1,-1) gives false, (0,0) gives false, (0,-1) gives true and (2,-1) gives true.
     */
    public boolean isInteractiveLayer() {
        return !(getInteractiveShowType() == 0 && getInteractiveLoopType() == 0) // make sure this layer is interactive
                && (getInteractiveShowType() > -1 || getInteractiveLoopType() > -1);
    }



    public void setGifDrawable(GifDrawable gifDrawable) {
        this.gifDrawable = new WeakReference<>(gifDrawable);
    }

    public GifDrawable getGifDrawable() {
        return gifDrawable == null ? null : gifDrawable.get();
    }

    public ImageView getImageView() {
        return imageview == null ? null : imageview.get();
    }

    public void setImageview(ImageView imageview) {
        this.imageview = new WeakReference<>(imageview);
    }

    public ImageView getImageviewHardlink() {
        return imageviewHardlink;
    }

    public void setImageviewHardlink(ImageView imageviewHardlink) {
        this.imageviewHardlink = imageviewHardlink;
    }

    public Boolean getInteractiveToggleShow() {
        return interactiveToggleShow;
    }

    public boolean isInteractiveAnimated() {
        return interactiveAnimated;
    }

    public void setInteractiveAnimated(boolean interactiveAnimated) {
        this.interactiveAnimated = interactiveAnimated;
    }

    public boolean isToggledOnce() {
        return toggledOnce;
    }

    public void setToggledOnce(boolean toggledOnce) {
        this.toggledOnce = toggledOnce;
    }

    public Boolean isSoundHideHints() {
        return soundHideHints;
    }

    public String getInteractiveLayerSound() {
        return interactiveLayerSound;
    }

    public void setImageDrawable(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public Drawable getImageDrawable() {
        return imageDrawable == null ? null : imageDrawable;
    }

    /**
     * Truncates the float stored by extractAffineParams; 0 before that call.
     */
    public int getImageWidth() {
        return (int) imageWidth;
    }

    public int getImageHeight() {
        return (int) imageHeight;
    }

    /**
     * Drops the drawable, bitmap and both view references. The weak wrappers are only nulled when
     * their object is still alive, but their getters return null either way. The Glide targets and
     * all flags are left unchanged.
     */
    public void free() {
        if (imageDrawable != null) {
            imageDrawable = null;
        }
        if (imageviewHardlink != null) {
            imageviewHardlink = null;
        }
        if (gifDrawable != null && gifDrawable.get() != null) {
            gifDrawable.clear();
            gifDrawable = null;
        }
        if (imageview != null && imageview.get() != null) {
            imageview = null;
        }
        if (imageBitmap != null) {
            imageBitmap = null;
        }
    }

    public void setGlideTarget(Target<Drawable> target) {
        this.glideTarget = target;
    }

    public Target<Drawable> getGlideTarget() {
        return this.glideTarget;
    }

    public void setGlideGifTarget(Target<GifDrawable> target) {
        this.glideGifTarget = target;
    }

    public Target<GifDrawable> getGlideGifTarget() {
        return this.glideGifTarget;
    }

}
