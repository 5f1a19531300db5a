package com.alvovan.lib.utils;

import com.alvovan.lib.repository.model.Point;

/**
 * Closed polygon with integer vertices, used to hit-test taps on a traced shape.
 */
public class Polygon {

    private final int[] mXPoints;
    private final int[] mYPoints;
    private final int mNPoints;

    public Polygon(int[] xPoints, int[] yPoints, int nPoints) {
        mXPoints = xPoints;
        mYPoints = yPoints;
        mNPoints = nPoints;
    }

    /** Even-odd rule: a horizontal ray from (x, y) crosses the edges an odd number of times. */
    public boolean contains(int x, int y) {
        boolean inside = false;
        for (int i = 0, j = mNPoints - 1; i < mNPoints; j = i++) {
            int xi = mXPoints[i];
            int yi = mYPoints[i];
            int xj = mXPoints[j];
            int yj = mYPoints[j];
            if ((yi > y) != (yj > y) && x < xi + (double) (xj - xi) * (y - yi) / (yj - yi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The vertex closest to (x, y), or null when the polygon has no vertices. */
    public Point nearestPointTo(float x, float y) {
        Point nearest = null;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < mNPoints; i++) {
            double dx = mXPoints[i] - x;
            double dy = mYPoints[i] - y;
            double distance = dx * dx + dy * dy;
            if (distance < minDistance) {
                minDistance = distance;
                nearest = new Point(mXPoints[i], mYPoints[i]);
            }
        }
        return nearest;
    }
}
