/*
 * Stores a mutable 2D point with an integer segment type and two control points, so one class can
 * describe move, line, quadratic, cubic and close steps of a path. The recalculate methods clamp a
 * point against a box edge with a 10-unit margin, and getDistance gives the Euclidean distance
 * between two points.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

/**
 * @brief Basic class to contain both Line->To and Curve->To points
 */

public class Point {

    /**
     * Left uninitialized, so it is 0, the same value the recalculate methods assign; these
     * constants are not final and can be reassigned.
     */
    public static int POINT_MOVE_TO;
    public static int POINT_LINE_TO = 1;
    public static int POINT_QUAD_TO = 2;
    public static int POINT_CUBE_TO = 3;
    public static int POINT_CLOSE = 4;

    public final static int ADDITIONAL_OFFSET = 10;

    /**
     * -1 marks a point whose type was never set; the recalculate methods replace the coordinates
     * of such a point outright.
     */
    private int type = -1;
    private float x;
    private float y;
    private float cp1x;
    private float cp1y;
    private float cp2x;
    private float cp2y;

    public Point() {
    }


    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(int type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public Point(int type, float x, float y, float cp1x, float cp1y, float cp2x, float cp2y) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.cp1x = cp1x;
        this.cp1y = cp1y;
        this.cp2x = cp2x;
        this.cp2y = cp2y;
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getIntX() {
        return Math.round(x);
    }

    public int getIntY() {
        return Math.round(y);
    }

    @Override
    public String toString() {
        String result = "(" + x + ", " + y + ")";
        result = "Point: " + result;
        return result;
    }

    /**
     * A null argument gives Double.MAX_VALUE, the largest possible distance. Example: (0,0) and
     * (3,4) give 5.0.
     */
    static public double getDistance(Point p1, Point p2) {
        if (p1 == null || p2 == null) {
            return Double.MAX_VALUE;
        }
        return Math.sqrt((Math.pow((p2.getX() - p1.getX()), 2) + Math.pow((p2.getY() - p1.getY()), 2)));
    }

    public void printToLog() {
        String result = "(" + x + ", " + y + ")";
        Log.d("Point", result);
    }

    /**
     * Keeps the point at least ADDITIONAL_OFFSET inside w and h: with w=100 and h=80, an unset
     * point becomes (90,70) with type 0, and a point at (95,50) becomes (90,50).
     */
    public void recalculateAsTopLeftPoint(int w, int h) {
        if (type == -1) {
            type = 0;
            x = w - ADDITIONAL_OFFSET;
            y = h - ADDITIONAL_OFFSET;
        }

        if (x > w - ADDITIONAL_OFFSET) {
            x = w - ADDITIONAL_OFFSET;
        }
        if (y > h - ADDITIONAL_OFFSET) {
            y = h - ADDITIONAL_OFFSET;
        }
    }

    /**
     * Mirror of recalculateAsTopLeftPoint with lower bounds: with w=20 and h=30, an unset point
     * becomes (30,40), and (25,50) is raised to (30,50).
     */
    public void recalculateAsBottomRightPoint(int w, int h) {
        if (type == -1) {
            type = 0;
            x = w + ADDITIONAL_OFFSET;
            y = h + ADDITIONAL_OFFSET;
        }

        if (x < w + ADDITIONAL_OFFSET) {
            x = w + ADDITIONAL_OFFSET;
        }
        if (y < h + ADDITIONAL_OFFSET) {
            y = h + ADDITIONAL_OFFSET;
        }
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setCP1X(float x) {
        cp1x = x;
    }

    public void setCP1Y(float y) {
        cp1y = y;
    }

    public void setCP2X(float x) {
        cp2x = x;
    }

    public void setCP2Y(float y) {
        cp2y = y;
    }

    public float getCP1X() {
        return cp1x;
    }

    public float getCP1Y() {
        return cp1y;
    }

    public float getCP2X() {
        return cp2x;
    }

    public float getCP2Y() {
        return cp2y;
    }

    public void setType(int type) {
        this.type = type;
    }
}
