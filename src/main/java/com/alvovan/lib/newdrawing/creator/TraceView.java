/*
 * Lets a user trace closed shapes with a finger over a background image and turns them into
 * puzzle, soundboard or text-input items of a MutableActivityType. TraceTouchListener records the
 * trace as points divided by pathScale and feeds new points to DimView a few at a time. When the
 * finger lifts, it snaps the trace to a rectangle or circle, trims it against existing shapes and
 * offers an add button. Tapping that button stores the shape in the action and builds a drawer for
 * the current mode; processShapesFrom rebuilds mShapes and the drawers from an action in the same
 * way. mShapes, the drawer list, the add button and the candidate, selected and intersected shape
 * fields are state shared by the view and its listener.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Cubic;

import com.alvovan.lib.newdrawing.GameBaseView;
import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.newdrawing.shapes.creator.CreatorPuzzleItem;
import com.alvovan.lib.newdrawing.shapes.creator.CreatorSoundboardItem;
import com.alvovan.lib.newdrawing.shapes.creator.CreatorTextInputItem;
import com.alvovan.lib.newdrawing.shapes.creator.ShapeButton;
import com.alvovan.lib.newdrawing.shapes.drawers.Drawer;
import com.alvovan.lib.newdrawing.shapes.drawers.ShapeDrawer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainer;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainerAccessor;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.PointUtils;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the ButtonAnimator handed to every soundboard and text-input item it creates, so their
 * buttons pulse through runButtonAnimation and share the single curentButtonTween.
 */
public class TraceView extends GameBaseView implements CreatorSoundboardItem.ButtonAnimator {

    /**
     * Full-size overlay for the traced path, the previous path used when reverting, and the
     * rectangle or circle a trace snaps to.
     */
    private DimView dimView;
    /**
     * Button offered after a valid trace; null whenever no candidate shape is waiting to be added.
     */
    private ShapeButton addButton;
    /**
     * Candidate shape built from the last finished trace; it is in neither mShapes nor the action
     * until the add button is tapped.
     */
    private MutableShapeState addNewShape = null;
    /**
     * Shape the current gesture started on; reset on every ACTION_DOWN and by any action other
     * than DOWN or MOVE.
     */
    private MutableShapeState selectedShape = null;
    /**
     * First existing shape whose background the current trace entered; the trace is discarded if
     * it then enters a different one.
     */
    private MutableShapeState intersectedShape = null;
    private MutableActivityType mAction;
    /**
     * Shape states for the current action, in the same order as their drawers after
     * processShapesFrom; touch lookups take the first match in this order.
     */
    private List<MutableShapeState> mShapes = new ArrayList<>();
    private FingerAnimationView fingerView;
    private TraceViewListener traceViewListener;
    /**
     * Package-visible so the outer view can read its points, pathScale and imageScale; also
     * returned by getTocuhListener.
     */
    TraceTouchListener touchListener = new TraceTouchListener();

    public TraceView(Context context) {
        super(context, null, 0);
    }

    public TraceView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public TraceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks the drawer up with equals on the shape state and does nothing when no text-input
     * drawer matches.
     */
    public void setTextAnswer(ShapeState s) {
        CreatorTextInputItem drawer = findByShape(s);
        if (drawer != null) {
            drawer.setTextAnswer(s);
        }
    }

    /**
     * Scans only CreatorTextInputItem drawers; returns null when none holds a state equal to s.
     */
    private CreatorTextInputItem findByShape(ShapeState s) {
        for (Drawer d : mShapeDrawers) {
            if (d instanceof CreatorTextInputItem) {
                CreatorTextInputItem creator = (CreatorTextInputItem) d;
                if (creator.getShapeState().equals(s)) {
                    return creator;
                }
            }
        }
        return null;
    }

    @Override
    protected void setup() {
        super.setup();

        // The accessor must be registered before any Tween.to call on ShapeAreaContainer targets.
        // The dim overlay is added before the finger overlay, so the finger view starts on top of
        // it.
        Tween.registerAccessor(ShapeAreaContainer.class, new ShapeAreaContainerAccessor());

        dimView = new DimView(getContext());
        addSprite(dimView);

        fingerView = new FingerAnimationView(getContext());
        addSprite(fingerView);
    }

    /**
     * Adds a child and stretches it to the full size of this FrameLayout-based view; used for both
     * overlays and the add button.
     */
    private void addSprite(View v) {
        addView(v);
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns null unless the trace has more than 10 points and a background image is set. point1
     * and point2 start at placeholder values and are passed through calculatePointsFrom to
     * thumbImageFrom, together with the trace and both scales.
     */
    public Bitmap getShapeImage() {
        Bitmap shapeImage = null;

        if (touchListener.isShapeFilled() && getBackgroundImage() != null) {
            Point point1 = new Point(-1, 0, 0);
            Point point2 = new Point(-1, 0, 0);
            GraphicsHelper.calculatePointsFrom(touchListener.pointsToAdd, point1, point2, touchListener.pathScale);
            shapeImage = GraphicsHelper.thumbImageFrom(getBackgroundImage(), touchListener.pointsToAdd, point1, point2, touchListener.pathScale, touchListener.imageScale);
        }

        return shapeImage;
    }


    /**
     * Returns a new list, so callers can change it without touching the trace, though the Point
     * objects themselves are shared.
     */
    public List<Point> getShapePoints() {
        return new ArrayList<>(touchListener.pointsToAdd);
    }

    /**
     * Takes points in the same units getShapePoints returns, that is screen coordinates divided by
     * pathScale.
     */
    public void setShapePoints(List<Point> points) {
        touchListener.setShapePoints(points);
    }

    /**
     * Uses the same more-than-10-points threshold as isShapeFilled; the closing point counts
     * toward it.
     */
    public boolean hasShape() {
        return touchListener.pointsToAdd.size() > 10;
    }

    /**
     * Clears the trace, the add button and the candidate shape, but not the dim view's previous
     * path.
     */
    public void cleanShape() {
        touchListener.cleanShape();
    }

    public TraceViewListener getTraceViewListener() {
        return traceViewListener;
    }

    public void setTraceViewListener(TraceViewListener traceViewListener) {
        this.traceViewListener = traceViewListener;
    }

    public void startAnimation() {
        fingerView.startAnimation(mAction);
    }

    public void cancelAnimation() {
        fingerView.cancelAnimation();
    }

    public boolean isAnimating() {
        return fingerView.isAnimating();
    }

    public boolean isDrawDim() {
        return dimView.getVisibility() == View.VISIBLE;
    }

    /**
     * INVISIBLE rather than GONE keeps the dim overlay's layout size while hidden.
     */
    public void setDrawDim(boolean draw) {
        dimView.setVisibility(draw ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rebuilds all shape state for a new action. It clears the trace, drawers, shapes, previous
     * path, add button and selection, then creates one state and one drawer per stored shape. The
     * drawer kind follows the mode, checked as puzzle, then text input, then soundboard. A null
     * action leaves the view empty and only redraws the dim overlay.
     */
    public void processShapesFrom(MutableActivityType action, boolean autoSolve) {
        mAction = action;

        cleanShape();

        if (mAction == null) {
            dimView.invalidate();
        }

        removeAllDrawers();
        mShapes.clear();
        dimView.clearPreviousPath();
        touchListener.removeAddButton();

        selectedShape = null;
        intersectedShape = null;

        if (action != null && action.getShapes() != null) {
            for (Shape s : action.getShapes()) {
                MutableShapeState shapeState = new MutableShapeState(s);
                // Regions and the polygon are computed at the current pathScale, the same scale
                // the touch tests use.
                shapeState.generateRegionsWithScale(touchListener.pathScale);
                shapeState.setPolygon(GraphicsHelper.createPolygonFrom(shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), touchListener.pathScale));
                if (action.isPuzzleMode()) {
                    // Stored puzzle pieces are added without the turn-back animation, which resets
                    // their transform instead.
                    CreatorPuzzleItem puzzleItem = touchListener.addPuzzleAnimation(action, shapeState, false);
                    if (autoSolve) {
                        // Math.random() is in [0, 1), so the delay runs from 300 up to 1199 ms;
                        // for example 0.5 gives 300 + 450 = 750 ms. Each piece gets its own random
                        // start.
                        int delay = (int) (300 + (Math.random() * 900));
                        runPuzzleHelpAnimation(puzzleItem, delay);
                    }
                } else if(action.isInTextInputMode()){
                    touchListener.addTextInput(shapeState);
                }else {
                    touchListener.addSoundboardAnimation(action, shapeState);
                }
                mShapes.add(shapeState);
            }
            // Arrays.asList over the array copy gives a fixed-size list that can be reversed and
            // copied back; the lock on this view wraps the swap of mShapeDrawers contents.
            synchronized (this) {
                List reverseDrawers = Arrays.asList(mShapeDrawers.toArray());
                Collections.reverse(reverseDrawers);
                mShapeDrawers.clear();
                mShapeDrawers.addAll(reverseDrawers);
            }

            // Reversing mShapes as well keeps it aligned with the reversed drawers. Both now start
            // with the action's last shape, so touchedShapeBackground prefers later shapes where
            // backgrounds overlap.
            Collections.reverse(mShapes);
            resortViews();
        }
    }

    /**
     * Rebuilds the drawer of one edited shape in soundboard or text-input mode; puzzle mode and a
     * null action are ignored. The old drawer's views are removed before it is dropped from
     * mShapeDrawers, and the new drawer is appended at the end of the list.
     */
    public void shapeChanged(Shape shape) {
        if (mAction == null || mAction.isPuzzleMode()) {
            return;
        }

        Drawer removedDrawer = getHandlerForShape(shape);
        if (removedDrawer != null) {
            removedDrawer.removeAllViews();
        }

        mShapeDrawers.remove(removedDrawer);
        MutableShapeState ss = getShapeStateForShape(shape);
        if (mAction.isInTextInputMode()) {
            touchListener.addTextInput(ss);
        } else {
            touchListener.addSoundboardAnimation(mAction, ss);
        }
    }

    /**
     * Matches by reference, not equals, so only the exact Shape objects held by mShapes are found;
     * returns null otherwise.
     */
    private MutableShapeState getShapeStateForShape(Shape shape) {
        for (MutableShapeState ss : mShapes) {
            if (ss.getShape() == shape) {
                return ss;
            }
        }
        return null;
    }

    /**
     * Requires selectedShape to be non-null.
     */
    private Drawer getSelectedHandler() {
        return getHandlerForShape(selectedShape.getShape());
    }

    /**
     * Compares Shape references; drawers that are not ShapeDrawer are skipped, and null is
     * returned when none match.
     */
    private Drawer getHandlerForShape(Shape shape) {

        for (Drawer drawer : mShapeDrawers) {
            if (drawer instanceof ShapeDrawer) {
                ShapeDrawer sd = (ShapeDrawer) drawer;
                if (shape == sd.getShapeState().getShape()) {
                    return sd;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first state in mShapes whose background contains the point, or null.
     */
    private MutableShapeState touchedShapeBackground(int x, int y) {
        MutableShapeState result = null;
        for (MutableShapeState ss : mShapes) {
            if (ss.backgroundContainsPoint(x, y)) {
                result = ss;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing, so the rest of the gesture is not delivered to it.
        if (!isEnabled()) {
            return false;
        }

        return touchListener.onTouch(this, event);
    }

    @Override
    protected GameBaseView.GameOnTouchListener getTocuhListener() {
        return touchListener;
    }

    /**
     * The hint plays only when exactly one shape exists, so it runs after the first shape and not
     * after later ones.
     */
    public void showTraceAfterFirstShape() {
        if (mShapes.size() == 1) {
            startAnimation();
        }
    }

    /**
     * Reverting is refused without an action and in text-input mode; otherwise DimView decides and
     * reports whether a previous path was restored.
     */
    private boolean revertToPreviousPath() {
        if(mAction == null){
            return false;
        } else {
            if(mAction.isInTextInputMode()){
                return false;
            }
        }
        return dimView.revertToPreviousPath();
    }

    /**
     * Turns touch events into a traced shape. Each event is first offered to
     * processPuzzleShapeMotionEvent, which handles touches on the candidate shape and trace
     * crossings. Otherwise DOWN starts a trace, MOVE extends it, and any other action closes it
     * and runs shape detection.
     */
    class TraceTouchListener extends GameOnTouchListener {
        private final String TAG = TraceTouchListener.class.getSimpleName();
        /**
         * Count of points in pointsToAdd already handed to DimView. updatePath sends only points
         * from this index on, so it is reset to 0 whenever pointsToAdd is cleared or replaced.
         */
        private int cursor = 0;
        /**
         * Trace points in screen coordinates divided by pathScale, starting with a move-to and,
         * once the finger lifts, ending with a close point at (0, 0).
         */
        private List<Point> pointsToAdd = Collections.synchronizedList(new ArrayList<Point>());

        /**
         * Returning false on ACTION_DOWN means the view gets no further events of that gesture.
         */
        public boolean onTouch(View view, MotionEvent event) {
            boolean dimUpdated = false;

            float x = event.getX();
            float y = event.getY();

            // In text-input mode, a touch within 5 dp of any existing shape's region bounds throws
            // the trace away and is not consumed. This is checked on every event, so a trace can
            // neither start nor continue inside that margin.
            if(mAction != null && mAction.isInTextInputMode()){
                for (MutableShapeState ss : mShapes) {
                    if(!canBuildTextInput(ss, new Point(x, y))){
                        pointsToAdd.clear();
                        dimView.clearShape();
                        return false;
                    }
                }
            }

            // False is returned only while the candidate shape is the selected one, so touching
            // the candidate never also draws; every other consumed case returns true.
            if(processPuzzleShapeMotionEvent(event)){
                if(addNewShape != null){
                    return selectedShape != addNewShape;
                } else {
                    return true;
                }
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touching inside the bounds of the current path first tries to bring back the
                // previous path; on success the points are reloaded from DimView and the gesture
                // ends there.
                Path path = dimView.getPath();
                if (path != null) {
                    RectF r = new RectF();
                    path.computeBounds(r, true);
                    if (r.contains(x, y)) {
                        if (revertToPreviousPath()) {
                            updatePointsToAddFromDim();
                            return false;
                        }
                    }
                }
                // Otherwise a fresh trace starts. Both paths, the hint animation, the cursor, the
                // points, the crossing state and the add button are reset, and the first point is
                // a move-to.
                dimView.clearPath();
                dimView.clearPreviousPath();
                cancelAnimation();
                cursor = 0;
                pointsToAdd.clear();
                intersectedShape = null;
                removeAddButton();
                pointsToAdd.add(new Point(Point.POINT_MOVE_TO, x / pathScale, y / pathScale));

                dimUpdated = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A MOVE without a started trace is ignored, for example after the trace was
                // discarded mid-gesture.
                if (pointsToAdd.size() == 0) {
                    return false;
                }
                Point lastPoint = pointsToAdd.get(pointsToAdd.size() - 1);
                // Manhattan distance in screen pixels from the last stored point; a point is kept
                // only if this exceeds 5. Example with pathScale 2: last point (10, 10) sits at
                // (20, 20) on screen, a touch at (23, 24) gives 3 + 4 = 7, so (11.5, 12) is added.
                float offSet = Math.abs(lastPoint.getX() * pathScale - x) + Math.abs(lastPoint.getY() * pathScale - y);
                if (offSet > 5) {
                    pointsToAdd.add(new Point(Point.POINT_LINE_TO, x / pathScale, y / pathScale));
                    dimUpdated = true;
                }
            } else {
                // Every action other than DOWN and MOVE, including cancel, closes the trace with a
                // close point at (0, 0) before detection runs.
                pointsToAdd.add(new Point(Point.POINT_CLOSE, 0, 0));
                handleTouchUpEvent();
                dimUpdated = true;
            }

            if (dimUpdated) {
                updatePath();
            }

            return true;
        }

        /**
         * Returns true when the point lies outside the shape's region bounds grown by 5 dp on each
         * side; Rect.inset with negative values enlarges the rect.
         */
        private boolean canBuildTextInput(MutableShapeState ss, Point point){
            int maxDistance = (int) AppUtils.convertDpToPixel(5, getContext().getResources());
            Rect bound = ss.getRegion().getBounds();
            bound.inset(-maxDistance, -maxDistance);
            return !bound.contains((int) point.getX(), (int) point.getY());
        }

        /**
         * A stored previous path means the user is reverting, so no detection happens. Otherwise
         * the trace is snapped and then either dropped, if it has 10 or fewer points, or turned
         * into a candidate with an add button. onTouch ignores the result.
         */
        private boolean handleTouchUpEvent() {
            if(dimView.isPreviousPathExists()){
                return false;
            }

            drawDetectedView();

            if (mAction == null) {
                Log.d(TAG, "handleTouchUpEvent no action");
                return false;
            }

            if (!isShapeFilled()) {
                Log.d(TAG, "handleTouchUpEvent shape not filled");
                cleanShape();
                return false;
            }

            addAddButton();
            return true;
        }

        /**
         * A result scale of 1 divides the dim path's coordinates by pathScale, so the resampled
         * points are in the same units as a hand-drawn trace.
         */
        protected void updatePointsToAddFromDim() {
            pointsToAdd = converPathToPoints(dimView.getPath(), 1f);
            cursor = 0;
        }

        /**
         * Handles events that concern the candidate shape or cross existing shapes, and reports
         * whether onTouch should stop there. Without an action it returns false, so plain tracing
         * goes on.
         */
        private boolean processPuzzleShapeMotionEvent(MotionEvent event){
            if(mAction == null){
                return false;
            }
            int x = (int) event.getX();
            int y = (int) event.getY();

            float scale = pathScale;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A tap on the candidate selects it, reorders views, pulses the add button,
                    // restores the previous path and reloads the points from it.
                    selectedShape = null;
                    if (addNewShape != null && addNewShape.containsPoint(x, y, scale)) {
                        selectedShape = addNewShape;
                        resortViews();
                        if (addButton != null) {
                            runButtonAnimation(addButton);
                        }
                        revertToPreviousPath();
                        updatePointsToAddFromDim();

                        return true;
                    }

                    if(!mAction.isPuzzleMode()) {
                        if (selectedShape != null) {
                            CreatorSoundboardItem drawer = (CreatorSoundboardItem) getSelectedHandler();
                            if(drawer != null){
                                runButtonAnimation(drawer.getButton());
                            }
                        }

                        return selectedShape != null;
                    } else if(selectedShape != null){
                        return false;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // While the candidate is selected, moves are swallowed and the trace is left
                    // alone.
                    if(addNewShape != null && addNewShape == selectedShape){
                        return true;
                    }
                    // A trace may cross the background of at most one existing shape. The first
                    // one met is remembered, and entering a different one wipes the trace, so
                    // later moves find pointsToAdd empty and are ignored.
                    if (pointsToAdd.size() > 0) {
                        MutableShapeState state = touchedShapeBackground(x, y);
                        if (state != null) {
                            if (intersectedShape == null) {
                                intersectedShape = state;
                            } else if (intersectedShape != state) {
                                cleanShape();
                                return true;
                            }
                        }
                    }

                    if(!mAction.isPuzzleMode()) {
                        return selectedShape != null;
                    } else if(selectedShape != null){
                        return false;
                    }

                    break;

                default:
                    // Up, cancel and other actions drop the selection; the event still reaches the
                    // closing branch in onTouch.
                    if (selectedShape != null) {
                        selectedShape = null;

                        return false;
                    }
                    break;
            }

            return false;
        }

        /**
         * Sends only the points added since the last call, then moves the cursor to the end.
         * Example: with cursor 3 and 5 points, points 3 and 4 are sent and the cursor becomes 5.
         * The listener is notified after each update.
         */
        private void updatePath() {
            List<Point> newPoints = pointsToAdd.subList(cursor, pointsToAdd.size());
            cursor = pointsToAdd.size();
            dimView.updatePath(pathScale, newPoints);

            if (traceViewListener != null) {
                traceViewListener.traceChanged();
            }
        }

        /**
         * Minimum and maximum over the points, returned in screen pixels. Coordinates equal to 0
         * are skipped because close points are stored at (0, 0) and would pull the box to the
         * origin. Start values come from the first point, a move-to. Returns null when there are
         * no points.
         */
        private RectF getBoundingBox() {
            if (pointsToAdd == null || pointsToAdd.isEmpty()) {
                return null;
            }

            float minX = pointsToAdd.get(0).getX();
            float minY = pointsToAdd.get(0).getY();
            float maxX = pointsToAdd.get(0).getX();
            float maxY = pointsToAdd.get(0).getY();

            for (Point point : pointsToAdd) {
                point.printToLog();
                if ((point.getX() != 0) && (minX > point.getX())) {
                    minX = point.getX();
                }
                if ((point.getY() != 0) && (minY > point.getY())) {
                    minY = point.getY();
                }

                if ((point.getX() != 0) && (maxX < point.getX())) {
                    maxX = point.getX();
                }
                if ((point.getY() != 0) && (maxY < point.getY())) {
                    maxY = point.getY();
                }
            }

            return new RectF(minX * pathScale, minY * pathScale, maxX * pathScale, maxY * pathScale);
        }

        /**
         * Text-input traces always become their bounding rectangle. Other traces are tried as a
         * rectangle first and as a circle only if that fails; they stay freehand if neither
         * matches.
         */
        private void drawDetectedView() {
            if(dimView.isPreviousPathExists()){
                return;
            }

            if(mAction != null && mAction.isInTextInputMode()){
                buildRectForTextInput();
            } else {
                if (!detectRectangle()) {
                    detectCircle();
                }
            }
        }

        /**
         * The radius is the larger of half the box height and half the box width. Every path point
         * except the last two must lie within 20 percent of it from the box centre. Example with
         * radius 100: a point 85 away is off by 15 and passes, one 75 away is off by 25 and fails.
         * On success the path becomes a circle of that radius and the points are resampled.
         */
        private boolean detectCircle() {
            RectF boundingBox = getBoundingBox();
            if (boundingBox == null) {
                return false;
            }

            float belowBound = 20;
            Point centerPoint = new Point(boundingBox.centerX(), boundingBox.centerY());
            Point centerTopPoint = new Point(boundingBox.centerX(), boundingBox.top);
            Point pointOnCircle = new Point(boundingBox.left, boundingBox.centerY());
            double maxDist = Math.max(PointUtils.calculateaDistanceFromPointToPoint(centerPoint, centerTopPoint), PointUtils.calculateaDistanceFromPointToPoint(centerPoint, pointOnCircle));
            List<Point> listPoints = PointUtils.getPathPoints(dimView.getPath());

            boolean status = true;
            for (int i = 0; i < listPoints.size() - 2; i++) {
                Point p = listPoints.get(i);
                double distanceFromPoint = PointUtils.calculateaDistanceFromPointToPoint(centerPoint, p);
                double distance = ((distanceFromPoint / maxDist) * 100);
                distance = 100 - distance;
                if (Math.abs(distance) > belowBound) {
                    status = false;
                }
            }

            if (status) {
                dimView.drawPathCircle((float) maxDist, boundingBox.centerX(), boundingBox.centerY());
                updatePointsToAddFromDim();
            }

            return status;
        }

        /**
         * Snaps the trace to its bounding box without any shape test; nothing happens when there
         * are no points.
         */
        private void buildRectForTextInput(){
            RectF boundingBox = getBoundingBox();
            float belowBound = AppUtils.convertDpToPixel(15, getContext().getResources());
            if (boundingBox == null) {
                return;
            }

            dimView.drawPathRect(boundingBox);
            updatePointsToAddFromDim();
        }

        /**
         * The trace counts as a rectangle when no path point falls inside the bounding box shrunk
         * by 15 dp on each side, that is, all points stay in a band along the edges. Example: if
         * 15 dp is 30 px, a box from 0 to 200 gives an inner box from 30 to 170, and a point at
         * (100, 100) rejects it.
         */
        private boolean detectRectangle(){
            RectF boundingBox = getBoundingBox();
            float belowBound = AppUtils.convertDpToPixel(15, getContext().getResources());
            if (boundingBox == null) {
                return false;
            }

            RectF innerBoundingBox = new RectF((boundingBox.left + belowBound), (boundingBox.top + belowBound), boundingBox.right - belowBound, boundingBox.bottom - belowBound);
            List<Point> listPoints = PointUtils.getPathPoints(dimView.getPath());

            for (Point p : listPoints) {
                if (innerBoundingBox.contains(p.getX(), p.getY())) {
                    return false;
                }
            }

            dimView.drawPathRect(boundingBox);
            updatePointsToAddFromDim();

            return true;
        }

        /**
         * Notifies the listener so it sees that the trace was cleared.
         */
        private void clearPath() {
            dimView.clearPath();

            if (traceViewListener != null) {
                traceViewListener.traceChanged();
            }
        }

        public boolean isShapeFilled() {
            return pointsToAdd.size() > 10;
        }

        /**
         * addNewShape is nulled here too, so a candidate never outlives its trace.
         */
        public void cleanShape() {
            removeAddButton();
            pointsToAdd.clear();
            cursor = 0;
            clearPath();

            intersectedShape = null;
            addNewShape = null;
        }

        /**
         * The previous path is cleared first so a later touch cannot revert to it. With points
         * given, the cursor is 0 after cleanShape, so updatePath sends the whole list.
         */
        public void setShapePoints(List<Point> points) {
            dimView.clearPreviousPath();
            cleanShape();

            if (points == null || points.isEmpty()) {
                dimView.invalidate();
            } else {
                pointsToAdd.addAll(points);
                updatePath();
            }
        }

        private void removeAddButton() {
            if (addButton != null) {
                removeView(addButton);
            }
            addButton = null;
        }

        /**
         * Builds the candidate from a copy of the points and trims it against existing shapes. If
         * enough is left and a top-right anchor exists, the add button is placed there. Tapping
         * the button stores the shape, reorders views, clears the trace and redraws the dim
         * overlay.
         */
        private void addAddButton() {
            Log.d(TAG, "addAddButton");

            MutableShape shape = new MutableShape("", new ArrayList<>(pointsToAdd));
            addNewShape = new MutableShapeState(shape);
            addNewShape.generateRegionsWithScale(pathScale);

            Polygon poly = GraphicsHelper.createPolygonFrom(addNewShape.getPoints(), addNewShape.getTopLeftPoint(), addNewShape.getBottomRightPoint(), pathScale);
            addNewShape.setPolygon(poly);

            if (!processShape()) {
                Log.d(TAG, "addAddButton !processShape");
                addNewShape = null;
                cleanShape();
                return;
            }

            Point point = addNewShape.getTopRightPoint();
            if (point == null) {
                Log.d(TAG, "addAddButton point is null");
                cleanShape();
                addNewShape = null;
                return;
            }

            // The local button shadows the field, so the field is written through TraceView.this
            // after the sprite is added.
            ShapeButton addButton = ShapeButton.createAddButton(getContext(), addNewShape, point, view -> {
                addShape();
                TraceView.this.resortViews();
                TraceTouchListener.this.cleanShape();
                TraceView.this.dimView.invalidate();
            }, pathScale);

            TraceView.this.addSprite(addButton);

            TraceView.this.addButton = addButton;
        }

        /**
         * For each existing shape the candidate intersects, that shape's area is cut out of the
         * trace with a region difference, and the boundary is resampled into pointsToAdd. Regions
         * and the polygon are rebuilt after each cut, so the next intersection test uses the
         * trimmed shape. Returns whether more than 10 points remain.
         */
        private boolean processShape() {
            for (ShapeState shape : mShapes) {
                if (addNewShape.intersectsWithShape(shape)) {
                    // Both regions are clipped to the view's width and height.
                    Region region = new Region(0, 0, getWidth(), getHeight());
                    Region regionOne = new Region();
                    regionOne.setPath(GraphicsHelper.generatePathFrom(shape.getPoints(), 0, 0, 1f), region);
                    Region regionTwo = new Region();
                    regionTwo.setPath(GraphicsHelper.generatePathFrom(pointsToAdd, 0, 0, 1f), region);

                    regionTwo.op(regionOne, Region.Op.DIFFERENCE);
                    // A result scale equal to pathScale gives a factor of 1, keeping the units of
                    // the region path.
                    pointsToAdd = converPathToPoints(regionTwo.getBoundaryPath(), pathScale);
                    addNewShape.setPoints(pointsToAdd);

                    cursor = 0;
                    updatePath();

                    addNewShape.generateRegionsWithScale(pathScale);

                    Polygon poly = GraphicsHelper.createPolygonFrom(addNewShape.getPoints(), addNewShape.getTopLeftPoint(), addNewShape.getBottomRightPoint(), pathScale);
                    addNewShape.setPolygon(poly);
                }
            }

            return pointsToAdd.size() > 10;
        }

        /**
         * Samples the closed path every 20 units of length and multiplies coordinates by
         * resultScale / pathScale. Example: a length of 100 gives samples at 0, 20, 40, 60 and 80,
         * so 5 points plus a close point; an empty path yields only the close point.
         */
        private ArrayList<Point> converPathToPoints(Path mPath,float resultScale){
            float scale = resultScale / pathScale;
            PathMeasure pm = new PathMeasure(mPath, true);
            float aCoordinates[] = new float[2];
            float stepWidth = 5 + 15;
            float pathLength = pm.getLength();
            ArrayList<Point> resultPoints = new ArrayList<Point>();
            for (float distance = 0; distance < pathLength; distance += stepWidth) {
                // get point from the path
                pm.getPosTan(distance, aCoordinates, null);
                int instruction = resultPoints.isEmpty() ? Point.POINT_MOVE_TO
                        : Point.POINT_LINE_TO;
                resultPoints.add(new Point(instruction, aCoordinates[0] * scale,
                        aCoordinates[1] * scale));
            }
            resultPoints.add(new Point(Point.POINT_CLOSE, 0, 0));
            Log.d("converPathToPoints", "resultPoints " + resultPoints.size());

            return resultPoints;
        }

        /**
         * Stores the shape taken from the dim path, which may be a snapped rectangle or circle,
         * after normalizing it with pathScale, then creates the drawer for the mode. In soundboard
         * and text-input modes the editor opens at once only if every other shape passes
         * isCompletedForTextInput or hasAudio; traceViewListener must be set then. In puzzle mode
         * the piece gets a turn direction and the turn-back animation.
         */
        private void addShape() {
            Log.d(TAG, "addShape ");
            if(mAction == null){
                Log.d(TAG, "addShape action is null");

                return;
            }
            List<Point> listPointsAfterRemoveDuplicats = PointUtils.getPathPoints(dimView.getPath());

            PointUtils.normalizePointsWithScale(listPointsAfterRemoveDuplicats, pathScale);
            this.pointsToAdd = listPointsAfterRemoveDuplicats;
            MutableShapeState shapeState = mAction.addShapeFromPoints(this.pointsToAdd);
            shapeState.generateRegionsWithScale(pathScale);
            shapeState.setPolygon(GraphicsHelper.createPolygonFrom(shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale));
            mShapes.add(shapeState);

            if (!mAction.isPuzzleMode()) {
                if (mAction.isInTextInputMode()) {
                    addTextInput(shapeState);
                    boolean shouldEdit = true;
                    for (MutableShapeState ss : mShapes) {
                        if (ss != shapeState && !ss.getShape().isCompletedForTextInput()) {
                            shouldEdit = false;
                            break;
                        }
                    }

                    if (shouldEdit) {
                        traceViewListener.editShape(shapeState);
                    }
                } else {
                    addSoundboardAnimation(mAction, shapeState);
                    boolean shouldEdit = true;
                    for (MutableShapeState ss : mShapes) {
                        if (ss != shapeState && !ss.hasAudio()) {
                            shouldEdit = false;
                            break;
                        }
                    }

                    if (shouldEdit) {
                        traceViewListener.editShape(shapeState);
                    }
                }
            } else {
                initTransformForShapeState(shapeState);
                addPuzzleAnimation(mAction, shapeState, true);
            }
        }

        /**
         * Picks a sign per axis from where the shape's box centre lies relative to the view
         * centre: -1 when it is right of or below it, 1 otherwise. Example: a width of 1000 gives
         * 500; a shape from x 600 to 800 has centre 700, 500 - 700 < 0, so -1.
         */
        private void initTransformForShapeState(MutableShapeState shapeState) {
            int centerWidth = TraceView.this.getWidth() / 2;
            int centerHeight = TraceView.this.getHeight() / 2;
            int shapeX = (shapeState.getBottomRightPoint().getIntX() + shapeState.getTopLeftPoint().getIntX()) / 2;
            int shapeY = (shapeState.getBottomRightPoint().getIntY() + shapeState.getTopLeftPoint().getIntY()) / 2;
            int translateX = ( centerWidth - shapeX) < 0 ? -1 : 1;
            int translateY = ( centerHeight - shapeY) < 0 ? -1 : 1;

            shapeState.getShape().initParsedTransform(translateX, translateY);
        }

       /**
        * The pair's first bitmap becomes the spot image and the second the shape image; a null
        * pair leaves both unset. Tapping the piece opens the editor. The item is returned so
        * processShapesFrom can schedule its help animation.
        */
       private CreatorPuzzleItem addPuzzleAnimation(MutableActivityType action, MutableShapeState shapeState, boolean runTurnBackAnimation) {
            Pair<Bitmap, Bitmap> result = GraphicsHelper.puzzleCreatorImagesFrom(getBackgroundImage(),
                    shapeState.getPoints(),
                    shapeState.getTopLeftPoint(),
                    shapeState.getBottomRightPoint(),
                    pathScale,
                    imageScale, getContext());

            if(result != null){
                shapeState.setShapeSpotBitmap(result.first);
                shapeState.setShapeBitmap(result.second);
            }

            CreatorPuzzleItem puzzleItem = new CreatorPuzzleItem(getContext(), shapeState, pathScale, (view) -> {
                    traceViewListener.editShape(shapeState);
            });

            if(runTurnBackAnimation) {
                Log.d(TAG, "runTurnBackAnimation ");
                runPuzzleInitAnimation(puzzleItem);
            }else {
                shapeState.resetTransform();
            }
            addDrawer(puzzleItem);

           return puzzleItem;
        }

        /**
         * Cuts one bitmap for the shape, then adds an item whose tap opens the editor and whose
         * button pulses through this view.
         */
        private void addSoundboardAnimation(MutableActivityType action, MutableShapeState shapeState) {
            Bitmap result = GraphicsHelper.soundboardCreatorImagesFrom(getBackgroundImage(),
                    shapeState.getPoints(),
                    shapeState.getTopLeftPoint(),
                    shapeState.getBottomRightPoint(),
                    pathScale,
                    imageScale, getContext());

            shapeState.setShapeBitmap(result);

            CreatorSoundboardItem soundboardItem = new CreatorSoundboardItem(getContext(),
                    shapeState,
                    pathScale,
                    (view) -> {
                        traceViewListener.editShape(shapeState);
                    },
                    TraceView.this);

            addDrawer(soundboardItem);
        }

        /**
         * Null states are ignored, which covers buildTextInputCopyShapeState finding no free slot.
         * Tapping the item's touch delegate adds a drawer for a copy placed beside it.
         */
        private void addTextInput(MutableShapeState shapeState){
            if(shapeState == null){
                return;
            }

            Bitmap result = GraphicsHelper.soundboardCreatorImagesFrom(getBackgroundImage(),
                    shapeState.getPoints(),
                    shapeState.getTopLeftPoint(),
                    shapeState.getBottomRightPoint(),
                    pathScale,
                    imageScale, getContext());

            shapeState.setShapeBitmap(result);

            CreatorTextInputItem textInputItem = new CreatorTextInputItem(getContext(),
                    shapeState,
                    pathScale,
                    (view) -> {
                        traceViewListener.editShape(shapeState);
                    },
                    TraceView.this);
            textInputItem.setTouchDelegate((item) -> {
                addTextInput(buildTextInputCopyShapeState(textInputItem));
            });
            addDrawer(textInputItem);
        }

        /**
         * Returns null when cloning is not supported.
         */
        private MutableShapeState copy(MutableShapeState shapeState){
            try {
                return shapeState.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Makes four rectangular copies, each moved by one shape size plus 10 dp: left, right, up
         * and down. Region.getBounds returns a new Rect, so a copy's region changes only at
         * setRegion. The up and down copies are inserted at the front, giving the order down, up,
         * left, right. Example: a 100 x 40 box with 10 dp at 20 px shifts by 120 horizontally or
         * 60 vertically.
         */
        private List<MutableShapeState> generateTextInputCopiesCandidates(CreatorTextInputItem drawer){
            List<MutableShapeState> result = new ArrayList<>();
            MutableShapeState shapeState = (MutableShapeState) drawer.getShapeState();
            int width = shapeState.getRegion().getBounds().width();
            int height = shapeState.getRegion().getBounds().height();
            int deltaWidth = (int) (width + AppUtils.convertDpToPixel(10, getContext().getResources()));
            int deltaHeight = (int) (height + AppUtils.convertDpToPixel(10, getContext().getResources()));
            MutableShapeState copy = copy(shapeState);
            Rect bounds = copy.getRegion().getBounds();
            bounds.right -= deltaWidth;
            bounds.left -= deltaWidth;
            Path path = new Path();
            path.addRect(new RectF(bounds), Path.Direction.CW);
            copy.setRegion(new Region(bounds));
            result.add(copy);



            copy = copy(shapeState);
            bounds = copy.getRegion().getBounds();
            bounds.right += deltaWidth;
            bounds.left += deltaWidth;
            path = new Path();
            path.addRect(new RectF(bounds), Path.Direction.CW);
            copy.setRegion(new Region(bounds));
            result.add(copy);

            copy = copy(shapeState);
            bounds = copy.getRegion().getBounds();
            bounds.top -= deltaHeight;
            bounds.bottom -= deltaHeight;
            path = new Path();
            path.addRect(new RectF(bounds), Path.Direction.CW);
            copy.setRegion(new Region(bounds));
            result.add(0, copy);

            copy = copy(shapeState);
            bounds = copy.getRegion().getBounds();
            bounds.top += deltaHeight;
            bounds.bottom += deltaHeight;
            path = new Path();
            path.addRect(new RectF(bounds), Path.Direction.CW);
            copy.setRegion(new Region(bounds));
            result.add(0, copy);

            return result;
        }

        private MutableShapeState buildTextInputCopyShapeState(CreatorTextInputItem drawer){
            // Given the candidate order, the free slot is looked for below first, then above, left
            // and right.
            List<MutableShapeState> copies = generateTextInputCopiesCandidates(drawer);
            MutableShapeState result = null;

            // Candidates are tested in list order against every text-input drawer. The first
            // candidate that overlaps none of them is the result. With every candidate
            // overlapping, the result is null.
            for(MutableShapeState current: copies){
                boolean free = true;
                for(Drawer item:mShapeDrawers){
                    if(item instanceof CreatorTextInputItem){
                        CreatorTextInputItem dr = (CreatorTextInputItem) item;
                        if(current.intersectsWithShape(dr.getShapeState())){
                            free = false;
                            break;
                        }
                    }
                }
                if(free){
                    result = current;
                    break;
                }
            }

            return result;
        }

    }

    /**
     * Only one button tween runs at a time, and calls made during it are ignored. The tween lasts
     * 0.3 s with a cubic in-out ease and plays back once after 0.1 s. The field is cleared only by
     * the one callback type checked, which lets the next call start.
     */
    @Override
    public void runButtonAnimation(final ShapeStateArea button) {
        if (curentButtonTween != null) {
            return;
        }

        ImageViewContainer container = new ImageViewContainer();
        container.setImageView(button);
        curentButtonTween = Tween.to(container, 4 /* tween type */, 0.3f);

        curentButtonTween.target(1.4f, container.getX(), container.getY()).setCallback(new TweenCallback() {
            public void onEvent(int type, BaseTween<?> source) {
               if(8 == type){
                   curentButtonTween = null;
               }
            }
        });

        curentButtonTween.ease(Cubic.INOUT).repeatYoyo(1, 0.1f).start(tweenManager);
    }

    /**
     * Non-null while a button tween is running.
     */
    Tween curentButtonTween = null;

    /**
     * Without an action nothing is reordered. Otherwise the finger overlay goes above the drawers,
     * the add button above that, and the selected shape's top view and button last, so they end up
     * on top. The drawer cast follows the mode, so the selected drawer must match it.
     */
    @Override
    protected void resortViews() {

        if(mAction == null){
            return;
        }
        super.resortViews();

        fingerView.bringToFront();

        if(addButton != null){
            addButton.bringToFront();
        }

        if(selectedShape != null){
            Drawer drawer = getSelectedHandler();
            if(drawer == null){
                return;
            }
            if(mAction.isPuzzleMode()){
                CreatorPuzzleItem item = (CreatorPuzzleItem) drawer;
                item.getTop().bringToFront();
                item.getButton().bringToFront();
            } else if(mAction.isInTextInputMode()){
                CreatorTextInputItem item = (CreatorTextInputItem) drawer;
                item.getTop().bringToFront();
                item.getButton().bringToFront();
            } else {
                CreatorSoundboardItem item = (CreatorSoundboardItem) drawer;
                item.getTop().bringToFront();
                item.getButton().bringToFront();
            }
        }
    }

}
