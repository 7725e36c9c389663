// Stand-in for the simulation engine (host): LevelGate.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

public class LevelGate<T extends Agent> extends MarkupShape implements MarkupPort {
    private final double dx, dy;
    private final Point left;
    private final Point right;
    private MarkupPort pairedPort;

    /** A gate line from (x, y) to (x + dx, y + dy); its left end starts at (x, y), its right end at the other end. */
    public LevelGate(double x, double y, double z, double dx, double dy) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.dx = dx;
        this.dy = dy;
        this.left = new Point(x, y, z);
        this.right = new Point(x + dx, y + dy, z);
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    /** Middle of the gate line. */
    public Point getCentroid() {
        return new Point((left.x + right.x) / 2, (left.y + right.y) / 2, (left.z + right.z) / 2);
    }

    @Override
    public MarkupPort getPairedPort() {
        return pairedPort;
    }

    /** Sets the port this gate leads to (e.g. the paired gate on another level). */
    public void setPairedPort(MarkupPort pairedPort) {
        this.pairedPort = pairedPort;
    }

    public Point getXYZ() {
        return new Point(x, y, z);
    }

    /** The left end; the returned point is the gate's own, so changes to it move the end. */
    public Point getLeft() {
        return left;
    }

    /** The right end; the returned point is the gate's own, so changes to it move the end. */
    public Point getRight() {
        return right;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(left.x, left.y);
        r.add(right.x, right.y);
    }
}
