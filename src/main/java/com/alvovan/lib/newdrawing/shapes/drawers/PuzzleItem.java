/*
 * A puzzle piece made of a draggable top and the spot it must land on, both built from the same
 * ShapeState and scale factor. Start and end move events from the top are forwarded to an item
 * listener, which also supplies the tween manager for animated hiding. The spot is added before
 * the top so the top is drawn above it, and the bring-to-front methods keep an answered top over
 * its spot. The piece can also be drawn straight onto a Canvas, either where the top is or placed
 * on the spot.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.shapes.MovingShapeTop;
import com.alvovan.lib.newdrawing.shapes.ShapeSpot;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.repository.model.ShapeState;

public class PuzzleItem extends ShapeDrawer
{
    /**
     * May be null, and move events are then dropped; hidePuzzleAnimated needs it set because it
     * reads the tween manager from it.
     */
    private PuzzleItemListener itemListener;
    protected MovingShapeTop top;
    protected ShapeSpot spot;

    public PuzzleItem(Context context, ShapeState shapeState, float scaleFactor)
    {
        super(shapeState);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are initialized.
        top = createShapeTop(context, shapeState, scaleFactor);
        top.setMovingListener(new MovingShapeTop.MovingShapeTopListener()
        {
            @Override
            public void topStartMoving(MovingShapeTop movingShapeTop)
            {
                if (itemListener == null)
                {
                    return;
                }
                itemListener.puzzleStartMoving(PuzzleItem.this);
            }

            @Override
            public void topEndMoving(MovingShapeTop movingShapeTop, boolean success)
            {
                if (itemListener == null)
                {
                    return;
                }
                // success comes from the top and is passed through unchanged.
                itemListener.puzzleEndMoving(PuzzleItem.this, success);
            }
        });

        spot = new ShapeSpot(context, shapeState, scaleFactor);
    }

    /**
     * Hook that lets subclasses supply a different MovingShapeTop.
     */
    protected MovingShapeTop createShapeTop(Context context, ShapeState shapeState, float scaleFactor)
    {
        return new MovingShapeTop(context, shapeState, scaleFactor);
    }

    public ShapeTop getTop()
    {
        return top;
    }

    public ShapeSpot getSpot()
    {
        return spot;
    }

    @Override
    public void removeAllViews()
    {
        // Each view is removed only if its parent is a ViewGroup, so an unattached piece is left
        // untouched.
        if (spot.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) spot.getParent()).removeView(spot);
        }
        if (top.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) top.getParent()).removeView(top);
        }
    }

    @Override
    public void addAllViews(ViewGroup vgroup)
    {
        // Adding the spot first places the top above it in the group's drawing order.
        vgroup.addView(spot);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        spot.setLayoutParams(lps);
        vgroup.addView(top);
        lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        top.setLayoutParams(lps);
    }

    @Override
    public void bringAdditionToFront()
    {
    }

    @Override
    public void bringSpotToFront()
    {
        if (spot == null) return;
        spot.bringToFront();
        // Raising the spot would cover an answered top, so the top is raised again right after it.
        if (isAnswered())
        {
            top.bringToFront();
        }
    }

    @Override
    public void bringTopToFront()
    {
        if (top == null) return;

        // An answered top stays where it is in the stacking order.
        if (isAnswered())
        {
            return;
        }

        top.bringToFront();
    }

    public void drawSpotOnCanvas(Canvas canvas)
    {
        // Uses the spot bitmap at the spot's stored position, with no paint.
        canvas.drawBitmap(spot.getShapeState().getShapeSpotBitmap(), spot.getXPosition(), spot.getYPosition(), null);
    }

    public void drawTopOnCanvas(Canvas canvas, boolean drawInSpotPosition)
    {
        // With drawInSpotPosition the top bitmap is drawn at the spot's coordinates, i.e. as if
        // already placed.
        float x = drawInSpotPosition ? spot.getXPosition() : top.getXPosition();
        float y = drawInSpotPosition ? spot.getYPosition() : top.getYPosition();
        canvas.drawBitmap(top.getShapeState().getShapeBitmap(), x, y, null);
    }

    public void setItemListener(PuzzleItemListener listener)
    {
        this.itemListener = listener;
    }

    public boolean isAnswered()
    {
        // Answered state is read from the top's ShapeState.
        return top.getShapeState().isAnswered();
    }

    public final void hidePuzzle()
    {
        // Immediate, unlike hidePuzzleAnimated; both views are made fully transparent and then
        // have their positions refreshed.
        top.setAlpha(0);
        spot.setAlpha(0);
        top.updatePosition();
        spot.updatePosition();
    }

    public final void hidePuzzleAnimated(float delay)
    {
        TweenManager tweenManager = itemListener.getTweenManager();
        ImageViewContainer container = new ImageViewContainer();
        container.setImageView(top);
        // Both views fade to 0 after the same delay, the top over 0.3 and the spot over 0.1 in the
        // manager's time units; nothing moves unless the tween manager is updated.
        Tween.to(container, 5, 0.3f).target(0).delay(delay).start(tweenManager);
        container = new ImageViewContainer();
        container.setImageView(spot);
        Tween.to(container, 5, 0.1f).target(0).delay(delay).start(tweenManager);
    }

    public final void showPuzzle()
    {
        // Restores full opacity only; positions are not refreshed here.
        top.setAlpha(1);
        spot.setAlpha(1);
    }

    @Override
    public void finilize()
    {
        // After this, moves of the top are no longer forwarded.
        top.releaseMovingListener();
        itemListener = null;
    }

    public boolean contains(float x, float y)
    {
        // Hit testing uses only the top's shape, not the spot.
        return top.isPointInShape(x, y);
    }

    public void shackAnimation(Context context)
    {
        Animation shackAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        // The shake runs on the top view only.
        top.startAnimation(shackAnimation);
    }

    /**
     * Receives move events from the piece and provides the TweenManager that hidePuzzleAnimated
     * drives.
     */
    public interface PuzzleItemListener
    {
        void puzzleStartMoving(PuzzleItem puzzle);

        void puzzleEndMoving(PuzzleItem puzzle, boolean isSuccess);

        TweenManager getTweenManager();
    }
}
