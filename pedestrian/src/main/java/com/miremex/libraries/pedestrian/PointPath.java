/*
 * Holds an ordered array of points with a closed flag and measures the length of the polyline
 * through them.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * Represents a sequence of points with an indication of whether the resulting path is a closed area.
 */
class PointPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private Point points[];
    private boolean closed;

    protected PointPath(Point[] pts, boolean isClosed) {
        setPoints(pts, isClosed);
    }

    public boolean isClosed() {
        return closed;
    }

    public Point[] getPoints() {
        return points;
    }

    public final Point getPoint(int i) {
        return points[i];
    }

    public final void copyFrom(PointPath other) {
        setPoints(other.getPoints(), other.isClosed());
    }

    /**
     * Stores the given array itself rather than a copy, so copyFrom leaves both paths sharing one
     * array.
     */
    public final void setPoints(final Point[] points, boolean isClosed) {
        closed = isClosed;
        this.points = points;
    }

    /**
     * Sums distances between consecutive points only, with no closing segment even when closed:
     * (0,0), (3,0), (3,4) gives 3 + 4 = 7, and fewer than two points give 0.
     */
    public final double getLength() {
        double length = 0;
        for (int i = 1; i < points.length; i++) {
            length += PedGeometry.distance(points[i - 1], points[i]);
        }
        return length;
    }
}
