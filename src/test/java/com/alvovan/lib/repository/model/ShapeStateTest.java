/*
 * Robolectric tests of ShapeState hit-testing, run with native graphics so that Path sampling and
 * Region give real geometry. traced samples a rectangle's path into points and a Polygon of all
 * but the closing point. area additionally attaches the rectangle as a Region. The tests check
 * points inside and outside the outline, how a drag shifts the hit area, that a wrong answer turns
 * hits off, and the margin and overlap rules of regions.
 */
package com.alvovan.lib.repository.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import com.alvovan.lib.utils.PointUtils;
import com.alvovan.lib.utils.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeStateTest {

    /** A shape traced around the given box, sampled as the creator samples a drawn path. */
    private static ShapeState traced(Rect box) {
        Path path = new Path();
        path.addRect(box.left, box.top, box.right, box.bottom, Path.Direction.CW);
        // PointUtils returns the outline with a final point that closes it.
        List<Point> points = PointUtils.getPathPoints(path);
        // The closing point is dropped from the polygon's vertex count.
        int n = points.size() - 1; // the last point closes the outline
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = points.get(i).getIntX();
            ys[i] = points.get(i).getIntY();
        }
        Shape shape = new Shape();
        shape.setPoints(points);
        ShapeState state = new ShapeState(shape);
        state.setPolygon(new Polygon(xs, ys, n));
        return state;
    }

    /** A traced shape whose area the creator keeps as a region. */
    private static ShapeState area(Rect box) {
        ShapeState state = traced(box);
        state.setRegion(new Region(box));
        return state;
    }

    @Test
    public void hitTestFollowsTheOutlineAndTheDragUntilAnswered() {
        ShapeState state = traced(new Rect(400, 300, 500, 380));
        // A centre point and a point just inside the bottom-left corner hit; points 40 right of
        // and 1 left of the box miss.
        assertTrue(state.containsPoint(450, 340, 1f));
        assertTrue(state.containsPoint(401, 378, 1f));
        assertFalse(state.containsPoint(540, 340, 1f));
        assertFalse(state.containsPoint(399, 340, 1f));

        state.setTouchDownPoint(0, 0);
        // A 50-pixel drag to the right moves the hit area: 540 - 50 = 490 is inside, while 420 -
        // 50 = 370 is outside.
        state.touchMove(50, 0);
        assertTrue(state.containsPoint(540, 340, 1f));
        assertFalse(state.containsPoint(420, 340, 1f));

        state.setWrongAnswered();
        // Once wrong-answered, the dragged position no longer hits.
        assertFalse(state.containsPoint(540, 340, 1f));
    }

    @Test
    public void areaHasAMarginAndOverlapsOnlyShapesItTouches() {
        ShapeState state = area(new Rect(400, 300, 500, 380));
        // A point 8 past the right and bottom edges still hits, while one 12 past the right edge
        // does not, so the region's margin lies between those values.
        assertTrue(state.containsPoint(new Point(508, 388)));
        assertFalse(state.containsPoint(new Point(512, 340)));

        // Boxes overlapping in the 490-500 by 370-380 corner intersect; a box 20 to the right does
        // not.
        assertTrue(state.intersectsWithShape(area(new Rect(490, 370, 600, 450))));
        assertFalse(state.intersectsWithShape(area(new Rect(520, 300, 600, 380))));
    }
}
