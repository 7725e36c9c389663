// Stand-in for the simulation engine (host): RectangularNode.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

import com.miremex.engine.Agent;

public class RectangularNode<T extends Agent> extends AreaNode<T> {
    private final double width, height;
    private double rotation;

    /** A rectangle from (x, y) with the given width and height, in pixels. */
    public RectangularNode(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** Rotation (radians) of the rectangle about (x, y). */
    public double getRotation() {
        return rotation;
    }

    private Point corner(double dx, double dy) {
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        return new Point(x + dx * cos - dy * sin, y + dx * sin + dy * cos, z);
    }

    /** The four corners, going from (x, y) along the width first. */
    public Point[] getPoints() {
        return new Point[]{corner(0, 0), corner(width, 0), corner(width, height), corner(0, height)};
    }

    @Override
    public boolean contains(double px, double py) {
        // the point in the rectangle's own (unrotated) frame
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        double lx = (px - x) * cos + (py - y) * sin, ly = -(px - x) * sin + (py - y) * cos;
        return lx >= Math.min(0, width) && lx <= Math.max(0, width) && ly >= Math.min(0, height) && ly <= Math.max(0, height);
    }

    @Override
    void addBounds(BoundingRectangle r) {
        for (Point p : getPoints()) {
            r.add(p.x, p.y);
        }
    }
}
