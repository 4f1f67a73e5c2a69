/*
 * An abstract base view for puzzle games. It keeps a list of Drawer objects whose views it adds to
 * itself and restacks in three passes. setup registers the tween accessor for shape areas and
 * attaches the touch listener supplied by the subclass. setBackgroundImage scales the bitmap to
 * fit the view and writes the matching path scale into that listener. The path scale set there and
 * read by getPathScale persists only if getTocuhListener returns the same object every time.
 */
package com.alvovan.lib.newdrawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Cubic;

import com.alvovan.lib.newdrawing.shapes.drawers.Drawer;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainer;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainerAccessor;
import com.alvovan.lib.utils.BitmapUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GameBaseView extends ParticleSystemView {

    public static final int RETINA_COEFFICIENT = 2;
    public abstract class GameOnTouchListener implements View.OnTouchListener {
        public float pathScale = 1;
        public float imageScale = 1;
    }

    /**
     * A copy-on-write list, so the loops below iterate over a snapshot even if drawers are added
     * or removed during iteration.
     */
    protected List<Drawer> mShapeDrawers = new CopyOnWriteArrayList<>();

    public GameBaseView(Context context) {
        super(context);
    }

    public GameBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setup() {
        super.setup();
        Tween.registerAccessor(ShapeAreaContainer.class, new ShapeAreaContainerAccessor());

        setOnTouchListener(getTocuhListener());
    }

    protected abstract GameBaseView.GameOnTouchListener getTocuhListener();

    public float getPathScale() {
        return getTocuhListener().pathScale;
    }

    @Override
    public void setBackgroundImage(Bitmap backgroundImage) {
        if( backgroundImage != null ) {
            // The names are swapped: yScale is the width ratio and xScale the height ratio.
            // Because this divides by the view's size, the view must already be laid out.
            float yScale = (float)backgroundImage.getWidth() / getWidth();
            float xScale = (float)backgroundImage.getHeight() / getHeight();
            // For a 1024×768 view and a 2048×1536 bitmap, both ratios are 2 and imageScale is 0.5.
            // maxAllowed is then 1, so pathScale is 0.5, and the listener's pathScale is 2 × 0.5 =
            // 1.
            float imageScale = 1 / Math.max(yScale, xScale);

            float maxAllowed = Math.max(2048.0F / backgroundImage.getWidth(), 1536.0F / backgroundImage.getHeight());
            float actualScale = 1 / maxAllowed;

            float pathScale =  actualScale * imageScale;
            getTocuhListener().pathScale = RETINA_COEFFICIENT * pathScale;

            getTocuhListener().imageScale = 1;
            backgroundImage = BitmapUtils.resizedBitmapToScale(backgroundImage, imageScale);
        }
        else {
            backgroundImage = null;
        }
        super.setBackgroundImage(backgroundImage);
        resortViews();
    }

    /**
     * Each group is raised in its own pass across all drawers, so every spot ends below every top
     * and every top below every addition. One loop per drawer would interleave them.
     */
    protected void resortViews() {
        if(mShapeDrawers == null) {
            return;
        }
        for(Drawer drawer : mShapeDrawers) {
            drawer.bringSpotToFront();
        }
        for(Drawer drawer : mShapeDrawers) {
            drawer.bringTopToFront();
        }
        for(Drawer drawer : mShapeDrawers) {
            drawer.bringAdditionToFront();
        }

        requestLayout();
    }
    protected void runPuzzleInitAnimation(final PuzzleItem item) {
        // The target is read after the transform is reset. The tween therefore moves the top to
        // the position it has without the transform, and the item is enabled only when the tween
        // completes.
        item.getShapeState().resetTransform();

        float x = item.getTop().getXPosition();
        float y = item.getTop().getYPosition();

        // Tween type 1 animates the x/y position of the shape area
        Tween tween = Tween.to(new ShapeAreaContainer(item.getTop()), 1, 0.3F);
        tween.target(x, y)
                .setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        if( TweenCallback.COMPLETE == type ) {
                            item.getTop().setEnabled(true);
                        }
                    }
                })
                .ease(Cubic.INOUT)
                .start(tweenManager);

        item.getShapeState().setTransform(0,0);
    }

    public void runPuzzleHelpAnimation(final PuzzleItem item, float helpAnimationDelay) {
        // The item stays disabled from now until the tween completes.
        item.getTop().setEnabled(false);

        float x = item.getTop().getOriginalXPosition();
        float y = item.getTop().getOriginalYPosition();

        item.getShapeState().setTransform(0,0);

        Tween tween = Tween.to( new ShapeAreaContainer( item.getTop() ), 1, 0.8F);
        tween.target(x, y)
                .setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        if( TweenCallback.COMPLETE == type ) {
                            item.getTop().setEnabled(true);
                        }
                    }
                });
        // The delay is helpAnimationDelay divided by 1000 plus 0.7, so 500 gives 1.2. It is in the
        // same units as the 0.8 duration.
        tween.delay( helpAnimationDelay / 1000 + 0.7F);
        tween.ease(Cubic.IN).start(tweenManager);
    }

    /**
     * The drawer's views are added and then restacked so the layering rule holds for the new
     * views.
     */
    protected void addDrawer(Drawer drawer) {
        mShapeDrawers.add(drawer);
        drawer.addAllViews(this);
        resortViews();
    }

    /**
     * Views are taken off before finilize is called, in the same order removeAllDrawers uses.
     */
    protected void removeDrawer(Drawer drawer) {
        mShapeDrawers.remove(drawer);
        drawer.removeAllViews();
        drawer.finilize();
    }

    public void removeAllDrawers() {
        for(Drawer drawer : mShapeDrawers)
        {
            drawer.removeAllViews();
            drawer.finilize();
        }
        // The list is cleared only after every drawer has been finalised.
        mShapeDrawers.clear();
    }

    @Override
    public void finilize() {
        // The parent clean-up runs first, then the drawers are removed.
        super.finilize();

        removeAllDrawers();
    }
}
