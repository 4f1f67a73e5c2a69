/*
 * Holds a polygon as parallel integer x and y vertex arrays and offers an even-odd point-inside
 * test, a vertex-based overlap check and a nearest-vertex lookup. The arrays are stored as given,
 * and polySides must not exceed either array's length.
 */
package com.alvovan.lib.utils;

import com.alvovan.lib.repository.model.Point;

public class Polygon {

    private int[] polyX;
    private int[] polyY;
    private int polySides;

    public Polygon(int[] aPolyX, int[] aPolyY, int aPolySides) {
        polyX = aPolyX;
        polyY = aPolyY;
        polySides = aPolySides;
    }

    //  Check if x,y is inside the polygon
    public boolean contains(int x, int y) {
        boolean oddTransitions = false;
        // j trails i, so each pass tests edge (j, i), beginning with the closing edge from the
        // last vertex to the first. The half-open y test counts a shared vertex once and skips
        // horizontal edges, which also avoids a zero divisor. For the square
        // (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at x = 0 crosses left of 5,
        // so the result is true.
        for(int i = 0, j = polySides -1; i < polySides; j = i++) {
            if((polyY[i]<y && polyY[j]>=y)
                    ||(polyY[j]<y && polyY[i]>=y)) {
                if(polyX[i]+
                        (float) (y-polyY[i])/
                                (polyY[j]-polyY[i])*
                                (polyX[j]-polyX[i])<x) {
                    oddTransitions = !oddTransitions;
                }
            }
        }
        return oddTransitions;
    }

    /**
     * Decides overlap from vertices alone: it returns true as soon as any vertex of either polygon
     * lies inside the other.
     */
    public boolean intersectsWithPolygon(Polygon polygon)
    {
        for (int i = 0; i <polygon.polySides; i++)
        {
            //if the current point of the other polygon is inside the current polygon, they intersect:
            if (this.contains(polygon.polyX[i], polygon.polyY[i]))
            {
                return true;
            }
        }

        for (int i = 0; i <this.polySides; i++)
        {
            //if the current point of the current polygon is inside the other polygon they intersect:
            if (polygon.contains(this.polyX[i], this.polyY[i]))
            {
                return true;
            }
        }
        return  false;
    }


    /**
     * Compares squared distances, so no square root is needed. On a tie the first vertex wins, no
     * vertices gives null, and the returned point has type -1.
     */
    public Point nearestPointTo(float ax, float ay)
    {
        int nearestIndex = -1;
        float nearestDistanceSquared = -1;

        for(int i = 0; i < polySides; i++)
        {
            float dx = ax - polyX[i];
            float dy = ay - polyY[i];

            float distanceSquared = dx * dx + dy * dy;

            if (nearestIndex == -1 || distanceSquared < nearestDistanceSquared)
            {
                nearestIndex = i;
                nearestDistanceSquared = distanceSquared;
            }
        }
        if (nearestIndex == -1)
        {
            return null;
        }

        return new Point(-1,polyX[nearestIndex], polyY[nearestIndex]);
    }
}
