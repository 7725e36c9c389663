// Stand-in for the simulation engine (host): RectangularNode.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

import com.miremex.engine.Agent;

public class RectangularNode<T extends Agent> extends AreaNode<T> {
    private final double width, height;

    /** A rectangle from (x, y) with the given width and height, in pixels. */
    public RectangularNode(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The four corners, going from (x, y) along the width first. */
    public Point[] getPoints() {
        return new Point[]{new Point(x, y, z), new Point(x + width, y, z), new Point(x + width, y + height, z), new Point(x, y + height, z)};
    }

    @Override
    public boolean contains(double px, double py) {
        return px >= Math.min(x, x + width) && px <= Math.max(x, x + width) && py >= Math.min(y, y + height) && py <= Math.max(y, y + height);
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(x, y);
        r.add(x + width, y + height);
    }
}
