/*
 * Samples an Android Path into model points every 20 px along its length, divides point
 * coordinates by a scale, and measures the straight-line distance between two points. The first
 * sample is a move-to, the later ones are line-to, and a close marker always ends the list.
 */
package com.alvovan.lib.utils;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.alvovan.lib.repository.model.Point;

import java.util.ArrayList;
import java.util.List;

public class PointUtils {

    private static final int LINE_PIXEL_TO_CONVERT = 20;

    public static List<Point> getPathPoints(Path path) {
        PathMeasure pm = new PathMeasure(path, false);
        //coordinates will be here
        float aCoordinatates[] = {0f, 0f};
        List<Point> points = new ArrayList<>();
        //get points from the path
        int pointType;
        // Only the first contour is sampled. Sampling stops before length - 1, so a 50 px path
        // gives distances 0, 20 and 40, and a path of 1 px or less yields only the close marker.
        for (float distance = 0; distance < pm.getLength() - 1; distance += LINE_PIXEL_TO_CONVERT) {
            pm.getPosTan(distance, aCoordinatates, null);
            if (points.isEmpty()) {
                pointType = Point.POINT_MOVE_TO;


            } else {
                pointType = Point.POINT_LINE_TO;
            }

            points.add(new Point(pointType,aCoordinatates[0],aCoordinatates[1]));
        }
        // The close marker carries coordinates 0,0.
        points.add(new Point(Point.POINT_CLOSE,0,0));
        return points;
    }

    /**
     * Changes the given points in place and returns the same list; null in gives null out.
     */
    public static List<Point> normalizePointsWithScale(List<Point> points, float scale)
    {
        if(points==null)
        {
            return null;
        }
        for (Point point:points) {
            point.setX(point.getX()/scale);
            point.setY(point.getY()/scale);
        }
        return points;
    }

    public static double calculateaDistanceFromPointToPoint(Point p1,Point p2)
    {
        float diffX = p1.getX()-p2.getX();
        float diffY = p1.getY() - p2.getY();
        return Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));

    }
}
