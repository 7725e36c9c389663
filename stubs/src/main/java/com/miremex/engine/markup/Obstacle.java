// Stand-in for the simulation engine (host): Obstacle.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

public class Obstacle extends MarkupShape {
    private final Point p1;
    private final Point p2;

    /** A straight obstacle (wall piece) from {@code p1} to {@code p2}, in pixels. */
    public Obstacle(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
        this.x = p1.x;
        this.y = p1.y;
    }

    /** The markup this obstacle is a wall of (a lift's shaft), or null for a wall of its own: the stand-in makes only those. */
    public AbstractMarkup getMarkup() {
        return null;
    }

    public double getX1() {
        return p1.x;
    }

    public double getY1() {
        return p1.y;
    }

    public double getX2() {
        return p2.x;
    }

    public double getY2() {
        return p2.y;
    }

    public Point getP1() {
        return p1;
    }

    public Point getP2() {
        return p2;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(p1.x, p1.y);
        r.add(p2.x, p2.y);
    }
}
