package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * 2D bounding box given by two corner points.
 *
 */
class BoundingBox implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Corners are stored as given and are not sorted. The getMin and getMax methods sort the
     * coordinates; the X1, Y1, X2, Y2 getters and the contains checks do not.
     */
    public Point min;
    public Point max;

    BoundingBox(double x1, double y1, double x2, double y2) {
        this(new Point(x1, y1), new Point(x2, y2));
    }

    BoundingBox(Point min, Point max) {
        this.min = min;
        this.max = max;
    }

    Point getMin() {
        return min;
    }


    Point getMax() {
        return max;
    }

    /**
     * Mutates the existing corner points in place, so anyone holding these Point objects sees the
     * change.
     */
    void setBounds(double x1, double y1, double x2, double y2) {
        min.x = x1;
        min.y = y1;
        max.x = x2;
        max.y = y2;
    }

    double getX1() {
        return min.x;
    }

    double getY1() {
        return min.y;
    }

    double getX2() {
        return max.x;
    }

    double getY2() {
        return max.y;
    }

    double getDeltaY() {
        return max.y - min.y;
    }

    double getDeltaX() {
        return max.x - min.x;
    }

    double getMinX() {
        return Math.min(min.x, max.x);
    }

    double getMinY() {
        return Math.min(min.y, max.y);
    }

    double getMaxX() {
        return Math.max(min.x, max.x);
    }

    double getMaxY() {
        return Math.max(min.y, max.y);
    }

    /**
     * Checks that this bounding box contains the specified 2D point.
     * @see #containsX(double)
     * @see #containsY(double)
     */
    final boolean contains(double x, double y) {
        // Edges are inclusive. Example: the box (0,0) to (10,5) contains (10,5).
        if (containsX(x) && containsY(y)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks that the specified X value is inside range between corners {@link #getX1()} and {@link #getX2()}.
     * @return whether {@link #getX1()} <= x <= {@link #getX2()}.
     */
    final boolean containsX(double x) {
        // Uses the raw corners. If x1 > x2, no x passes this check.
        if (x >= getX1() && x <= getX2()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks that the specified Y value is inside range between corners {@link #getY1()} and {@link #getY2()}.
     * @return whether {@link #getY1()} <= y <= {@link #getY2()}.
     */
    final boolean containsY(double y) {
        if (y >= getY1() && y <= getY2()) {
            return true;
        }
        else {
            return false;
        }
    }
}
