// Stand-in for the simulation engine (host): BoundingRectangle.
package com.miremex.engine.markup;

import java.io.Serializable;

public class BoundingRectangle implements Serializable {
    private double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

    /** Grows the rectangle to hold (x, y). */
    void add(double x, double y) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    private boolean isEmpty() {
        return minX > maxX;
    }

    public double getMinX() {
        return isEmpty() ? 0 : minX;
    }

    public double getMinY() {
        return isEmpty() ? 0 : minY;
    }

    public double getMaxX() {
        return isEmpty() ? 0 : maxX;
    }

    public double getMaxY() {
        return isEmpty() ? 0 : maxY;
    }
}
