/*
 * Wraps one Shape with the state it needs during play: a polygon and optional Region for hit
 * testing, SoundPool IDs with durations measured through MediaPlayer, a two-value offset that
 * touches and animations move, and answer and mistake counters. initTransformIfNeeded creates the
 * offset lazily from Shape.getTranslate. containsPoint, getTranslate and setTouchDownPoint seed
 * it, while touchMove and the animation write into it, so a seeding call has to come first. A drag
 * runs setTouchDownPoint, then touchMove calls, then endTouch, which either accepts the shape or
 * counts a mistake.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.alvovan.lib.utils.Polygon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapeState {
    private Shape mShape;
    protected Polygon mPolygon;
    protected Region mRegion;
    protected Integer mSound1ID;
    protected Integer mSound2ID;
    protected Integer sound1Duration;
    protected Integer sound2Duration;
    protected Bitmap mShapeSpotBitmap;
    protected float[] mCurrentTransform;
    /**
     * Bounding corners start at (0, 0) with type -1; getCenterPoint and getTopRightPoint read
     * them.
     */
    protected Point mTopLeftPoint = new Point(-1, 0f, 0f);
    protected Point mBottomRightPoint = new Point(-1, 0f, 0f);
    protected ArrayList<String> mTextInputMistakesArray;
    protected String mTextInputCorrectAnswer;
    /**
     * Last finger position of the current drag; endTouch clears it.
     */
    protected Point lastTouchPoint = null;
    /**
     * null while unanswered, true once right, false once wrong; either non-null value stops
     * containsPoint(x, y, scale) from reporting hits.
     */
    protected Boolean answeredRight = null;
    protected int mistakesCount = 0;

    public Region getRegion() {
        return mRegion;
    }

    /**
     * The animation AnimRunnable is driving; setting it to null also stops the runnable at its
     * next tick.
     */
    TransformationChangeAnimation currentTransformAnimation = null;

    public ShapeState(Shape s) {
        mShape = s;
    }

    public Point getCenterPoint() {
        int type = getTopLeftPoint().getType();
        // Integer midpoint of the corners, e.g. x values 10 and 15 give 12; the type comes from
        // the top-left corner.
        int x = (getBottomRightPoint().getIntX() + getTopLeftPoint().getIntX()) / 2;
        int y = (getBottomRightPoint().getIntY() + getTopLeftPoint().getIntY()) / 2;
        return new Point(type, x, y);
    }

    public String getTextInputCorrectAnswer() {
        return mTextInputCorrectAnswer;
    }

    public void setTextInputCorrectAnswer(String correctAnswer) {
        mTextInputCorrectAnswer = correctAnswer;
        // Storing the correct answer also marks the shape as answered right.
        answeredRight = true;
    }

    public ArrayList<String> getTextInputMistakesArray() {
        return mTextInputMistakesArray;
    }

    public void addMistake(String mistake) {
        // Null mistakes are ignored; each stored one also raises mistakesCount, the same counter
        // endTouch and setWrongAnswered use.
        if (mistake == null) {
            return;
        }
        if (mTextInputMistakesArray == null) {
            mTextInputMistakesArray = new ArrayList<String>();
        }
        mTextInputMistakesArray.add(mistake);
        ++mistakesCount;
    }

    public int getCorrectTapsCount() {
        return mCorrectTapsCount;
    }

    public int getTapsCount() {
        return mTapsCount;
    }

    public void incrementCorrectTapsCount() {
        ++mCorrectTapsCount;
    }

    public void incrementTapsCount() {
        ++mTapsCount;
    }

    /**
     * Plays once at full volume with priority 1 and normal rate, and returns the cached duration
     * in milliseconds, or -1 when no sound was loaded.
     */
    public Integer playSound1(SoundPool playerPool) {
        if (mSound1ID != null) {
            playerPool.play(mSound1ID, 1, 1, 1, 0, 1f);
            return sound1Duration;
        }
        return -1;
    }

    public Integer playSound2(SoundPool playerPool) {
        if (mSound2ID != null) {
            playerPool.play(mSound2ID, 1, 1, 1, 0, 1f);
            return sound2Duration;
        }
        return -1;
    }

    /**
     * Loads each recording whose path is set and measures its duration right away, so the play
     * methods can report it.
     */
    public void loadSoundsToPool(SoundPool mPlayerPool, Context managerContext) {
        if (getShape().getFilePathFirstRecording() != null) {
            mSound1ID = mPlayerPool.load(getShape().getFilePathFirstRecording(), 1);
            calculateSound1Duration(managerContext);
        }
        if (getShape().getFilePathSecondRecording() != null) {
            mSound2ID = mPlayerPool.load(getShape().getFilePathSecondRecording(), 1);
            calculateSound2Duration(managerContext);
        }
    }

    /**
     * Cached after the first call; getDuration always yields a number, so a missing file caches 0
     * and is never measured again.
     */
    public int calculateSound1Duration(Context managerContext) {
        if (sound1Duration != null) {
            return sound1Duration;
        }

        sound1Duration = getDuration(managerContext, getShape().getFilePathFirstRecording());
        return sound1Duration != null ? sound1Duration : 0;
    }

    public int calculateSound2Duration(Context managerContext) {
        if (sound2Duration != null) {
            return sound2Duration;
        }
        sound2Duration = getDuration(managerContext, getShape().getFilePathSecondRecording());
        return sound2Duration != null ? sound2Duration : 0;
    }

    /**
     * Opens a short-lived MediaPlayer only to read the length in milliseconds and releases it at
     * once; a missing file or a failed create gives 0.
     */
    private Integer getDuration(Context managerContext, String filePath) {
        int duration = 0;
        if (filePath != null && new File(filePath).exists()) {
            MediaPlayer mp = MediaPlayer.create(managerContext, Uri.parse(filePath));
            if (mp != null) {
                duration = mp.getDuration();
                mp.release();
            }
        }
        return duration;
    }

    /**
     * Touch coordinates are shifted back by the current offset times the view scale before the
     * test, e.g. offset (20, 10), scale 2 and touch (100, 50) test (60, 30). The Region is used
     * instead of the polygon when it is set.
     */
    public boolean containsPoint(int x, int y, float scale) {
        if (mPolygon == null)
            return false;
        if (answeredRight != null)
            return false;
        initTransformIfNeeded();

        x -= mCurrentTransform[0] * scale;
        y -= mCurrentTransform[1] * scale;

        if (mRegion != null) {
            return mRegion.contains(x, y);
        }
        return (mPolygon.contains(x, y));
    }

    /**
     * Tests unshifted coordinates and ignores whether the shape is answered.
     */
    public boolean backgroundContainsPoint(int x, int y) {
        if (mRegion != null)
            return mRegion.contains(x, y);
        if (mPolygon == null)
            return false;
        return mPolygon.contains(x, y);
    }

    public Bitmap getShapeBitmap() {
        return mShape.getShapeBitmap();
    }

    public void setShapeBitmap(Bitmap shapeBitmap) {
        mShape.setShapeBitmap(shapeBitmap);
    }

    public Point getTopLeftPoint() {
        return mTopLeftPoint;
    }

    public Point getBottomRightPoint() {
        return mBottomRightPoint;
    }

    public Point getTopRightPoint() {
        // Needs a polygon; returns the polygon point nearest to the bounding box's right edge at
        // its top edge.
        return mPolygon.nearestPointTo(getBottomRightPoint().getX(), getTopLeftPoint().getY());
    }

    public void setPolygon(Polygon polygon) {
        this.mPolygon = polygon;
    }

    public List<Point> getPoints() {
        return getShape().getPoints();
    }

    public int getIndex() {
        // Unboxes the shape's order, so that order must be set.
        return getShape().getOrder();
    }

    public int getLinkedPhoto() {
        return getShape().getLinkedPhoto();
    }

    public boolean isFlat() {
        return getShape().isFlat();
    }

    public Integer getSound1ID() {
        return mSound1ID;
    }

    /**
     * Returns the live offset array, not a copy, so later drags and animations show through it.
     */
    public float[] getTranslate() {
        initTransformIfNeeded();
        return mCurrentTransform;
    }

    private int mTapsCount;
    private int mCorrectTapsCount;

    public void setTouchDownPoint(float x, float y) {
        // Seeds the offset so that touchMove can write into it.
        initTransformIfNeeded();
        lastTouchPoint = new Point(-1, x, y);
    }

    /**
     * Adds the finger's movement since the last event to the offset, e.g. moving from (100, 100)
     * to (110, 95) shifts the offset by (+10, -5). Without a prior touch-down, the first move only
     * records the position.
     */
    public void touchMove(float x, float y) {
        if (lastTouchPoint == null) {
            lastTouchPoint = new Point(-1, x, y);
        }
        float xDiff = lastTouchPoint.getX() - x;
        float yDiff = lastTouchPoint.getY() - y;
        mCurrentTransform[0] -= xDiff;
        mCurrentTransform[1] -= yDiff;
        lastTouchPoint.setX(x);
        lastTouchPoint.setY(y);
    }

    public void setAnsweredRight(Boolean answeredRight) {
        this.answeredRight = answeredRight;
    }

    /**
     * A rejected drag leaves answeredRight unset, so the shape stays draggable and can be tried
     * again.
     */
    public boolean endTouch() {
        lastTouchPoint = null;
        if (isCurrentTransformAcceptable()) {
            answeredRight = true;
            return true;
        }
        ++mistakesCount;
        return false;
    }

    private boolean isCurrentTransformAcceptable() {
        // Accepts when |x| + |y| of the offset is under 160, e.g. (100, 50) sums to 150 and
        // passes, while (100, 70) sums to 170 and fails.
        return Math.abs(mCurrentTransform[0]) + Math.abs(mCurrentTransform[1]) < 160;
    }

    @Override
    public String toString() {
        return "ShapeState{" +
                "mShape=" + mShape +
                ", mPolygon=" + mPolygon +
                ", mRegion=" + mRegion +
                ", mSound1ID=" + mSound1ID +
                ", mSound2ID=" + mSound2ID +
                ", sound1Duration=" + sound1Duration +
                ", sound2Duration=" + sound2Duration +
                ", mShapeSpotBitmap=" + mShapeSpotBitmap +
                ", mCurrentTransform=" + Arrays.toString(mCurrentTransform) +
                ", mTopLeftPoint=" + mTopLeftPoint +
                ", mBottomRightPoint=" + mBottomRightPoint +
                ", mTextInputMistakesArray=" + mTextInputMistakesArray +
                ", mTextInputCorrectAnswer='" + mTextInputCorrectAnswer + '\'' +
                ", lastTouchPoint=" + lastTouchPoint +
                ", answeredRight=" + answeredRight +
                ", mistakesCount=" + mistakesCount +
                ", mTapsCount=" + mTapsCount +
                ", mCorrectTapsCount=" + mCorrectTapsCount +
                ", currentTransformAnimation=" + currentTransformAnimation +
                ", color=" + color +
                '}';
    }

    /**
     * Steps currentTransformAnimation every 10 ms through a Handler. It first counts down
     * timeBeforeStart (1000 ms, so 100 ticks) while applying progress 0. It then advances progress
     * by 10/600 per tick, about 60 ticks, and stops once progress reaches 1. It must be built
     * while an animation is set, because the step comes from that animation's duration.
     */
    private class AnimRunnable implements Runnable {
        public static final int timeStep = 10;
        Handler animationHandler;
        float animStep;

        AnimRunnable(Handler mAnimationHandler) {
            animationHandler = mAnimationHandler;
            animStep = (float) timeStep / (float) currentTransformAnimation.getDuration();
        }

        @Override
        public void run() {
            if (currentTransformAnimation == null)
                return;

            if (currentTransformAnimation.timeBeforeStart > 0) {
                currentTransformAnimation.timeBeforeStart -= timeStep;
            } else {
                currentTransformAnimation.time += animStep;
            }
            currentTransformAnimation.applyTransformation(currentTransformAnimation.getInterpolator().getInterpolation(currentTransformAnimation.time), null);
            if (currentTransformAnimation.time >= 1) {
                currentTransformAnimation = null;
                return;
            }
            animationHandler.postDelayed(this, timeStep);
        }
    }

    public Polygon getPolygon() {
        return mPolygon;
    }

    /**
     * Moves the offset in a straight line from start to finish by the interpolated fraction, e.g.
     * start (0, 0) and finish (100, -40) at 0.5 give (50, -20). It writes straight into
     * mCurrentTransform, so the offset must already exist, and it ignores the Transformation,
     * which AnimRunnable passes as null.
     */
    public class TransformationChangeAnimation extends Animation {
        float startX, finishX, startY, finishY;
        float time = 0;
        int timeBeforeStart = 1000;

        public TransformationChangeAnimation(Context context, float startX, float startY, float finishX, float finishY) {
            super();
            this.startX = startX;
            this.startY = startY;
            this.finishX = finishX;
            this.finishY = finishY;
            setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
            setStartOffset(timeBeforeStart);
            setDuration(600);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float newX = startX + (finishX - startX) * interpolatedTime;
            float newY = startY + (finishY - startY) * interpolatedTime;
            mCurrentTransform[0] = newX;
            mCurrentTransform[1] = newY;
        }
    }

    /**
     * Seeds the offset from the shape's stored translation; once it exists, later calls keep the
     * current array.
     */
    protected void initTransformIfNeeded() {
        if (mCurrentTransform != null) {
            return;
        }
        Pair<Float, Float> transf = getShape().getTranslate();
        mCurrentTransform = new float[]{transf.first, transf.second};
    }

    /**
     * Discards any drag or animation progress and reseeds the offset from the shape.
     */
    public void resetTransform() {
        mCurrentTransform = null;
        initTransformIfNeeded();
    }

    /**
     * Writes in place when the array exists, so holders of the getTranslate array see the new
     * values.
     */
    public void setTransform(float x, float y) {
        if (mCurrentTransform == null) {
            mCurrentTransform = new float[]{x, y};
            return;
        }
        mCurrentTransform[0] = x;
        mCurrentTransform[1] = y;
    }

    public Bitmap getShapeSpotBitmap() {
        return mShapeSpotBitmap;
    }

    public void setShapeSpotBitmap(Bitmap shapeSpotBitmap) {
        mShapeSpotBitmap = shapeSpotBitmap;
    }

    public boolean isAnsweredRight() {
        return answeredRight != null && answeredRight;
    }

    /**
     * Marks the shape wrong and counts a mistake; containsPoint(x, y, scale) then reports no hits.
     */
    public void setWrongAnswered() {
        answeredRight = false;
        ++mistakesCount;
    }

    public Shape getShape() {
        return mShape;
    }

    public void setRegion(Region region) {
        mRegion = region;
    }

    /**
     * Works on a copy so mRegion is unchanged, and tests against the Region's bounding rectangle
     * grown by 10 on every side, not the exact outline, so a point just outside or in a concave
     * gap still counts.
     */
    public boolean containsPoint(Point point) {
        Region filledRegion = new Region(mRegion);
        Rect bounds = filledRegion.getBounds();
        bounds.inset(-10, -10);
        filledRegion.set(bounds);
        return filledRegion.contains((int) point.getX(), (int) point.getY());
    }

    /**
     * Copies are needed because op replaces r1 with the intersection. quickReject rules out
     * regions whose bounds do not meet; otherwise op reports whether the exact intersection is
     * non-empty.
     */
    public boolean intersectsWithShape(ShapeState s) {
        Region r1 = new Region(mRegion);
        Region r2 = new Region(s.mRegion);
        return !r1.quickReject(r2) && r1.op(r2, Region.Op.INTERSECT);
    }

    public boolean shouldShowTooltip() {
        String tooltipText = getShape().getTooltipText();
        return tooltipText != null && !tooltipText.isEmpty();
    }

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * True after either a right or a wrong answer, whereas isAnsweredRight and isRightAnswered
     * need a right one.
     */
    public boolean isAnswered() {
        return answeredRight != null;
    }

    public boolean isRightAnswered() {
        return answeredRight != null && answeredRight;
    }

    public int getMistakesCount() {
        return mistakesCount;
    }
}
